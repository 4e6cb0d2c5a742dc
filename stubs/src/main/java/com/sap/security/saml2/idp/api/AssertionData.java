/*
 * Stand-in for the SAML 2 library com.sap.security.saml2 (which cannot be had): what the identity provider asserts about the user.
 * Only the members the project calls; plain, not a full SAML implementation.
 */
package com.sap.security.saml2.idp.api;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * The subject (name ID), the session index of the SP session and the attributes.
 */
public class AssertionData {

	private final String subjectNameId;
	private String sessionIndex;
	private Map<String, Collection<String>> attributes = Collections.emptyMap();

	public AssertionData(String subjectNameId) {
		this.subjectNameId = subjectNameId;
	}

	public String getSubjectNameId() {
		return subjectNameId;
	}

	public String getSessionIndex() {
		return sessionIndex;
	}

	public void setSessionIndex(String sessionIndex) {
		this.sessionIndex = sessionIndex;
	}

	public Map<String, Collection<String>> getAttributes() {
		return attributes;
	}

	public void setAttributes(Map<String, Collection<String>> attributes) {
		this.attributes = attributes;
	}
}
