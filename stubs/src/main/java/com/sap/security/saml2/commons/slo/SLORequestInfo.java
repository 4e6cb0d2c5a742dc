/*
 * Stand-in for the SAML 2 library com.sap.security.saml2 (which cannot be had): a validated logout request.
 * Only the members the project calls; plain, not a full SAML implementation.
 */
package com.sap.security.saml2.commons.slo;

import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2LogoutRequest;

import java.util.Collections;
import java.util.List;

public class SLORequestInfo extends SLOInfo {

	private final SAML2NameID nameId;
	private final List<String> sessionIndexes;
	private final SAML2LogoutRequest logoutRequest;

	public SLORequestInfo(String id, String issuer, SAML2NameID nameId, List<String> sessionIndexes,
			SAML2LogoutRequest logoutRequest) {
		super(id, issuer);
		this.nameId = nameId;
		this.sessionIndexes = sessionIndexes;
		this.logoutRequest = logoutRequest;
	}

	/** Empty, never null. */
	public List<String> getSessionIndexes() {
		return sessionIndexes == null ? Collections.<String>emptyList() : sessionIndexes;
	}

	@Override
	public String toString() {
		return "SLORequestInfo [id=" + getId() + ", issuer=" + getIssuer() + ", nameId="
				+ (nameId == null ? null : nameId.getName()) + ", sessionIndexes=" + sessionIndexes + ", logoutRequest="
				+ logoutRequest + "]";
	}
}
