/*
 * The constructor turns the key text into one DES key, made from the first 8 bytes of the SHA-256
 * digest of its UTF-8 bytes. Each encrypt or decrypt call builds a fresh Cipher on that key, so no
 * cipher state carries from one call to the next.
 */
package com.sap.businessone.dataconnection;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES encryption of the values kept in dataconnection.properties. The DES key is derived from the
 * given key text; encrypted values are Base64 text.
 */
public class DESencryption {
	private static final String TRANSFORMATION = "DES/ECB/PKCS5Padding";
	private final javax.crypto.SecretKey secretKey;

	public DESencryption(String key) {
		try {
			// Any key text works, since the digest always has 32 bytes, of which 8 are kept; equal
			// key texts always give equal keys.
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
			secretKey = SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(Arrays.copyOf(digest, 8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("DES is not available", e);
		}
	}

	/**
	 * Encrypts the text; null stays null.
	 */
	public String getEncString(String plain) {
		if (plain == null) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, secretKey);
			// PKCS5 padding fills up to the next multiple of 8 bytes, adding at least one byte: 5
			// bytes of text become 8 encrypted bytes and 12 Base64 characters, while 8 bytes
			// become 16 and 24. With ECB and no IV, equal texts under one key always give equal
			// output.
			return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Failed to encrypt value", e);
		}
	}

	/**
	 * Decrypts text made by getEncString with the same key; null stays null. Text that was not
	 * encrypted with this key throws IllegalArgumentException.
	 */
	public String getDesString(String encrypted) {
		if (encrypted == null) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, secretKey);
			// Surrounding whitespace is trimmed before Base64 decoding. Text that is not Base64
			// fails in the decoder with IllegalArgumentException, without passing through the
			// catch below.
			return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted.trim())), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			// Block-length and padding errors found while decrypting end here.
			throw new IllegalArgumentException("Value cannot be decrypted with this key", e);
		}
	}
}
