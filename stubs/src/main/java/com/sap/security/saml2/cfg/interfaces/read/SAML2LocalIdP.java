/*
 * Stand-in for the SAML 2 library com.sap.security.saml2 (which cannot be had): the local identity provider.
 * Only the members the project calls; plain, not a full SAML implementation.
 */
package com.sap.security.saml2.cfg.interfaces.read;

import com.sap.security.saml2.cfg.enums.SAML2Binding;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collection;

/**
 * Its name (the issuer of its messages), signing key and certificate, and the single sign-on and
 * single logout locations (paths below the host) with their bindings.
 */
public interface SAML2LocalIdP {

	String getName();

	PrivateKey getSigningKey();

	X509Certificate getSigningCertificate();

	boolean isToSignMetadata();

	boolean isToIncludeCertInSignatures();

	String getSingleSignOnLocation();

	String getSingleLogoutLocation();

	Collection<SAML2Binding> getSingleSignOnSupportedBindings();

	Collection<SAML2Binding> getSingleLogoutSupportedBindings();
}
