/*
 * Immutable holder of a single session ID string, set at construction and never changed or checked
 * for null.
 */
package com.sap.businessone.license;

/**
 * A session opened at the licence server for a logged-in user, identified by the session ID the
 * server returned.
 */
public class LicenseServerSession {
	private final String sessionId;

	public LicenseServerSession(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getSessionId() {
		return sessionId;
	}
}
