/*
 * Persists an SSO request in SAML2SSOREQUEST so it can be restored after login, looked up by its
 * string id. The binding is stored as text and read through isHTTPPost and isHTTPRedirect instead
 * of being exposed as a constant.
 */
package com.sap.businessone.sld.saml2.idp.model;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

/**
 * An SSO request kept while the user is sent to the login page: its binding ("HttpPost" or
 * "HttpRedirect"), the request (the Base64 SAMLRequest for POST, the complete request URL for
 * redirect) and the relay state. The login page hands its id back as saml2TokenRef.
 */
@Entity
@Table(name = "SAML2SSOREQUEST")
public class SAML2SSORequestEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * These are compared with equals, which is case-sensitive; any other profile value, or null,
	 * makes both isHTTPPost and isHTTPRedirect false.
	 */
	private static final String PROFILE_HTTP_POST = "HttpPost";
	private static final String PROFILE_HTTP_REDIRECT = "HttpRedirect";

	@Id
	private String id;

	private String profile;

	@Lob
	private String requestBody;

	private String replayState;

	/**
	 * Set-only here; it stays 0 until setCreationTime is called.
	 */
	private long creationTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getProfile() {
		return profile;
	}

	public void setProfile(String profile) {
		this.profile = profile;
	}

	public String getRequestBody() {
		return requestBody;
	}

	public void setRequestBody(String requestBody) {
		this.requestBody = requestBody;
	}

	public String getReplayState() {
		return replayState;
	}

	public void setReplayState(String replayState) {
		this.replayState = replayState;
	}

	public void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
	}

	public boolean isHTTPPost() {
		return PROFILE_HTTP_POST.equals(profile);
	}

	public boolean isHTTPRedirect() {
		return PROFILE_HTTP_REDIRECT.equals(profile);
	}
}
