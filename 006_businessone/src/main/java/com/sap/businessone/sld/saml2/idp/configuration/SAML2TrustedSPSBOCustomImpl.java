/*
 * Trusted service provider settings that pass each constructor unchanged to
 * SAML2TrustedSPCustomImpl and differ from it only in never requiring signed single logout
 * messages.
 */
package com.sap.businessone.sld.saml2.idp.configuration;

import com.sap.security.saml2.cfg.custom.SAML2TrustedSPCustomImpl;
import com.sap.security.saml2.cfg.enums.SignatureOption;
import com.sap.security.saml2.cfg.interfaces.read.SAML2Endpoint;

import java.io.Serializable;
import java.security.cert.X509Certificate;
import java.util.Collection;

public class SAML2TrustedSPSBOCustomImpl extends SAML2TrustedSPCustomImpl
		implements Serializable {

	private static final long serialVersionUID = -2170235572761654894L;

	/**
	 * empty constructor using dummy values
	 */
	public SAML2TrustedSPSBOCustomImpl() {
		// Placeholder name and URLs with a null signing certificate give an unconfigured instance
		// from the no-argument form.
		super("dummySPName", null, "dummySPACSUrl", "dummySPSLOUrl");
	}

	/**
	 * {@link SAML2TrustedSPCustomImpl#SAML2TrustedSPCustomImpl(String, X509Certificate, Collection)}
	 */
	public SAML2TrustedSPSBOCustomImpl(String name,
			X509Certificate signingCert, Collection<SAML2Endpoint> endpoints) {
		super(name, signingCert, endpoints);
	}

	/**
	 * {@link SAML2TrustedSPCustomImpl#SAML2TrustedSPCustomImpl(String, X509Certificate, String, String)}
	 */
	public SAML2TrustedSPSBOCustomImpl(String name,
			X509Certificate signingCert, String acsLocationUrl,
			String sloLocationUrl) throws IllegalArgumentException {
		// The SLO URL may arrive null: addSP in SAML2IDPConfigurationCustomImpl leaves it null
		// when the ACS URL has no "/acs" after index zero.
		super(name, signingCert, acsLocationUrl, sloLocationUrl);
	}

	/**
	 * {@link SAML2TrustedSPCustomImpl#SAML2TrustedSPCustomImpl(String, X509Certificate, String)}
	 */
	public SAML2TrustedSPSBOCustomImpl(String name,
			X509Certificate signingCert, String acsLocationUrl)
			throws IllegalArgumentException {
		super(name, signingCert, acsLocationUrl);
	}

	@Override
	public SignatureOption isToRequireSignedSingleLogoutMessages() {
		// Always NEVER, whatever the parent holds, so this SP's logout messages are not required
		// to carry a signature.
		return SignatureOption.NEVER;
	}

}
