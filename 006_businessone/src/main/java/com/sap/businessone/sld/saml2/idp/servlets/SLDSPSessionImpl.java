/*
 * Implements the SAML library's SPSession for one service provider and adds a mutable logout
 * status and logout request id. It is serialized as part of SLDIdPSessionImpl.
 */
package com.sap.businessone.sld.saml2.idp.servlets;

import com.sap.security.saml2.idp.session.SPSession;

import java.io.Serializable;

/**
 * The part of an IdP session that belongs to one service provider: the session index sent in the
 * assertion, the subject, and the logout state. Status 6 is active, 8 means a logout request was
 * sent to the SP and 7 that the SP is logged out.
 */
public class SLDSPSessionImpl implements SPSession, Serializable {

	private static final long serialVersionUID = 1L;

	private String spName;
	private String sessionIndex;
	private String subjectNameId;
	private String subjectNameIdFormat;
	private String subjectSPProvidedId;
	private int status;
	private String sloRequestId;

	@Override
	public String getSPName() {
		return spName;
	}

	/**
	 * Reads the same field as getSPName; the two getters can never disagree.
	 */
	public String getSpName() {
		return spName;
	}

	public void setSPName(String spName) {
		this.spName = spName;
	}

	@Override
	public String getSessionIndex() {
		return sessionIndex;
	}

	public void setSessionIndex(String sessionIndex) {
		this.sessionIndex = sessionIndex;
	}

	@Override
	public String getSubjectNameId() {
		return subjectNameId;
	}

	public void setSubjectNameId(String subjectNameId) {
		this.subjectNameId = subjectNameId;
	}

	/**
	 * No setter exists for this field or for subjectSPProvidedId, so both stay null in instances
	 * of this class.
	 */
	@Override
	public String getSubjectNameIdFormat() {
		return subjectNameIdFormat;
	}

	@Override
	public String getSubjectSPProvidedId() {
		return subjectSPProvidedId;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getSLORequestId() {
		return sloRequestId;
	}

	public void setSLORequestId(String sloRequestId) {
		this.sloRequestId = sloRequestId;
	}

	@Override
	public String toString() {
		// Leaves out the name id format, the SP-provided id and sloRequestId.
		return "SLDSPSessionImpl [spName=" + spName + ", sessionIndex=" + sessionIndex + ", subjectNameId=" + subjectNameId
				+ ", status=" + status + "]";
	}
}
