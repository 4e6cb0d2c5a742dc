package com.sap.businessone.sld.saml2.idp.configuration;

import com.sap.security.saml2.cfg.custom.SAML2TrustedSPCustomImpl;
import com.sap.security.saml2.cfg.enums.SignatureOption;
import com.sap.security.saml2.cfg.interfaces.read.SAML2Endpoint;

import java.io.Serializable;
import java.security.cert.X509Certificate;
import java.util.Collection;

/**
 * Trusted service provider configuration that passes every constructor argument unchanged to the
 * library superclass. It overrides only the signed-logout requirement.
 */
public class SAML2TrustedSPSBOCustomImpl extends SAML2TrustedSPCustomImpl
		implements Serializable {
	private static final long serialVersionUID = -2170235572761654894L;

	public SAML2TrustedSPSBOCustomImpl(String name, X509Certificate signingCert,
			Collection<SAML2Endpoint> endpoints) {
		super(name, signingCert, endpoints);
	}

	public SAML2TrustedSPSBOCustomImpl(String name, X509Certificate signingCert,
			String acsLocationUrl, String sloLocationUrl)
			throws IllegalArgumentException {
		super(name, signingCert, acsLocationUrl, sloLocationUrl);
	}

	public SAML2TrustedSPSBOCustomImpl(String name, X509Certificate signingCert,
			String acsLocationUrl) throws IllegalArgumentException {
		super(name, signingCert, acsLocationUrl);
	}

	/**
	 * Always NEVER, so this provider's single logout messages are never required to be signed.
	 * addSP also turns off signing of logout messages sent to it.
	 */
	public SignatureOption isToRequireSignedSingleLogoutMessages() {
		return SignatureOption.NEVER;
	}
}
