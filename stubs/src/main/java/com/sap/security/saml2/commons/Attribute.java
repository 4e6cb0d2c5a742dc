/*
 * Stand-in for the SAML 2 library com.sap.security.saml2 (which cannot be had): an attribute of an assertion.
 * Only the members the project calls; plain, not a full SAML implementation.
 */
package com.sap.security.saml2.commons;

import java.util.List;

public class Attribute {

	private final String name;
	private final List<String> values;

	public Attribute(String name, List<String> values) {
		this.name = name;
		this.values = values;
	}

	public String getName() {
		return name;
	}

	public List<String> getValues() {
		return values;
	}
}
