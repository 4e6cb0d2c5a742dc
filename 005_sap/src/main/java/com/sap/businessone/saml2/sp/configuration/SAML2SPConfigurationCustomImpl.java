/*
 * Adapts an IDPMetadata to the SAML2SPConfiguration interface. The SP name and locale are fixed at
 * construction. Every IdP value is read from the metadata on each call, so the SAML library gets
 * whatever the metadata returns at that moment.
 */
package com.sap.businessone.saml2.sp.configuration;

import com.sap.businessone.saml2.sp.IDPMetadata;
import com.sap.security.saml2.cfg.interfaces.SAML2SPConfiguration;

import java.security.cert.X509Certificate;
import java.util.Locale;

/**
 * This SP, named spName, and the IDP described by the IDPMetadata: its name is its single sign-on
 * address, and its endpoints and signing certificate come from the metadata.
 */
public class SAML2SPConfigurationCustomImpl implements SAML2SPConfiguration {

	private final IDPMetadata metadata;
	private final Locale locale;
	private final String spName;

	/**
	 * No argument is checked. A null metadata fails only when an IdP value is first asked for.
	 */
	public SAML2SPConfigurationCustomImpl(final IDPMetadata metadata, final Locale locale, final String spName) {
		this.metadata = metadata;
		this.locale = locale;
		this.spName = spName;
	}

	@Override
	public String getSPName() {
		return spName;
	}

	@Override
	public String getIdPName() {
		return metadata.getDefaultIdPName();
	}

	@Override
	public String getIdPSingleSignOnURL() {
		return metadata.getIdpSSOAddress();
	}

	@Override
	public String getIdPSingleLogoutURL() {
		return metadata.getIdpSLOAddress();
	}

	@Override
	public X509Certificate getIdPSigningCertificate() {
		return metadata.getIdpCertificate();
	}

	@Override
	public Locale getLocale() {
		return locale;
	}
}
