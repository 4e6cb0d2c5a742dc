/*
 * Holds the state one IdP session needs across requests. SP sessions sit in an insertion-ordered
 * map whose keys are SP names lower-cased with the English locale, so lookup and replacement
 * always agree on the key. Only status, the SP-session accessors and the three SLO initiator
 * fields can be read back. sessionId, subjectId, clientIP and creationDate have only setters and
 * appear only in toString. The map and its values are serialized along with the session, so stored
 * SP sessions must be serializable too.
 */
package com.sap.businessone.sld.saml2.idp.servlets;

import com.sap.security.saml2.idp.session.SPSession;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A user's single sign-on session at the IdP: who signed on, from where, and one SP session per
 * service provider that received an assertion, in the order they were added. While a single
 * logout runs, it also keeps the request that started it (id, issuer, relay state). Status 1 is
 * active, 3 a logout in progress. It is stored serialized (IdpSessionEntity) or in the HTTP
 * session.
 */
public class SLDIdPSessionImpl implements Serializable {

	private static final long serialVersionUID = 1L;

	private String sessionId;
	private String subjectId;
	private String clientIP;
	private Date creationDate;
	private int status;
	private String sloInitiatorRequestId;
	private String sloInitiatorRequestIssuer;
	private String sloInitiatorRelayState;
	/** keyed by lower-case SP name, as trusted SPs are */
	private Map<String, SPSession> spSessions = new LinkedHashMap<String, SPSession>();

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public void setSubjectId(String subjectId) {
		this.subjectId = subjectId;
	}

	public void setClientIP(String clientIP) {
		this.clientIP = clientIP;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public SPSession getSPSession(String spName) {
		// A null name yields null rather than throwing. The fixed English locale keeps the key the
		// same whatever the server's default locale is.
		return spName == null ? null : spSessions.get(spName.toLowerCase(Locale.ENGLISH));
	}

	/**
	 * Adding a session for an SP that has one replaces it.
	 */
	public void setSPSession(SPSession spSession) {
		// The SP name must not be null, or toLowerCase throws. Replacing a session keeps the key's
		// first position, since LinkedHashMap keeps insertion order when a key is put again.
		spSessions.put(spSession.getSPName().toLowerCase(Locale.ENGLISH), spSession);
	}

	public Collection<SPSession> getSPSessions() {
		// Returns the map's live values view, so sessions added later show up in it, and removing
		// through it removes them from this session.
		return spSessions.values();
	}

	/**
	 * The first SP session, in the order added, whose status is the given one; null if none.
	 */
	public SPSession getFirstSPSession(int spSessionStatus) {
		// Only SLDSPSessionImpl carries a status, so SP sessions of other types are skipped. With
		// sessions A at 8, B at 6 and C at 6, asking for 6 returns B.
		for (SPSession spSession : spSessions.values()) {
			if (spSession instanceof SLDSPSessionImpl && ((SLDSPSessionImpl) spSession).getStatus() == spSessionStatus) {
				return spSession;
			}
		}
		return null;
	}

	public String geSLOInitiatorRequestId() {
		return sloInitiatorRequestId;
	}

	public void setSLOInitiatorRequestId(String sloInitiatorRequestId) {
		this.sloInitiatorRequestId = sloInitiatorRequestId;
	}

	public String getSLOInitiatorRequestIssuer() {
		return sloInitiatorRequestIssuer;
	}

	public void setSLOInitiatorRequestIssuer(String sloInitiatorRequestIssuer) {
		this.sloInitiatorRequestIssuer = sloInitiatorRequestIssuer;
	}

	public String getSLOInitiatorRelayState() {
		return sloInitiatorRelayState;
	}

	public void setSLOInitiatorRelayState(String sloInitiatorRelayState) {
		this.sloInitiatorRelayState = sloInitiatorRelayState;
	}

	@Override
	public String toString() {
		// Leaves out the three SLO initiator fields.
		return "SLDIdPSessionImpl [sessionId=" + sessionId + ", subjectId=" + subjectId + ", clientIP=" + clientIP
				+ ", creationDate=" + creationDate + ", status=" + status + ", spSessions=" + spSessions.values() + "]";
	}
}
