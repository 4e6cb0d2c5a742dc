/*
 * Loads, creates and saves a JCEKS keystore file in the META-INF folder at the class-path root,
 * holding triple-DES secret keys under aliases, with one generated default entry. The keystore
 * password is eight random digits, encrypted through the adapter from JdpaiAdapter.getInstance()
 * and kept in a separate keytools.dat file. The single instance is built when the class loads, and
 * building it reads or creates that password file. Callers must call init() before loadKey,
 * updateKey or refresh, because those use the keyStore field that init fills. updateKey changes
 * only the in-memory keystore until refresh() writes it back.
 */
package com.sap.businessone.sld.cipher;

import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.cipher.dpapi.JdpaiAdapter;
import com.sap.businessone.sld.cipher.handler.CipherAdapter;
import com.sap.businessone.sld.constants.AlgorithmEnum;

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

/**
 * KeyStore manage
 * 
 * 
 */
public class KeyStoreManage implements Serializable {

	private static final long serialVersionUID = -3485681245398654883L;
	private static final Logger log = LoggerFactory
			.getLogger(KeyStoreManage.class);
	/**
	 * Built eagerly when the class loads, so the constructor's file reads and writes happen then,
	 * and any ODataServiceException from getPassword surfaces at class initialization.
	 */
	private static KeyStoreManage manage = new KeyStoreManage();

	private final String default_algorithm = AlgorithmEnum.ALG_3DES_DEFAULT
			.getAlgorithm();
	private KeyStore keyStore;
	private final String keyStore_type = "JCEKS";
	private final String default_alias = "DESKeyAlias";
	private final String keyStore_file = "/META-INF/SLD.KEYSTORE";
	private final String keytools_dat = "/META-INF/keytools.dat";

	private final String keyStore_path;
	private String keyStore_pwd;

	private KeyStoreManage() {
		// The path is fixed before the password is read, and both use the same class-path root, so
		// the keystore and keytools.dat always sit side by side.
		String classPath = getClassBuildPath();
		keyStore_path = classPath + keyStore_file;
		keyStore_pwd = getPassword();
	}

	public static synchronized KeyStoreManage getInstance() {
		return manage;
	}

	public void init() {

		log.info("initialize keystore....");
		// When the file is missing, create() fills keyStore and saves it, so initialize() then
		// returns at once without reading the file back.
		File file = new File(keyStore_path);
		if (!file.exists())
			this.create();

		try {
			this.initialize();
		} catch (Exception e) {
			// Every failure while loading, including the fallback-password path, is reported under
			// the single code 6001.
			throw new ODataServiceException(6001,
					"Initialization keyStore fail.");
		}
	}

	/**
	 * Create KeyStore.
	 */
	private void create() {

		log.info("KeyStore type:" + keyStore_type);
		try {
			this.keyStore = KeyStore.getInstance(keyStore_type);
			// Loading from null gives an empty keystore in memory, to which the default entry is
			// added before the first save.
			this.keyStore.load(null);

			log.info("KeyStroe default algorithm is:" + default_algorithm);
			// create secretKey data
			SecretKeyFactory keygen = SecretKeyFactory
					.getInstance(default_algorithm);
			// DES_EDE_KEY_LEN is 24, so the default key is 24 random bytes, the length
			// DESedeKeySpec needs.
			byte[] keyBytes = new byte[DESedeKeySpec.DES_EDE_KEY_LEN];
			new SecureRandom().nextBytes(keyBytes);
			KeySpec keySpec = new DESedeKeySpec(keyBytes);
			SecretKey secretKey = keygen.generateSecret(keySpec);

			KeyStore.Entry skEntry = new KeyStore.SecretKeyEntry(secretKey);

			this.keyStore.setEntry(default_alias, skEntry,
					new KeyStore.PasswordProtection(keyStore_pwd.toCharArray()));

			this.refresh();

		} catch (Exception e) {
			throw new ODataServiceException(6002,
					"Create KeyStore Exception");

		}
	}

	/**
	 * Initial instance
	 * 
	 * @throws Exception
	 */
	private void initialize() throws Exception {

		// A keystore already set, by create() or setKeyStore, is kept as is and the file is not
		// read.
		if (keyStore != null)
			return;

		keyStore = KeyStore.getInstance(keyStore_type);
		try {
			keyStore.load(new FileInputStream(keyStore_path),
					keyStore_pwd.toCharArray());
		} catch (Exception e) {
			// If the stored password does not open the file, it is opened again with the hash of a
			// fixed string. Every entry is then re-protected with the current password and saved,
			// so the next load takes the first branch.
			keyStore.load(new FileInputStream(keyStore_path), String.valueOf(
					rsHash("123456")).toCharArray());
			this.updateKeyStorePwd(keyStore_pwd);
		}

	}

	/**
	 * load saved secretKey.
	 * 
	 * @param alias
	 * @return
	 */
	public Key loadKey(String alias) {

		try {
			// getKey returns null for an alias with no entry, which sends the lookup to the
			// default alias. If init() has not run, the null keyStore fails here and is reported
			// as code 6004.
			Key key = keyStore.getKey(alias, keyStore_pwd.toCharArray());
			if (key == null)
				key = keyStore.getKey(default_alias,
						keyStore_pwd.toCharArray());
			return key;
		} catch (Exception e) {
			log.error("Load SecretKey Exception:" + e);
			throw new ODataServiceException(6004,
					"load SecretKey fail");
		}

	}

	/**
	 * update secretKey.
	 * 
	 * @param alias
	 *            update alias
	 * @param key
	 *            update key
	 * @return
	 */
	public boolean updateKey(String alias, byte[] key) {

		try {

			// Whatever algorithm the alias maps to, including unknown aliases, the key is built as
			// triple-DES. The key bytes must hold at least 24 bytes, or DESedeKeySpec throws and
			// the call fails with 6002.
			AlgorithmEnum algorithm = AlgorithmEnum.getByAlias(alias);
			if (algorithm == null)
				algorithm = AlgorithmEnum.ALG_3DES_DEFAULT;

			KeyStore.Entry skEntry = null;
			switch (algorithm) {
			case ALG_3DES:
				// same key format as the default entry
			default:
				// create secretKey data
				SecretKeyFactory keygen = SecretKeyFactory
						.getInstance(default_algorithm);
				KeySpec keySpec = new DESedeKeySpec(key);
				SecretKey secretKey = keygen.generateSecret(keySpec);
				skEntry = new KeyStore.SecretKeyEntry(secretKey);
				break;
			}

			// This replaces any entry with the same alias. The change reaches disk only after
			// refresh().
			this.keyStore.setEntry(alias, skEntry,
					new KeyStore.PasswordProtection(keyStore_pwd.toCharArray()));

			return true;
		} catch (Exception e) {
			throw new ODataServiceException(6002,
					"Update KeyStore Exception");
		}

	}

	/**
	 * save keyStore.
	 * 
	 * @return
	 */
	public boolean refresh() {

		try {
			// The whole keystore file is overwritten, protected with the current keyStore_pwd.
			FileOutputStream fos = new FileOutputStream(this.keyStore_path);
			this.keyStore.store(fos, keyStore_pwd.toCharArray());
			fos.close();
			return true;
		} catch (Exception e) {
			throw new ODataServiceException(6002,
					"Refresh KeyStore Exception");
		}

	}

	/**
	 * get class_build path .
	 * 
	 * @return
	 */
	private String getClassBuildPath() {

		// The resource "/" gives the class-path root folder. Its URL form encodes characters such
		// as spaces, which decode turns back into a usable file path. If decoding fails, the raw
		// form is returned.
		URL url = KeyStoreManage.class.getResource("/");
		String strURL = url.getFile().toString();
		try {
			strURL = URLDecoder.decode(strURL, "UTF-8");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return strURL;

	}

	/**
	 * Compute a hash value for a given string
	 * 
	 * @param str
	 *            String to be hashed
	 */
	private int rsHash(String str) {
		// The multiplier a changes after each character, and int arithmetic wraps on overflow.
		// Example: "1" gives 0 * 63689 + 49 = 49, and the mask keeps 49. An empty string gives 0.
		int b = 378551;
		int a = 63689;
		int hash = 0;
		for (int i = 0; i < str.length(); i++) {
			hash = hash * a + str.charAt(i);
			a = a * b;
		}

		// 31-bit integer
		return hash & 0x7FFFFFFF;
	}

	/**
	 * get password from keytools.dat, creating a new one if the file does not
	 * exist.
	 * 
	 * @return
	 */
	private String getPassword() {

		File file = new File(getClassBuildPath() + this.keytools_dat);
		CipherAdapter adapter = JdpaiAdapter.getInstance();
		String password = null;
		if (!file.exists()) {

			FileWriter filewriter = null;
			try {
				filewriter = new FileWriter(file, true);
				// write password
				password = RandomStringUtils.random(8, 0, 0, false, true,
						null, new SecureRandom());// digital password..
				filewriter.write((String) adapter.encrypt(password));
				filewriter.close();
			} catch (Exception e) {
				e.printStackTrace();
				try {
					if (filewriter != null)
						filewriter.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// A partly written file is removed, so the next start does not read a broken
				// password.
				file.delete();
				throw new ODataServiceException(6006,
						"Keystore password not saved");
			}

		} else {

			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new FileReader(file));
				String ciphertext = null;
				// Each line is decrypted in turn and only the last one is kept. An empty file
				// leaves password null.
				while ((ciphertext = reader.readLine()) != null)
					password = (String) adapter.decrypt(ciphertext);

				reader.close();
			} catch (Exception e) {
				throw new ODataServiceException(6006,
						"Keystore password not found");
			}

		}

		return password;
	}

	/**
	 * update all elements in keyStore. use new keyStore password instead of
	 * the legacy password.
	 */
	private void updateKeyStorePwd(String password) {

		try {
			Enumeration<String> aliases = keyStore.aliases();
			while (aliases.hasMoreElements()) {

				String alias = aliases.nextElement();
				// Each entry is read with the fixed-string hash and stored again under the new
				// password. The field and the file change only after every entry has been moved.
				KeyStore.Entry entity = keyStore.getEntry(alias,
						new KeyStore.PasswordProtection(String.valueOf(
								rsHash("123456")).toCharArray()));
				keyStore.setEntry(alias, entity,
						new KeyStore.PasswordProtection(password.toCharArray()));

			}
			this.keyStore_pwd = password;
			this.refresh();

		} catch (Exception e) {
			// Failures here are only logged, so the keystore stays as loaded and the in-memory
			// password is not changed.
			log.error("update KeyStor password Exception" + e.getMessage());
			e.printStackTrace();
		}

	}

	public KeyStore getKeyStore() {
		return keyStore;
	}

	public void setKeyStore(KeyStore keyStore) {
		this.keyStore = keyStore;
	}

}
