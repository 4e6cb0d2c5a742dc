/*
 * Stand-in for the SAML 2 library com.sap.security.saml2 (which cannot be had): a validated logout response.
 * Only the members the project calls; plain, not a full SAML implementation.
 */
package com.sap.security.saml2.commons.slo;

public class SLOResponseInfo extends SLOInfo {

	private final String inResponseTo;
	private final String statusCode;
	private final String secondaryStatusCode;
	private final String statusMessage;

	public SLOResponseInfo(String id, String issuer, String inResponseTo, String statusCode, String secondaryStatusCode,
			String statusMessage) {
		super(id, issuer);
		this.inResponseTo = inResponseTo;
		this.statusCode = statusCode;
		this.secondaryStatusCode = secondaryStatusCode;
		this.statusMessage = statusMessage;
	}

	public String getStatusCode() {
		return statusCode;
	}

	public String getSecondaryStatusCode() {
		return secondaryStatusCode;
	}

	public String getStatusMessage() {
		return statusMessage;
	}
}
