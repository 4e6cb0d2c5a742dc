/*
 * Stand-in for the SAML 2 library com.sap.security.saml2 (which cannot be had): an authentication request (AuthnRequest).
 * Only the members the project calls; plain, not a full SAML implementation.
 */
package com.sap.security.saml2.lib.interfaces.protocols;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2Messages;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;

import org.w3c.dom.Element;

/**
 * Holds the request XML; parse() reads its ID, issuer, destination and assertion consumer URL.
 */
public class SAML2AuthRequest {

	private final String xml;
	private boolean parsed;
	private String id;
	private SAML2NameID issuer;
	private String destination;
	private String assertionConsumerServiceURL;

	public SAML2AuthRequest(String xml) {
		this.xml = xml;
	}

	public void parse() throws SAML2Exception {
		if (parsed) {
			return;
		}
		Element root = SAML2Messages.parse(xml);
		if (!"AuthnRequest".equals(root.getLocalName()) || !SAML2Messages.NS_PROTOCOL.equals(root.getNamespaceURI())) {
			throw new SAML2Exception("Not an authentication request: " + root.getLocalName());
		}
		id = SAML2Messages.attr(root, "ID");
		destination = SAML2Messages.attr(root, "Destination");
		if (assertionConsumerServiceURL == null) {
			assertionConsumerServiceURL = SAML2Messages.attr(root, "AssertionConsumerServiceURL");
		}
		issuer = new SAML2NameID(SAML2Messages.childText(root, "Issuer"));
		parsed = true;
	}

	public String getID() {
		return id;
	}

	public SAML2NameID getIssuer() {
		return issuer;
	}

	public String getDestination() {
		return destination;
	}

	public String getAssertionConsumerServiceURL() {
		return assertionConsumerServiceURL;
	}

	public void setAssertionConsumerServiceURL(String assertionConsumerServiceURL) {
		this.assertionConsumerServiceURL = assertionConsumerServiceURL;
	}
}
