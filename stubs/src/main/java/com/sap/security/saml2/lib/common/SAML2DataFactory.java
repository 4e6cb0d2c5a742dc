/*
 * Stand-in for the SAML 2 library com.sap.security.saml2 (which cannot be had): factory of SAML data objects.
 * Only the members the project calls; plain, not a full SAML implementation.
 */
package com.sap.security.saml2.lib.common;

import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;

public final class SAML2DataFactory {

	private static final SAML2DataFactory INSTANCE = new SAML2DataFactory();

	private SAML2DataFactory() {
	}

	public static SAML2DataFactory getInstance() {
		return INSTANCE;
	}

	public SAML2NameID createSAML2NameID(String name) {
		return new SAML2NameID(name);
	}
}
