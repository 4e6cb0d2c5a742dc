/*
 * Symmetric String cipher: text is UTF-8 encoded, run through a javax.crypto Cipher and
 * Base64-encoded, and decryption reverses these steps. The key comes either from caller-supplied
 * bytes or from the KeyStoreManage singleton under the algorithm's alias. The transformation comes
 * from the algorithm's mode.
 */
package com.sap.businessone.sld.cipher.cipher;

import com.sap.businessone.odata4j.repack.org.apache.commons.codec.binary.Base64;
import com.sap.businessone.sld.cipher.KeyStoreManage;
import com.sap.businessone.sld.cipher.exception.CipherException;
import com.sap.businessone.sld.cipher.handler.CipherAdapter;
import com.sap.businessone.sld.constants.AlgorithmEnum;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CipherHandler extends CipherAdapter<String, String> {

	private static final Logger log = LoggerFactory.getLogger(CipherHandler.class);
	private Cipher cipher;
	private Key chipherKey;

	/**
	 * Uses ALG_3DES_DEFAULT with its key loaded from the key store.
	 */
	public CipherHandler() {
		this(AlgorithmEnum.ALG_3DES_DEFAULT);
	}

	public CipherHandler(AlgorithmEnum algorithm) {
		this(algorithm, null);
	}

	/**
	 * @param algorithm
	 * @param key raw key bytes; if null the key is loaded from the key store
	 */
	public CipherHandler(AlgorithmEnum algorithm, byte[] key) {

		if (key == null)
			this.chipherKey = KeyStoreManage.getInstance().loadKey(algorithm.getAlias());
		else
			this.chipherKey = new SecretKeySpec(key, algorithm.getAlgorithm());

		try {
			// An unknown transformation becomes an unchecked exception, so construction either
			// yields a cipher or fails outright.
			this.cipher = Cipher.getInstance(algorithm.getMode());
		} catch (Exception e) {
			log.error(e.getMessage());
			throw new RuntimeException("Initializing this cipher Exception ");
		}
	}

	/**
	 * Encrypt data by cipher handler. Encryption failure throws a
	 * CipherException
	 */
	@Override
	public String encrypt(String plaintext) throws CipherException {
		// A null plaintext is returned as null rather than failing.
		if(plaintext == null)
			return null;
		try {
			// init runs on every call, so the one Cipher object is reset to encrypt mode even
			// after a decrypt.
			this.cipher.init(Cipher.ENCRYPT_MODE, this.chipherKey);
			byte[] crypt = this.cipher.doFinal(plaintext.getBytes("UTF-8"));
			return Base64.encodeBase64String(crypt);
		} catch (Exception e) {
			throw new CipherException("Encrypt data Exception:", e);
		}
	}

	@Override
	public String decrypt(String ciphertext) throws CipherException {
		// A null ciphertext is returned as null rather than failing.
		if(ciphertext == null)
			return null;
		try {
			byte[] byteArr = Base64.decodeBase64(ciphertext);
			// Decoding happens before init, so malformed Base64 fails before the cipher state
			// changes.
			this.cipher.init(Cipher.DECRYPT_MODE, this.chipherKey);
			byte[] crypt = this.cipher.doFinal(byteArr);
			return new String(crypt, "UTF-8");
		} catch (Exception e) {
			throw new CipherException("Decrypt data Exception:", e);
		}
	}

}
