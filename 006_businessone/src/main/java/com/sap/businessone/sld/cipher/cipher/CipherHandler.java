/*
 * Encrypts strings to Base64 text and decrypts them back, using one symmetric key and one Cipher
 * per handler. The key comes from the key store by the algorithm's alias, or from raw bytes the
 * caller supplies.
 */
package com.sap.businessone.sld.cipher.cipher;

import com.sap.b1.sld.cipher.CipherException;
import com.sap.b1.sld.cipher.adapter.CipherAdapter;
import com.sap.businessone.sld.cipher.KeyStoreManage;
import com.sap.businessone.sld.constants.AlgorithmEnum;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CipherHandler extends CipherAdapter<String, String> {
	private static final Logger log = LoggerFactory.getLogger(CipherHandler.class);
	/**
	 * Encrypt and decrypt both re-initialize this cipher before each use, so one handler serves
	 * one call at a time.
	 */
	private Cipher cipher;
	private Key chipherKey;
	
	public CipherHandler() {
		this(AlgorithmEnum.ALG_3DES_DEFAULT);
	}

	public CipherHandler(AlgorithmEnum algorithm) {
		this(algorithm, null);
	}

	/**
	 * A null key loads the key store entry for the algorithm's alias. If no cipher can be created
	 * for the algorithm's mode, the error is logged and raised as a RuntimeException.
	 */
	public CipherHandler(AlgorithmEnum algorithm, byte[] key) {
		if (key == null) {
			chipherKey = KeyStoreManage.getInstance().loadKey(algorithm.getAlias()); 
		} else {
			chipherKey = new SecretKeySpec(key, algorithm.getAlgorithm());
		}
		try {
			cipher = Cipher.getInstance(algorithm.getMode());
		} catch (Exception e) {
			log.error("::CipherHandler::CipherHandler::::", e);
			throw new RuntimeException("Initializing this cipher Exception ");
		}
	}

	/**
	 * Null gives null. Other text is encrypted as UTF-8 bytes and returned Base64-encoded, and any
	 * failure becomes a CipherException.
	 */
	public String encrypt(String plaintext) {
		if (plaintext == null) {
			return null;
		}
		try {
			cipher.init(Cipher.ENCRYPT_MODE, chipherKey);
			byte[] crypt = cipher.doFinal(plaintext.getBytes("UTF-8"));
			return Base64.encodeBase64String(crypt);
		} catch (Exception e) {
			throw new CipherException("Encrypt data Exception:" , e);
		}
	}

	/**
	 * Reverses encrypt. Null gives null, and any failure becomes a CipherException.
	 */
	public String decrypt(String ciphertext) {
		if (ciphertext == null) {
			return null;
		}
		try {
			byte[] byteArr = Base64.decodeBase64(ciphertext); 
			cipher.init(Cipher.DECRYPT_MODE, chipherKey);
			byte[] crypt = cipher.doFinal(byteArr);
			return new String(crypt, "utf-8");
		} catch (Exception e) {
			throw new CipherException("Decrypt data Exception:" , e);
		}
	}
}
