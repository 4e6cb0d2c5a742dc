/*
 * Pairs a session token with its user's numeric id and name for the client. It is a plain holder,
 * so nothing here checks that the three values belong together.
 */
package com.sap.businessone.sld.uiadapter;

import com.sap.businessone.odata4j.annotation.DataServiceColumn;

/**
 * A valid session token and the user it was issued to.
 */
public class TokenInformationParam {

	@DataServiceColumn(name = "Token")
	private String token;

	@DataServiceColumn(name = "UserID")
	private Integer userID;

	@DataServiceColumn(name = "Username")
	private String username;

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public Integer getUserID() {
		return userID;
	}

	public void setUserID(Integer userID) {
		this.userID = userID;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}
