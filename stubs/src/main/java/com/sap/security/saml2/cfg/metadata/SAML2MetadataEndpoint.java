/*
 * Stand-in for the SAML 2 library com.sap.security.saml2 (which cannot be had): an endpoint read from metadata.
 * Only the members the project calls; plain, not a full SAML implementation.
 */
package com.sap.security.saml2.cfg.metadata;

public class SAML2MetadataEndpoint {

	private final String location;

	public SAML2MetadataEndpoint(String location) {
		this.location = location;
	}

	public String getLocation() {
		return location;
	}
}
