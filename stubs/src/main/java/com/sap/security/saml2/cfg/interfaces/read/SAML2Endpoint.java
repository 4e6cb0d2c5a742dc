/*
 * Stand-in for the SAML 2 library com.sap.security.saml2 (which cannot be had): an endpoint (service and location) of a partner.
 * Only the members the project calls; plain, not a full SAML implementation.
 */
package com.sap.security.saml2.cfg.interfaces.read;

import java.io.Serializable;

public class SAML2Endpoint implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String ASSERTION_CONSUMER_SERVICE = "AssertionConsumerService";
	public static final String SINGLE_LOGOUT_SERVICE = "SingleLogoutService";

	private final String service;
	private final String location;

	public SAML2Endpoint(String service, String location) {
		this.service = service;
		this.location = location;
	}

	public String getService() {
		return service;
	}

	public String getLocation() {
		return location;
	}
}
