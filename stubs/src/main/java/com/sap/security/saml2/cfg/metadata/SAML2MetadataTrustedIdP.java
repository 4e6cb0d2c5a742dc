/*
 * Stand-in for the SAML 2 library com.sap.security.saml2 (which cannot be had): an identity provider read from metadata (IDPSSODescriptor).
 * Only the members the project calls; plain, not a full SAML implementation.
 */
package com.sap.security.saml2.cfg.metadata;

import java.util.List;

public class SAML2MetadataTrustedIdP extends SAML2MetadataTrustedProvider {

	private final String signingCertificateString;
	private final List<SAML2MetadataEndpoint> singleSignOnEndpoints;

	public SAML2MetadataTrustedIdP(String name, String signingCertificateString, List<SAML2MetadataEndpoint> singleSignOnEndpoints) {
		super(name);
		this.signingCertificateString = signingCertificateString;
		this.singleSignOnEndpoints = singleSignOnEndpoints;
	}

	/** The Base64 DER certificate of the signing KeyDescriptor. */
	public String getSigningCertificateString() {
		return signingCertificateString;
	}

	public List<SAML2MetadataEndpoint> getSingleSignOnEndpoints() {
		return singleSignOnEndpoints;
	}
}
