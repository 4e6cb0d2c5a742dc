/*
 * Stand-in for the SAML 2 library com.sap.security.saml2 (which cannot be had): the identity provider side: single sign-on responses and single logout.
 * Only the members the project calls; plain, not a full SAML implementation.
 */
package com.sap.security.saml2.idp.api;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.SAML2IdPConfiguration;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalIdP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedSP;
import com.sap.security.saml2.commons.slo.SLOInfo;
import com.sap.security.saml2.commons.slo.SLORequestInfo;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2Messages;
import com.sap.security.saml2.lib.common.SAML2Utils;
import com.sap.security.saml2.lib.common.exceptions.SAML2ValidationFailedException;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2AuthRequest;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2Response;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Messages are issued in the local IdP's name and sent to the endpoints of the trusted SP they are
 * for; logout messages are accepted only from trusted SPs. The SSO response is signed with the
 * local IdP's key.
 */
public final class SAML2IdPAPI {

	/** How long an assertion may be used, in milliseconds. */
	private static final long ASSERTION_LIFETIME = 5 * 60 * 1000L;
	private static final String NAMEID_UNSPECIFIED = "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified";
	private static final String BEARER = "urn:oasis:names:tc:SAML:2.0:cm:bearer";
	private static final String PASSWORD_PROTECTED_TRANSPORT = "urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport";

	private static final SAML2IdPAPI INSTANCE = new SAML2IdPAPI();

	private SAML2IdPAPI() {
	}

	public static SAML2IdPAPI getInstance() {
		return INSTANCE;
	}

	public SAML2Response createSSOResponse(SAML2IdPConfiguration configuration, String spName, AssertionData data,
			SAML2AuthRequest authRequest) throws SAML2Exception, SAML2ConfigurationException {
		SAML2LocalIdP idp = configuration.getLocalIdP();
		SAML2TrustedSP sp = trustedSP(configuration, spName);
		String acs = authRequest.getAssertionConsumerServiceURL() != null ? authRequest.getAssertionConsumerServiceURL()
				: sp.getAssertionConsumerServiceLocation();
		long now = System.currentTimeMillis();
		String notOnOrAfter = SAML2Messages.instant(now + ASSERTION_LIFETIME);

		Element response = SAML2Messages.protocolMessage("Response", SAML2Utils.generateUUID(), acs, idp.getName());
		SAML2Messages.attribute(response, "InResponseTo", authRequest.getID());
		SAML2Messages.status(response, SAML2Messages.STATUS_SUCCESS, null, null);

		Element assertion = SAML2Messages.child(response, SAML2Messages.NS_ASSERTION, "saml:Assertion", null);
		assertion.setAttribute("ID", SAML2Utils.generateUUID());
		assertion.setAttribute("Version", "2.0");
		assertion.setAttribute("IssueInstant", SAML2Messages.instant(now));
		SAML2Messages.child(assertion, SAML2Messages.NS_ASSERTION, "saml:Issuer", idp.getName());
		Element subject = SAML2Messages.child(assertion, SAML2Messages.NS_ASSERTION, "saml:Subject", null);
		SAML2Messages.child(subject, SAML2Messages.NS_ASSERTION, "saml:NameID", data.getSubjectNameId())
				.setAttribute("Format", NAMEID_UNSPECIFIED);
		Element confirmation = SAML2Messages.child(subject, SAML2Messages.NS_ASSERTION, "saml:SubjectConfirmation", null);
		confirmation.setAttribute("Method", BEARER);
		Element confirmationData = SAML2Messages.child(confirmation, SAML2Messages.NS_ASSERTION, "saml:SubjectConfirmationData", null);
		SAML2Messages.attribute(confirmationData, "InResponseTo", authRequest.getID());
		confirmationData.setAttribute("NotOnOrAfter", notOnOrAfter);
		confirmationData.setAttribute("Recipient", acs);
		Element conditions = SAML2Messages.child(assertion, SAML2Messages.NS_ASSERTION, "saml:Conditions", null);
		conditions.setAttribute("NotBefore", SAML2Messages.instant(now - 60 * 1000L));
		conditions.setAttribute("NotOnOrAfter", notOnOrAfter);
		Element restriction = SAML2Messages.child(conditions, SAML2Messages.NS_ASSERTION, "saml:AudienceRestriction", null);
		SAML2Messages.child(restriction, SAML2Messages.NS_ASSERTION, "saml:Audience", sp.getName());
		Element authnStatement = SAML2Messages.child(assertion, SAML2Messages.NS_ASSERTION, "saml:AuthnStatement", null);
		authnStatement.setAttribute("AuthnInstant", SAML2Messages.instant(now));
		SAML2Messages.attribute(authnStatement, "SessionIndex", data.getSessionIndex());
		Element context = SAML2Messages.child(authnStatement, SAML2Messages.NS_ASSERTION, "saml:AuthnContext", null);
		SAML2Messages.child(context, SAML2Messages.NS_ASSERTION, "saml:AuthnContextClassRef", PASSWORD_PROTECTED_TRANSPORT);
		if (data.getAttributes() != null && !data.getAttributes().isEmpty()) {
			Element statement = SAML2Messages.child(assertion, SAML2Messages.NS_ASSERTION, "saml:AttributeStatement", null);
			for (Map.Entry<String, Collection<String>> attribute : data.getAttributes().entrySet()) {
				Element element = SAML2Messages.child(statement, SAML2Messages.NS_ASSERTION, "saml:Attribute", null);
				element.setAttribute("Name", attribute.getKey());
				for (String value : attribute.getValue()) {
					SAML2Messages.child(element, SAML2Messages.NS_ASSERTION, "saml:AttributeValue", value);
				}
			}
		}
		if (idp.getSigningKey() == null) {
			throw new SAML2ConfigurationException("The local IdP has no signing key");
		}
		SAML2Messages.sign(response, idp.getSigningKey(), idp.isToIncludeCertInSignatures() ? idp.getSigningCertificate() : null);
		return new SAML2Response(SAML2Messages.toXml(response), acs);
	}

	/** A logout request or response posted by a trusted SP. */
	public SLOInfo validateSLOMessageHttpBody(SAML2IdPConfiguration configuration, Map<String, String> parameters)
			throws SAML2Exception {
		String[] message = SAML2Messages.logoutMessage(parameters, false);
		return checkIssuer(configuration, SAML2Messages.readLogoutMessage(message[0], message[1], false));
	}

	/** A logout request or response sent by a trusted SP over the redirect binding (the whole URL). */
	public SLOInfo validateSLOMessageUrl(SAML2IdPConfiguration configuration, String url) throws SAML2Exception {
		String[] message = SAML2Messages.logoutMessage(SAML2Messages.queryParameters(url), true);
		return checkIssuer(configuration, SAML2Messages.readLogoutMessage(message[0], message[1], false));
	}

	private static SLOInfo checkIssuer(SAML2IdPConfiguration configuration, SLOInfo info) throws SAML2ValidationFailedException {
		if (configuration.getTrustedSP(info.getIssuer()) == null) {
			throw new SAML2ValidationFailedException("Logout message from an SP that is not trusted: " + info.getIssuer());
		}
		return info;
	}

	public String createSLORequestHttpBody(SAML2IdPConfiguration configuration, String spName, String relayState,
			SAML2NameID nameId, List<String> sessionIndexes, String requestId) throws SAML2Exception, SAML2ConfigurationException {
		String destination = singleLogoutLocation(configuration, spName);
		return SAML2Messages.postForm(destination, "SAMLRequest", SAML2Messages.logoutRequest(requestId, destination,
				configuration.getLocalIdP().getName(), nameId, sessionIndexes), relayState);
	}

	public String createSLORequestUrl(SAML2IdPConfiguration configuration, String spName, String relayState,
			SAML2NameID nameId, List<String> sessionIndexes, String requestId) throws SAML2Exception, SAML2ConfigurationException {
		String destination = singleLogoutLocation(configuration, spName);
		return SAML2Messages.redirectUrl(destination, "SAMLRequest", SAML2Messages.logoutRequest(requestId, destination,
				configuration.getLocalIdP().getName(), nameId, sessionIndexes), relayState);
	}

	/** A successful logout response to the SP that sent the request. */
	public String createSLOResponseHttpBody(SAML2IdPConfiguration configuration, SLORequestInfo request)
			throws SAML2Exception, SAML2ConfigurationException {
		String destination = singleLogoutLocation(configuration, request.getIssuer());
		return SAML2Messages.postForm(destination, "SAMLResponse", SAML2Messages.logoutResponse(destination,
				configuration.getLocalIdP().getName(), request.getId(), SAML2Messages.STATUS_SUCCESS, null, null),
				request.getRelayState());
	}

	public String createSLOResponseUrl(SAML2IdPConfiguration configuration, SLORequestInfo request)
			throws SAML2Exception, SAML2ConfigurationException {
		String destination = singleLogoutLocation(configuration, request.getIssuer());
		return SAML2Messages.redirectUrl(destination, "SAMLResponse", SAML2Messages.logoutResponse(destination,
				configuration.getLocalIdP().getName(), request.getId(), SAML2Messages.STATUS_SUCCESS, null, null),
				request.getRelayState());
	}

	private static SAML2TrustedSP trustedSP(SAML2IdPConfiguration configuration, String spName) throws SAML2ConfigurationException {
		SAML2TrustedSP sp = spName == null ? null : configuration.getTrustedSP(spName);
		if (sp == null) {
			throw new SAML2ConfigurationException("Not a trusted SP: " + spName);
		}
		return sp;
	}

	private static String singleLogoutLocation(SAML2IdPConfiguration configuration, String spName) throws SAML2ConfigurationException {
		String location = trustedSP(configuration, spName).getSingleLogoutServiceLocation();
		if (location == null) {
			throw new SAML2ConfigurationException("The SP has no single logout URL: " + spName);
		}
		return location;
	}
}
