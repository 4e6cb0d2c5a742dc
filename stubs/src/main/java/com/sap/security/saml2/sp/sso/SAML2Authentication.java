/*
 * Stand-in for the SAML 2 library com.sap.security.saml2 (which cannot be had): the service provider side: sign-on at the identity provider and single logout.
 * Only the members the project calls; plain, not a full SAML implementation.
 */
package com.sap.security.saml2.sp.sso;

import com.sap.security.saml2.cfg.interfaces.SAML2SPConfiguration;
import com.sap.security.saml2.commons.Attribute;
import com.sap.security.saml2.commons.SAML2Principal;
import com.sap.security.saml2.lib.common.SAML2ErrorResponseDetails;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2Messages;
import com.sap.security.saml2.lib.common.SAML2Utils;
import com.sap.security.saml2.lib.common.exceptions.SAML2ValidationFailedException;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * Messages are issued in the SP's name and sent to the IdP's endpoints; messages are accepted only
 * from the configured IdP, and the sign-on response must carry the IdP's signature.
 */
public final class SAML2Authentication {

	/** Clock difference tolerated between IdP and SP, in milliseconds. */
	private static final long CLOCK_SKEW = 3 * 60 * 1000L;

	private static final SAML2Authentication INSTANCE = new SAML2Authentication();

	private SAML2Authentication() {
	}

	public static SAML2Authentication getInstance() {
		return INSTANCE;
	}

	/**
	 * The IdP's single sign-on URL with an authentication request (redirect binding). The request
	 * names no assertion consumer URL, so the IdP uses the one registered for the SP.
	 */
	public String createSSORequestUrl(SAML2SPConfiguration configuration, String requestId) {
		Element request = SAML2Messages.protocolMessage("AuthnRequest", requestId, configuration.getIdPSingleSignOnURL(),
				configuration.getSPName());
		String url = SAML2Messages.redirectUrl(configuration.getIdPSingleSignOnURL(), "SAMLRequest",
				SAML2Messages.toXml(request), null);
		if (configuration.getLocale() != null) {
			url += "&locale=" + SAML2Messages.urlEncode(configuration.getLocale().toString());
		}
		return url;
	}

	/**
	 * Checks the posted response to the request with the given ID (signature, issuer, status,
	 * destination, audience and validity period) and returns the user it asserts.
	 */
	public SAML2Principal validateSSOResponseHttpBody(SAML2SPConfiguration configuration, Map<String, String> parameters,
			String requestId, String assertionConsumerURL) throws SAML2Exception {
		String encoded = parameters.get("SAMLResponse");
		if (encoded == null || encoded.isEmpty()) {
			throw new SAML2Exception("No SAMLResponse in the request");
		}
		SAML2Utils.checkRequestParameterLength(encoded);
		Element response = SAML2Messages.parse(SAML2Utils.decodeBase64AsString(encoded));
		if (!"Response".equals(response.getLocalName())) {
			throw new SAML2ValidationFailedException("Not a response: " + response.getLocalName());
		}
		if (configuration.getIdPSigningCertificate() == null) {
			throw new SAML2ValidationFailedException("The IdP's signing certificate is not known");
		}
		SAML2Messages.verify(response, configuration.getIdPSigningCertificate());
		checkIssuer(configuration, SAML2Messages.childText(response, "Issuer"));
		Element status = SAML2Messages.firstChild(response, "Status");
		String statusCode = status == null ? null : SAML2Messages.attr(SAML2Messages.firstChild(status, "StatusCode"), "Value");
		if (!SAML2Messages.STATUS_SUCCESS.equals(statusCode)) {
			throw new SAML2ValidationFailedException("Sign-on failed at the IdP: " + statusCode);
		}
		String inResponseTo = SAML2Messages.attr(response, "InResponseTo");
		if (requestId == null || !requestId.equals(inResponseTo)) {
			throw new SAML2ValidationFailedException("The response does not answer request " + requestId);
		}
		String destination = SAML2Messages.attr(response, "Destination");
		if (destination != null && assertionConsumerURL != null && !destination.equalsIgnoreCase(assertionConsumerURL)) {
			throw new SAML2ValidationFailedException("The response is meant for " + destination);
		}
		Element assertion = SAML2Messages.firstChild(response, "Assertion");
		if (assertion == null) {
			throw new SAML2ValidationFailedException("The response has no assertion");
		}
		long now = System.currentTimeMillis();
		Element conditions = SAML2Messages.firstChild(assertion, "Conditions");
		if (conditions != null) {
			String notBefore = SAML2Messages.attr(conditions, "NotBefore");
			String notOnOrAfter = SAML2Messages.attr(conditions, "NotOnOrAfter");
			if ((notBefore != null && now + CLOCK_SKEW < SAML2Messages.parseInstant(notBefore))
					|| (notOnOrAfter != null && now - CLOCK_SKEW >= SAML2Messages.parseInstant(notOnOrAfter))) {
				throw new SAML2ValidationFailedException("The assertion is not valid now");
			}
			boolean audienceFound = SAML2Messages.descendants(conditions, "Audience").isEmpty();
			for (Element audience : SAML2Messages.descendants(conditions, "Audience")) {
				audienceFound |= audience.getTextContent().trim().equalsIgnoreCase(configuration.getSPName());
			}
			if (!audienceFound) {
				throw new SAML2ValidationFailedException("The assertion is not meant for " + configuration.getSPName());
			}
		}
		Element subject = SAML2Messages.firstChild(assertion, "Subject");
		String nameId = subject == null ? null : SAML2Messages.childText(subject, "NameID");
		if (nameId == null) {
			throw new SAML2ValidationFailedException("The assertion has no subject");
		}
		List<String> sessionIndexes = new ArrayList<String>();
		for (Element statement : SAML2Messages.descendants(assertion, "AuthnStatement")) {
			if (statement.hasAttribute("SessionIndex")) {
				sessionIndexes.add(statement.getAttribute("SessionIndex"));
			}
		}
		Set<Attribute> attributes = new LinkedHashSet<Attribute>();
		for (Element attribute : SAML2Messages.descendants(assertion, "Attribute")) {
			List<String> values = new ArrayList<String>();
			for (Element value : SAML2Messages.descendants(attribute, "AttributeValue")) {
				values.add(value.getTextContent());
			}
			attributes.add(new Attribute(attribute.getAttribute("Name"), values));
		}
		return new SAML2Principal(nameId, attributes, sessionIndexes);
	}

	/** A logout request or response the IdP sent over the redirect binding (the whole URL). */
	public SLOInfo validateSLOMessageUrl(SAML2SPConfiguration configuration, String url) throws SAML2Exception {
		String[] message = SAML2Messages.logoutMessage(SAML2Messages.queryParameters(url), true);
		return checkIssuer(configuration, (SLOInfo) SAML2Messages.readLogoutMessage(message[0], message[1], true));
	}

	/** A logout request or response the IdP posted. */
	public SLOInfo validateSLOMessageHttpBody(SAML2SPConfiguration configuration, Map<String, String> parameters)
			throws SAML2Exception {
		String[] message = SAML2Messages.logoutMessage(parameters, false);
		return checkIssuer(configuration, (SLOInfo) SAML2Messages.readLogoutMessage(message[0], message[1], true));
	}

	private static SLOInfo checkIssuer(SAML2SPConfiguration configuration, SLOInfo info) throws SAML2ValidationFailedException {
		checkIssuer(configuration, info.getIssuer());
		return info;
	}

	private static void checkIssuer(SAML2SPConfiguration configuration, String issuer) throws SAML2ValidationFailedException {
		if (issuer == null || !issuer.equalsIgnoreCase(configuration.getIdPName())) {
			throw new SAML2ValidationFailedException("Message from an unknown IdP: " + issuer);
		}
	}

	/** A page that posts a successful logout response to the IdP. */
	public String createSLOResponseHttpBody(SAML2SPConfiguration configuration, SLORequestInfo request) {
		String destination = configuration.getIdPSingleLogoutURL();
		return SAML2Messages.postForm(destination, "SAMLResponse", SAML2Messages.logoutResponse(destination,
				configuration.getSPName(), request.getId(), SAML2Messages.STATUS_SUCCESS, null, null), request.getRelayState());
	}

	public String createSLOErrorResponseHttpBody(SAML2SPConfiguration configuration, SAML2ErrorResponseDetails details,
			String relayState) {
		String destination = configuration.getIdPSingleLogoutURL();
		return SAML2Messages.postForm(destination, "SAMLResponse", errorResponse(configuration, details), relayState);
	}

	public String createSLOErrorResponseUrl(SAML2SPConfiguration configuration, SAML2ErrorResponseDetails details,
			String relayState) {
		return SAML2Messages.redirectUrl(configuration.getIdPSingleLogoutURL(), "SAMLResponse",
				errorResponse(configuration, details), relayState);
	}

	private static String errorResponse(SAML2SPConfiguration configuration, SAML2ErrorResponseDetails details) {
		return SAML2Messages.logoutResponse(configuration.getIdPSingleLogoutURL(), configuration.getSPName(),
				details.getInResponseTo(), details.getStatusCode(), details.getSecondaryStatusCode(), details.getStatusMessage());
	}
}
