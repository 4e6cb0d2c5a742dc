/*
 * Stand-in for the SAML 2 library com.sap.security.saml2 (which cannot be had): a validated single logout message.
 * Only the members the project calls; plain, not a full SAML implementation.
 */
package com.sap.security.saml2.commons.slo;

/**
 * What both logout messages carry: the message ID, its issuer and the relay state sent with it.
 */
public abstract class SLOInfo {

	private final String id;
	private final String issuer;
	private String relayState;

	protected SLOInfo(String id, String issuer) {
		this.id = id;
		this.issuer = issuer;
	}

	public String getId() {
		return id;
	}

	public String getIssuer() {
		return issuer;
	}

	public String getRelayState() {
		return relayState;
	}

	public void setRelayState(String relayState) {
		this.relayState = relayState;
	}
}
