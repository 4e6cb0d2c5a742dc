/*
 * Builds random keys one character at a time with a SecureRandom shared by all calls on the
 * instance.
 */
package com.sap.businessone.sld.totp;

import java.security.SecureRandom;

/**
 * Generates random secret keys for TOTP, drawn from the given alphabet.
 */
public class SecretKeyGenerator {

	private final String alphabet;
	private final SecureRandom random = new SecureRandom();

	public SecretKeyGenerator(String alphabet) {
		this.alphabet = alphabet;
	}

	public String run(int length) {
		StringBuilder key = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			// Each character is drawn uniformly from the alphabet. Length 0 gives an empty key, an
			// empty alphabet throws IllegalArgumentException, and a negative length fails in the
			// StringBuilder constructor.
			key.append(alphabet.charAt(random.nextInt(alphabet.length())));
		}
		return key.toString();
	}
}
