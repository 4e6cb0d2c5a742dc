/*
 * Stand-in for the SAML 2 library com.sap.security.saml2 (which cannot be had): a SAML name identifier (subject or issuer).
 * Only the members the project calls; plain, not a full SAML implementation.
 */
package com.sap.security.saml2.lib.interfaces.assertions;

public class SAML2NameID {

	private final String name;
	private String format;
	private String spProvidedID;

	public SAML2NameID(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getSPProvidedID() {
		return spProvidedID;
	}

	public void setSPProvidedID(String spProvidedID) {
		this.spProvidedID = spProvidedID;
	}
}
