/*
 * Stand-in for the SAML 2 library com.sap.security.saml2 (which cannot be had): the configuration of an identity provider.
 * Only the members the project calls; plain, not a full SAML implementation.
 */
package com.sap.security.saml2.cfg.interfaces;

import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalIdP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedSP;

import java.util.Collection;

/**
 * The local IdP and the service providers it issues assertions to and takes logout messages from.
 */
public interface SAML2IdPConfiguration {

	SAML2LocalIdP getLocalIdP();

	Collection<SAML2TrustedSP> getAllTrustedSPs();

	SAML2TrustedSP getTrustedSP(String name);

	SAML2TrustedSP getTrustedSP(byte[] id);
}
