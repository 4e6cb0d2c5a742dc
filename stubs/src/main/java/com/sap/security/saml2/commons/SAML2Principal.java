/*
 * Stand-in for the SAML 2 library com.sap.security.saml2 (which cannot be had): the user a service provider received an assertion for.
 * Only the members the project calls; plain, not a full SAML implementation.
 */
package com.sap.security.saml2.commons;

import java.util.List;
import java.util.Set;

/**
 * The subject's name ID, the assertion's attributes and the IdP's session indexes for this SP.
 */
public class SAML2Principal {

	private final String nameId;
	private final Set<Attribute> attributes;
	private final List<String> sessionIndexes;

	public SAML2Principal(String nameId, Set<Attribute> attributes, List<String> sessionIndexes) {
		this.nameId = nameId;
		this.attributes = attributes;
		this.sessionIndexes = sessionIndexes;
	}

	public String getNameId() {
		return nameId;
	}

	public Set<Attribute> getAttributes() {
		return attributes;
	}

	public List<String> getSessionIndexes() {
		return sessionIndexes;
	}
}
