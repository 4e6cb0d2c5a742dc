/*
 * Stand-in for the SAML 2 library com.sap.security.saml2 (which cannot be had): the details of an error response.
 * Only the members the project calls; plain, not a full SAML implementation.
 */
package com.sap.security.saml2.lib.common;

/**
 * What an error response to a request says: the request it answers, the party that sent the
 * request, the top-level and second-level status codes and a message.
 */
public class SAML2ErrorResponseDetails {

	private final String inResponseTo;
	private final String requestIssuer;
	private final String statusCode;
	private final String secondaryStatusCode;
	private final String statusMessage;

	public SAML2ErrorResponseDetails(String inResponseTo, String requestIssuer, String statusCode,
			String secondaryStatusCode, String statusMessage) {
		this.inResponseTo = inResponseTo;
		this.requestIssuer = requestIssuer;
		this.statusCode = statusCode;
		this.secondaryStatusCode = secondaryStatusCode;
		this.statusMessage = statusMessage;
	}

	public String getInResponseTo() {
		return inResponseTo;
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
