/*
 * Stand-in for the SAML 2 library com.sap.security.saml2 (which cannot be had): a partner read from metadata (one EntityDescriptor).
 * Only the members the project calls; plain, not a full SAML implementation.
 */
package com.sap.security.saml2.cfg.metadata;

public class SAML2MetadataTrustedProvider {

	private final String name;

	public SAML2MetadataTrustedProvider(String name) {
		this.name = name;
	}

	/** The entityID. */
	public String getName() {
		return name;
	}
}
