/*
 * Stand-in for the SAML 2 library com.sap.security.saml2 (which cannot be had): the HTTP-Redirect binding (DEFLATE encoding).
 * Only the members the project calls; plain, not a full SAML implementation.
 */
package com.sap.security.saml2.lib.bindings;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2Messages;
import com.sap.security.saml2.lib.common.SAML2Utils;
import com.sap.security.saml2.lib.interfaces.bindings.RedirectPayloadDeflate;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2AuthRequest;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2LogoutRequest;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;

public final class HTTPRedirectBindingDeflate {

	private HTTPRedirectBindingDeflate() {
	}

	public static RedirectPayloadDeflate extractRedirectPayload(HttpServletRequest request) throws SAML2Exception {
		String message = request.getParameter("SAMLRequest");
		if (message == null) {
			message = request.getParameter("SAMLResponse");
		}
		return payload(message, request.getParameter("RelayState"));
	}

	/** Takes the parameters from a URL or a query string. */
	public static RedirectPayloadDeflate extractRedirectPayload(String urlOrQueryString) throws SAML2Exception {
		Map<String, String> parameters = SAML2Messages.queryParameters(urlOrQueryString);
		String message = parameters.get("SAMLRequest");
		if (message == null) {
			message = parameters.get("SAMLResponse");
		}
		return payload(message, parameters.get("RelayState"));
	}

	private static RedirectPayloadDeflate payload(String message, String relayState) throws SAML2Exception {
		if (message == null || message.isEmpty()) {
			throw new SAML2Exception("No SAML message in the request");
		}
		SAML2Utils.checkRequestParameterLength(message);
		String xml = SAML2Messages.decodeAndInflate(message);
		Element root = SAML2Messages.parse(xml);
		Object samlPayload = xml;
		if ("AuthnRequest".equals(root.getLocalName())) {
			samlPayload = new SAML2AuthRequest(xml);
		} else if ("LogoutRequest".equals(root.getLocalName())) {
			samlPayload = new SAML2LogoutRequest(xml);
		}
		return new RedirectPayloadDeflate(samlPayload, relayState);
	}
}
