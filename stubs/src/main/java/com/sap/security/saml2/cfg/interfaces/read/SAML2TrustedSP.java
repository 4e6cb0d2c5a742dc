/*
 * Stand-in for the SAML 2 library com.sap.security.saml2 (which cannot be had): a service provider trusted by the identity provider.
 * Only the members the project calls; plain, not a full SAML implementation.
 */
package com.sap.security.saml2.cfg.interfaces.read;

import com.sap.security.saml2.cfg.enums.SignatureOption;

public interface SAML2TrustedSP {

	String getName();

	String getAssertionConsumerServiceLocation();

	/** null when the SP takes no logout messages */
	String getSingleLogoutServiceLocation();

	SignatureOption isToRequireSignedSingleLogoutMessages();
}
