/*
 * Stand-in for the SAML 2 library com.sap.security.saml2 (which cannot be had): a validated logout response, service provider side.
 * Only the members the project calls; plain, not a full SAML implementation.
 */
package com.sap.security.saml2.sp.sso;

public class SLOResponseInfo extends com.sap.security.saml2.commons.slo.SLOResponseInfo implements SLOInfo {

	public SLOResponseInfo(String id, String issuer, String inResponseTo, String statusCode, String secondaryStatusCode,
			String statusMessage) {
		super(id, issuer, inResponseTo, statusCode, secondaryStatusCode, statusMessage);
	}
}
