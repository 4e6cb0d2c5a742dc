/*
 * Stand-in for the SAML 2 library com.sap.security.saml2 (which cannot be had): the PAOS binding (enhanced client, SOAP).
 * Only the members the project calls; plain, not a full SAML implementation.
 */
package com.sap.security.saml2.lib.bindings;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2Messages;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2AuthRequest;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;

public final class PAOSHTTPBinding {

	private PAOSHTTPBinding() {
	}

	/** The parsed AuthnRequest from the body of the SOAP envelope the client posted. */
	public static SAML2AuthRequest extractSAML2AuthnRequest(HttpServletRequest request) throws SAML2Exception {
		Element envelope;
		try {
			envelope = SAML2Messages.parse(request.getInputStream());
		} catch (IOException e) {
			throw new SAML2Exception("Could not read the SOAP request", e);
		}
		Element body = SAML2Messages.firstChild(envelope, "Body");
		List<Element> requests = body == null ? null : SAML2Messages.descendants(body, "AuthnRequest");
		if (requests == null || requests.isEmpty()) {
			throw new SAML2Exception("No AuthnRequest in the SOAP body");
		}
		SAML2AuthRequest authRequest = new SAML2AuthRequest(SAML2Messages.toXml(requests.get(0)));
		authRequest.parse();
		return authRequest;
	}
}
