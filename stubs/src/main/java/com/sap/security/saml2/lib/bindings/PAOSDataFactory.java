/*
 * Stand-in for the SAML 2 library com.sap.security.saml2 (which cannot be had): factory of the PAOS (ECP) SOAP headers.
 * Only the members the project calls; plain, not a full SAML implementation.
 */
package com.sap.security.saml2.lib.bindings;

import com.sap.security.saml2.lib.interfaces.bindings.SOAPHeaderECPResponse;
import com.sap.security.saml2.lib.interfaces.bindings.SOAPHeaderRelayState;

public final class PAOSDataFactory {

	private static final PAOSDataFactory INSTANCE = new PAOSDataFactory();

	private PAOSDataFactory() {
	}

	public static PAOSDataFactory getInstance() {
		return INSTANCE;
	}

	public SOAPHeaderECPResponse createECPResponse(String assertionConsumerServiceURL) {
		return new SOAPHeaderECPResponse(assertionConsumerServiceURL);
	}

	public SOAPHeaderRelayState createRelayState(String relayState) {
		return new SOAPHeaderRelayState(relayState);
	}
}
