/*
 * Holds the IdP's X509 certificate and private key together and reports whether the pair can still
 * be used.
 */
package com.sap.businessone.sld.saml2.idp.configuration;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;

public class SAML2IdpCert {

	private X509Certificate cert;
	private PrivateKey privKey;

	SAML2IdpCert(X509Certificate cert, PrivateKey privKey) {
		this.cert = cert;
		this.privKey = privKey;
	}

	private boolean isExpired() {
		if (this.cert == null) {
			return true;
		}

		// Expiry is strict: a notAfter equal to the current millisecond is not before it, so that
		// certificate still counts as current.
		return this.cert.getNotAfter().before(
				new Date(System.currentTimeMillis()));
	}

	public boolean isValid() {
		// Valid needs both parts present and the certificate not yet expired.
		if (this.cert == null || this.privKey == null || isExpired()) {
			return false;
		}

		return true;
	}

	public X509Certificate getCert() {
		return cert;
	}

	public PrivateKey getPrivKey() {
		return privKey;
	}

}
