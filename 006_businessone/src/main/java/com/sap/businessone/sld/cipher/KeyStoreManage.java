/*
 * Keeps one JCEKS keystore file under the classpath root that holds 3DES secret keys, protected by
 * a password that is itself stored encrypted in a companion file. The static instance is built
 * when the class loads: the constructor resolves the keystore path and reads or generates the
 * password. getInstance then runs init once, which creates the keystore with one random default
 * key if the file is absent and otherwise loads it. loadKey and updateKey work on the in-memory
 * keystore, and only refresh writes it to disk, so changes from updateKey are lost unless refresh
 * follows. Failures surface as ODataServiceException with a numeric code.
 */
package com.sap.businessone.sld.cipher;

import com.sap.b1.sld.cipher.adapter.CipherAdapter;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.constants.AlgorithmEnum;
import com.sap.businessone.sld.utils.LogUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Serializable;
import java.net.URL;
import java.net.URLDecoder;
import java.security.Key;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.Enumeration;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import org.apache.commons.lang.RandomStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyStoreManage implements Serializable {

	private static final long serialVersionUID = -3485681245398654883L;
	private static final Logger log = LoggerFactory
			.getLogger(KeyStoreManage.class);

	/**
	 * Created eagerly when the class loads, so the constructor's file work, including possibly
	 * writing the password file, happens then; init waits for getInstance.
	 */
	private static KeyStoreManage manage = new KeyStoreManage();
	private static final String DEFAULT_ALGORITHM = AlgorithmEnum.ALG_3DES_DEFAULT
			.getAlgorithm();
	private static final String DEFAULT_KEYSTORE_TYPE = "JCEKS";
	private static final String DEFAULT_KEYSTORE_FILE = "/META-INF/SLD.KEYSTORE";
	private static final String DEFAULT_ALIAS = "DESKeyAlias";
	private static final String DEFAULT_KEYTOOLS_DAT = "/META-INF/keytools.dat";

	private KeyStore keyStore;
	private final String keyStore_path;
	private String keyStore_pwd;

	private KeyStoreManage() {
		String classPath = getClassBuildPath();
		keyStore_path = classPath + DEFAULT_KEYSTORE_FILE;
		// The password must be known before create or initialize run, since both protect or open
		// entries with it.
		keyStore_pwd = getPassword();
	}

	/**
	 * Guarded by the synchronized getInstance; calling init directly bypasses this flag.
	 */
	private static boolean isInit = false;

	public synchronized static KeyStoreManage getInstance() {
		if (!isInit) {
			manage.init();
			isInit = true;
		}
		return manage;
	}

	public void init() {
		log.info("initialize keystore....");
		File file = new File(keyStore_path);
		if (!file.exists()) {
			create();
		}

		try {
			// After create, the keyStore field is already set, so initialize returns at once
			// instead of reloading the file just written.
			initialize();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new ODataServiceException(6001);
		}
	}

	private void create() {
		log.info("KeyStore type:" + DEFAULT_KEYSTORE_TYPE);
		try {

			keyStore = KeyStore.getInstance(DEFAULT_KEYSTORE_TYPE);
			// load(null) starts an empty keystore rather than reading a file.
			keyStore.load(null);

			log.info("KeyStroe default algorithm is:" + DEFAULT_ALGORITHM);
			SecretKeyFactory keygen = SecretKeyFactory
					.getInstance(DEFAULT_ALGORITHM);
			// A new random 24-byte key for each new keystore
			byte[] keyBytes = new byte[DESedeKeySpec.DES_EDE_KEY_LEN];
			new SecureRandom().nextBytes(keyBytes);
			KeySpec keySpec = new DESedeKeySpec(keyBytes);
			SecretKey secretKey = keygen.generateSecret(keySpec);
			KeyStore.SecretKeyEntry skEntry = new KeyStore.SecretKeyEntry(
					secretKey);
			// The entry password equals the keystore password, which loadKey relies on when
			// reading entries back.
			keyStore.setEntry(DEFAULT_ALIAS, skEntry,
					new KeyStore.PasswordProtection(keyStore_pwd.toCharArray()));

			// Saves the new keystore at once so the file exists for later runs.
			refresh();
		} catch (Exception e) {
			log.error("Creating KeyStore failed", e);
			throw new ODataServiceException(6002);
		}
	}

	private void initialize() throws Exception {
		if (keyStore != null) {
			return;
		}

		keyStore = KeyStore.getInstance(DEFAULT_KEYSTORE_TYPE);
		try {
			keyStore.load(new FileInputStream(keyStore_path),
					keyStore_pwd.toCharArray());
		} catch (Exception e) {
			log.warn(LogUtils.getCurMethod() + "Loading keyStore path:"
					+ keyStore_path + "::", e);
			// Fall back to the legacy password and migrate to the current one
			keyStore.load(new FileInputStream(keyStore_path), String.valueOf(
					rsHash("123456")).toCharArray());
			// Re-protects the entries with the current password and saves the file, so once this
			// succeeds later loads work on the first attempt.
			updateKeyStorePwd(keyStore_pwd);
		}
	}

	public Key loadKey(String alias) {
		try {
			// An unknown alias makes getKey return null, and the default entry is returned
			// instead.
			Key key = keyStore.getKey(alias, keyStore_pwd.toCharArray());
			if (key == null) {
				key = keyStore.getKey(DEFAULT_ALIAS,
						keyStore_pwd.toCharArray());
			}

			return key;
		} catch (Exception e) {
			log.error(LogUtils.getCurMethod() + "Loading alias: " + alias
					+ "::", e);
			throw new ODataServiceException(6004);
		}
	}

	/**
	 * Builds a 3DES key from the first 24 bytes of key and stores it under alias in memory only; a
	 * shorter array makes DESedeKeySpec throw, which is reported as code 6007. Call refresh
	 * afterwards to write the change to disk.
	 */
	public boolean updateKey(String alias, byte[] key) {
		try {
			AlgorithmEnum algorithm = AlgorithmEnum.getByAlias(alias);
			if (algorithm == null) {
				algorithm = AlgorithmEnum.ALG_3DES_DEFAULT;
			}

			KeyStore.Entry skEntry = null;
			SecretKey secretKey = null;
			// ALG_3DES falls through into the default branch, so every algorithm value builds the
			// same DESede key.
			switch (algorithm) {
			case ALG_3DES:
				// same key format as the default entry
			default:
				SecretKeyFactory keygen = SecretKeyFactory
						.getInstance(DEFAULT_ALGORITHM);
				KeySpec keySpec = new DESedeKeySpec(key);

				secretKey = keygen.generateSecret(keySpec);

				skEntry = new KeyStore.SecretKeyEntry(secretKey);
				break;
			}

			keyStore.setEntry(alias, skEntry, new KeyStore.PasswordProtection(
					keyStore_pwd.toCharArray()));
			return true;
		} catch (Exception e) {
			throw new ODataServiceException(6007);
		}
	}

	/**
	 * Overwrites the keystore file with the whole in-memory keystore under the current password;
	 * returns true on success and throws code 6008 otherwise.
	 */
	public boolean refresh() {
		try {
			FileOutputStream fos = new FileOutputStream(keyStore_path);
			keyStore.store(fos, keyStore_pwd.toCharArray());
			fos.close();
			return true;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new ODataServiceException(6008);
		}
	}

	private String getClassBuildPath() {
		// Resolves the classpath root directory, under which both the keystore and the password
		// file live. URL decoding turns escapes into characters, so /opt/my%20app/classes/ becomes
		// /opt/my app/classes/.
		URL url = KeyStoreManage.class.getResource("/");
		String strURL = url.getFile().toString();
		try {
			strURL = URLDecoder.decode(strURL, "UTF-8");
		} catch (Exception ex) {
			log.warn(LogUtils.getCurMethod() + "Decoding URL: " + strURL + "::",
					ex);
		}
		return strURL;
	}

	// RS hash of the string, masked to a non-negative int
	private int rsHash(String str) {
		// Worked example: for "ab", hash = 97*63689 + 98 = 6177931. On longer strings hash and b
		// overflow and may turn negative; the final mask clears the sign bit.
		int a = 378551;
		int b = 63689;
		int hash = 0;
		for (int i = 0; i < str.length(); i++) {
			hash = hash * b + str.charAt(i);
			b = b * a;
		}
		return hash & 0x7FFFFFFF;
	}

	/**
	 * On first run the companion file is absent, so an eight-digit random password is generated,
	 * written encrypted through the cipher adapter and returned. Otherwise, or if that write
	 * fails, the file is read back, its lines are joined, tabs and line breaks are removed, and
	 * the result is decrypted; a read or decrypt failure raises code 6006.
	 */
	private String getPassword() {
		File file = new File(getClassBuildPath() + DEFAULT_KEYTOOLS_DAT);

		CipherAdapter<String, String> adapter = CipherAdapterFactory
				.getInstance();

		String password = null;
		if (!file.exists()) {

			FileWriter filewriter = null;
			try {
				filewriter = new FileWriter(file, false);
				password = RandomStringUtils.random(8, 0, 0, false, true,
						null, new SecureRandom());
				filewriter.write(adapter.encrypt(password));
				filewriter.close();
				return password;
			} catch (Exception e) {
				log.warn(LogUtils.getCurMethod() + "Write password to file: "
						+ file.toString() + "::", e);
			}
		}

		// Here, we already have the key file but need to read it and get the
		// password;
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			StringBuilder sb = new StringBuilder();
			String ciphertext = null;
			while ((ciphertext = reader.readLine()) != null) {
				sb.append(ciphertext);
			}

			password = adapter.decrypt(sb.toString().replaceAll(
					"[\\t\\n\\r]", ""));
			
			reader.close();
		} catch (Exception e) {
			log.error("Error on reading keysotre due to " + e.getMessage(), e);
			throw new ODataServiceException(6006);
		}

		return password;
	}

	private void updateKeyStorePwd(String password) {

		try {
			// Each entry is read with the fallback password and written back under the new one.
			// keyStore_pwd changes only after every entry has moved, and refresh then saves the
			// file. Any failure is only logged and leaves the in-memory password unchanged.
			Enumeration<String> aliases = keyStore.aliases();
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				KeyStore.Entry entity = keyStore.getEntry(alias,
						new KeyStore.PasswordProtection(String.valueOf(
								rsHash("123456")).toCharArray()));

				keyStore.setEntry(alias, entity,
						new KeyStore.PasswordProtection(password.toCharArray()));
			}

			keyStore_pwd = password;
			refresh();
		} catch (Exception e) {
			log.error(LogUtils.getCurMethod() + "update KeyStore password::", e);
		}
	}

	public KeyStore getKeyStore() {
		return keyStore;
	}

	/**
	 * Replaces the in-memory keystore; later refresh calls write this one to keyStore_path.
	 */
	public void setKeyStore(KeyStore keyStore) {
		this.keyStore = keyStore;
	}
}
