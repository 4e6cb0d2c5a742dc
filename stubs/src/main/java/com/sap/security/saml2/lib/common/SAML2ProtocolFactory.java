/*
 * Stand-in for the SAML 2 library com.sap.security.saml2 (which cannot be had): factory of protocol messages.
 * Only the members the project calls; plain, not a full SAML implementation.
 */
package com.sap.security.saml2.lib.common;

import com.sap.security.saml2.lib.interfaces.protocols.SAML2AuthRequest;

public final class SAML2ProtocolFactory {

	private static final SAML2ProtocolFactory INSTANCE = new SAML2ProtocolFactory();

	private SAML2ProtocolFactory() {
	}

	public static SAML2ProtocolFactory getInstance() {
		return INSTANCE;
	}

	/** The request XML (not encoded); it is read by parse(). */
	public SAML2AuthRequest createAuthnRequest(String xml) {
		return new SAML2AuthRequest(xml);
	}
}
