/*
 * Stand-in for the SAML 2 library com.sap.security.saml2 (which cannot be had): the HTTP-POST binding.
 * Only the members the project calls; plain, not a full SAML implementation.
 */
package com.sap.security.saml2.lib.bindings;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2Messages;
import com.sap.security.saml2.lib.common.SAML2Utils;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2Response;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class HTTPPostBinding {

	private HTTPPostBinding() {
	}

	public static String extractSAMLRelayState(HttpServletRequest request) {
		return request.getParameter("RelayState");
	}

	/** The request XML, decoded from the SAMLRequest form field. */
	public static String extractSAMLRequest(HttpServletRequest request) throws SAML2Exception {
		String encoded = request.getParameter("SAMLRequest");
		if (encoded == null || encoded.isEmpty()) {
			throw new SAML2Exception("No SAMLRequest in the request");
		}
		SAML2Utils.checkRequestParameterLength(encoded);
		return SAML2Utils.decodeBase64AsString(encoded);
	}

	/** Answers with a page that posts the response to its assertion consumer URL. */
	public static void sendSAML2Response(HttpServletRequest request, HttpServletResponse response,
			SAML2Response saml2Response, String relayState) throws SAML2Exception, IOException {
		if (saml2Response.getDestination() == null) {
			throw new SAML2Exception("The response has no destination");
		}
		String page = SAML2Messages.postForm(saml2Response.getDestination(), "SAMLResponse", saml2Response.generate(), relayState);
		response.setContentType("text/html;charset=UTF-8");
		response.setHeader("Cache-Control", "no-cache, no-store");
		PrintWriter writer = response.getWriter();
		writer.write(page);
		writer.flush();
	}
}
