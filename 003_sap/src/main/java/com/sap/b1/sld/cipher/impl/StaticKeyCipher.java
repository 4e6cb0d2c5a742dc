/*
 * Symmetric cipher keyed by the bytes of a fixed string: by default DEF_STATIC_KEY with the DESede
 * algorithm of ALG_3DES_DEFAULT. Every constructor ends in doInit, which builds the key spec and a
 * Cipher from the same algorithm name. Encrypt and decrypt re-initialise that Cipher on each call,
 * map null to null and use UTF-8 for text.
 */
package com.sap.b1.sld.cipher.impl;

import com.sap.b1.sld.cipher.AlgorithmEnum;
import com.sap.b1.sld.cipher.CipherException;
import com.sap.b1.sld.cipher.CipherHandler;

import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class StaticKeyCipher implements CipherHandler {

	static final String DEF_STATIC_KEY = "<STATIC_KEY_PLACEHOLDER>";

	private Cipher cipher;
	private Key chipherKey;

	private String staticKey = DEF_STATIC_KEY;
	private String algorithm = AlgorithmEnum.ALG_3DES_DEFAULT.getAlgorithm();

	/**
	 * use {@link #DEF_STATIC_KEY} as static key
	 */
	public StaticKeyCipher() {
		doInit();
	}

	/**
	 * A null key is accepted here, and doInit replaces it with DEF_STATIC_KEY.
	 */
	public StaticKeyCipher(String kInDBFile) {
		this.staticKey = kInDBFile;
		doInit();
	}

	public StaticKeyCipher(String kInDBFile, String algorithm) {
		// null arguments keep the defaults
		if (kInDBFile != null) {
			this.staticKey = kInDBFile;
		}
		if (algorithm != null) {
			this.algorithm = algorithm;
		}
		doInit();
	}

	/**
	 * The algorithm string serves as both the key algorithm and the Cipher transformation, so it
	 * must be valid for both. If the algorithm rejects the key's length, this is only detected at
	 * cipher.init and surfaces as a CipherException from encrypt or decrypt.
	 */
	private void doInit() {
		try {
			if (staticKey == null) {
				this.chipherKey = new SecretKeySpec(DEF_STATIC_KEY.getBytes(),
						algorithm);
			} else {
				// Key bytes use the platform default charset.
				this.chipherKey = new SecretKeySpec(staticKey.getBytes(),
						algorithm);
			}
			this.cipher = Cipher.getInstance(algorithm);
		} catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
			throw new CipherException("Initializing static key cipher failed",
					e);
		}
	}

	@Override
	public byte[] encrypt(String plaintext) {
		if (plaintext == null) {
			return null;
		}
		try {
			cipher.init(Cipher.ENCRYPT_MODE, chipherKey);
			return cipher.doFinal(plaintext.getBytes("UTF-8"));
		} catch (Exception e) {
			throw new CipherException("Encrypt data Exception:", e);
		}
	}

	@Override
	public String decrypt(byte[] ciphertext) {
		if (ciphertext == null) {
			return null;
		}
		try {
			cipher.init(Cipher.DECRYPT_MODE, chipherKey);
			byte[] crypt = cipher.doFinal(ciphertext);
			return new String(crypt, "UTF-8");
		} catch (Exception e) {
			throw new CipherException("Decrypt data Exception:", e);
		}
	}

	@Override
	public String generateKey() {
		return "";
	}
}
