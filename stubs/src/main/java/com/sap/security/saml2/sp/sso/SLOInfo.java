/*
 * Stand-in for the SAML 2 library com.sap.security.saml2 (which cannot be had): a validated single logout message, service provider side.
 * Only the members the project calls; plain, not a full SAML implementation.
 */
package com.sap.security.saml2.sp.sso;

public interface SLOInfo {

	String getId();

	String getIssuer();

	String getRelayState();
}
