/*
 * Stand-in for the SAML 2 library com.sap.security.saml2 (which cannot be had): a validated logout request, service provider side.
 * Only the members the project calls; plain, not a full SAML implementation.
 */
package com.sap.security.saml2.sp.sso;

import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2LogoutRequest;

import java.util.List;

public class SLORequestInfo extends com.sap.security.saml2.commons.slo.SLORequestInfo implements SLOInfo {

	public SLORequestInfo(String id, String issuer, SAML2NameID nameId, List<String> sessionIndexes,
			SAML2LogoutRequest logoutRequest) {
		super(id, issuer, nameId, sessionIndexes, logoutRequest);
	}
}
