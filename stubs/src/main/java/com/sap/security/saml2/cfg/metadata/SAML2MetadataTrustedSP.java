/*
 * Stand-in for the SAML 2 library com.sap.security.saml2 (which cannot be had): a service provider read from metadata (SPSSODescriptor).
 * Only the members the project calls; plain, not a full SAML implementation.
 */
package com.sap.security.saml2.cfg.metadata;

import java.util.List;

public class SAML2MetadataTrustedSP extends SAML2MetadataTrustedProvider {

	private final List<SAML2MetadataEndpoint> assertionConsumerEndpoints;
	private final List<SAML2MetadataEndpoint> singleLogoutEndpoints;

	public SAML2MetadataTrustedSP(String name, List<SAML2MetadataEndpoint> assertionConsumerEndpoints,
			List<SAML2MetadataEndpoint> singleLogoutEndpoints) {
		super(name);
		this.assertionConsumerEndpoints = assertionConsumerEndpoints;
		this.singleLogoutEndpoints = singleLogoutEndpoints;
	}

	/** In document order; the default endpoint is not moved to the front. */
	public List<SAML2MetadataEndpoint> getAssertionConsumerEndpoints() {
		return assertionConsumerEndpoints;
	}

	public List<SAML2MetadataEndpoint> getSingleLogoutEndpoints() {
		return singleLogoutEndpoints;
	}
}
