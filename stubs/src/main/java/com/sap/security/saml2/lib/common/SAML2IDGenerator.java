/*
 * Stand-in for the SAML 2 library com.sap.security.saml2 (which cannot be had): generator of session indexes.
 * Only the members the project calls; plain, not a full SAML implementation.
 */
package com.sap.security.saml2.lib.common;

import java.security.SecureRandom;

public final class SAML2IDGenerator {

	private static final SecureRandom RANDOM = new SecureRandom();

	private SAML2IDGenerator() {
	}

	public static String generateSPSessionIndex() {
		byte[] bytes = new byte[16];
		RANDOM.nextBytes(bytes);
		StringBuilder index = new StringBuilder("_");
		for (byte b : bytes) {
			index.append(String.format("%02x", b));
		}
		return index.toString();
	}
}
