/*
 * Stand-in for the SAML 2 library com.sap.security.saml2 (which cannot be had): the configuration of a service provider.
 * Only the members the project calls; plain, not a full SAML implementation.
 */
package com.sap.security.saml2.cfg.interfaces;

import java.security.cert.X509Certificate;
import java.util.Locale;

/**
 * The local SP (its name, the issuer of its messages) and the IdP it trusts: the IdP's name, its
 * single sign-on and single logout URLs and the certificate it signs with.
 */
public interface SAML2SPConfiguration {

	String getSPName();

	String getIdPName();

	String getIdPSingleSignOnURL();

	String getIdPSingleLogoutURL();

	X509Certificate getIdPSigningCertificate();

	/** The language the IdP's pages are to use, or null. */
	Locale getLocale();
}
