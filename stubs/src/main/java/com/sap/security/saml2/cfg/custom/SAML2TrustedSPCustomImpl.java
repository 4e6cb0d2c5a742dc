/*
 * Stand-in for the SAML 2 library com.sap.security.saml2 (which cannot be had): a trusted service provider configured in code.
 * Only the members the project calls; plain, not a full SAML implementation.
 */
package com.sap.security.saml2.cfg.custom;

import com.sap.security.saml2.cfg.enums.SignatureOption;
import com.sap.security.saml2.cfg.interfaces.read.SAML2Endpoint;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedSP;

import java.io.Serializable;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A service provider: its name, the certificate it signs with, and its assertion consumer and
 * single logout endpoints.
 */
public class SAML2TrustedSPCustomImpl implements SAML2TrustedSP, Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final X509Certificate signingCertificate;
	private final List<SAML2Endpoint> endpoints = new ArrayList<SAML2Endpoint>();
	private boolean signSingleLogoutMessages = true;

	public SAML2TrustedSPCustomImpl(String name, X509Certificate signingCert, Collection<SAML2Endpoint> endpoints) {
		if (name == null || name.isEmpty()) {
			throw new IllegalArgumentException("The SP needs a name");
		}
		this.name = name;
		this.signingCertificate = signingCert;
		if (endpoints != null) {
			this.endpoints.addAll(endpoints);
		}
	}

	public SAML2TrustedSPCustomImpl(String name, X509Certificate signingCert, String acsLocationUrl, String sloLocationUrl)
			throws IllegalArgumentException {
		this(name, signingCert, acsLocationUrl);
		if (sloLocationUrl != null) {
			endpoints.add(new SAML2Endpoint(SAML2Endpoint.SINGLE_LOGOUT_SERVICE, sloLocationUrl));
		}
	}

	public SAML2TrustedSPCustomImpl(String name, X509Certificate signingCert, String acsLocationUrl)
			throws IllegalArgumentException {
		this(name, signingCert, (Collection<SAML2Endpoint>) null);
		if (acsLocationUrl == null || acsLocationUrl.isEmpty()) {
			throw new IllegalArgumentException("The SP needs an assertion consumer URL");
		}
		endpoints.add(new SAML2Endpoint(SAML2Endpoint.ASSERTION_CONSUMER_SERVICE, acsLocationUrl));
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getAssertionConsumerServiceLocation() {
		return location(SAML2Endpoint.ASSERTION_CONSUMER_SERVICE);
	}

	@Override
	public String getSingleLogoutServiceLocation() {
		return location(SAML2Endpoint.SINGLE_LOGOUT_SERVICE);
	}

	private String location(String service) {
		for (SAML2Endpoint endpoint : endpoints) {
			if (service.equals(endpoint.getService())) {
				return endpoint.getLocation();
			}
		}
		return null;
	}

	public void setSignSingleLogoutMessages(boolean signSingleLogoutMessages) {
		this.signSingleLogoutMessages = signSingleLogoutMessages;
	}

	@Override
	public SignatureOption isToRequireSignedSingleLogoutMessages() {
		return signSingleLogoutMessages ? SignatureOption.ALWAYS : SignatureOption.NEVER;
	}
}
