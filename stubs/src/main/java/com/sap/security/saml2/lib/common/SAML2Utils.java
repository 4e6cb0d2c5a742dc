/*
 * Stand-in for the SAML 2 library com.sap.security.saml2 (which cannot be had): utility members of the library.
 * Only the members the project calls; plain, not a full SAML implementation.
 */
package com.sap.security.saml2.lib.common;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

public final class SAML2Utils {

	/** Longest SAML message parameter accepted. */
	private static final int MAX_PARAMETER_LENGTH = 512 * 1024;

	private SAML2Utils() {
	}

	public static void checkRequestParameterLength(String parameter) throws SAML2Exception {
		if (parameter != null && parameter.length() > MAX_PARAMETER_LENGTH) {
			throw new SAML2Exception("SAML message parameter exceeds " + MAX_PARAMETER_LENGTH + " characters");
		}
	}

	public static String decodeBase64AsString(String encoded) throws SAML2Exception {
		try {
			return new String(Base64.getMimeDecoder().decode(encoded), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			throw new SAML2Exception("Invalid Base64 data", e);
		}
	}

	/** A fresh identifier usable as an XML ID (it never starts with a digit). */
	public static String generateUUID() {
		return "_" + UUID.randomUUID().toString();
	}
}
