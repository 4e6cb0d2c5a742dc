/*
 * Stand-in for the SAML 2 library com.sap.security.saml2 (which cannot be had): whether a partner must sign its messages.
 * Only the members the project calls; plain, not a full SAML implementation.
 */
package com.sap.security.saml2.cfg.enums;

public enum SignatureOption {
	NEVER, ALWAYS
}
