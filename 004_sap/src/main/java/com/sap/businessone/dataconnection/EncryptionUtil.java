/*
 * Creates the two random keys behind the property-file encryption and converts them to and from
 * their stored forms. getKeyA and getKeyB mint fresh keys, getEncKeyA and getEncKeyB produce the
 * stored values, and getKeyA(String, String) undoes both steps in reverse order. Every cipher call
 * builds a new DESencryption, so the only state the class shares is its random source.
 */
package com.sap.businessone.dataconnection;

import java.security.SecureRandom;

/**
 * The two keys protecting dataconnection.properties. Key A encrypts the values; it is stored
 * encrypted with key B, and key B is stored encrypted with this class's own key.
 */
public class EncryptionUtil {
	private static final String KEY_B_PROTECTION_KEY = "com.sap.businessone.dataconnection.EncryptionUtil";
	private static final SecureRandom RANDOM = new SecureRandom();

	private EncryptionUtil() {
	}

	/**
	 * A new random key A.
	 */
	public static String getKeyA() {
		return randomKey();
	}

	/**
	 * A new random key B.
	 */
	public static String getKeyB() {
		return randomKey();
	}

	/**
	 * Key A encrypted with key B, as stored under IMCE_ENC_KEYA.
	 */
	public static String getEncKeyA(String keyA, String keyB) {
		return new DESencryption(keyB).getEncString(keyA);
	}

	/**
	 * Key B in the form stored under IMCE_ENC_KEYB.
	 */
	public static String getEncKeyB(String keyB) {
		return new DESencryption(KEY_B_PROTECTION_KEY).getEncString(keyB);
	}

	/**
	 * Key A back from the two stored values.
	 */
	public static String getKeyA(String encKeyA, String encKeyB) {
		// Key B has to be recovered first because key A was stored under it; using encKeyB's
		// ciphertext as a key or swapping the arguments would decrypt with the wrong key.
		String keyB = new DESencryption(KEY_B_PROTECTION_KEY).getDesString(encKeyB);
		return new DESencryption(keyB).getDesString(encKeyA);
	}

	private static String randomKey() {
		// 16 random bytes become 32 lower-case hex characters; for example, bytes 0x0a and 0xff
		// give "0aff", and negative bytes print as their unsigned value.
		byte[] bytes = new byte[16];
		RANDOM.nextBytes(bytes);
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
