package com.sap.businessone.sso.context;

import java.io.Serializable;

/**
 * Result of one server step of the token exchange: the reply token for the client, which may be
 * empty, and the authenticated account once the exchange finishes.
 */
public class AuthenticateInfo implements Serializable{

	private static final long serialVersionUID = -8444686469224419244L;
	private String token;
	/**
	 * Starts true. A server step sets it to false only when authentication has completed, and only
	 * then is account set.
	 */
	private boolean continueProcessing = true;
	private String  account ;
	
	/**
	 * Get current token
	 * @return token
	 */
	public String getToken() {
		return token;
	}
	/**
	 * Set token
	 * @param token
	 */
	public void setToken(String token) {
		this.token = token;
	}
	/**
	 * Get the processing result, if it is true should continue handle, 
	 * if it is false means authenticated or fail
	 * @return
	 */
	public boolean isContinueProcessing() {
		return continueProcessing;
	}
	/**
	 * Set the continue routine as true is continue, 
	 * the client should then send the next token.
	 * @param continueProcessing
	 */
	public void setContinueProcessing(boolean continueProcessing) {
		this.continueProcessing = continueProcessing;
	}
	/**
	 * Get user account
	 * @return user account
	 */
	public String getAccount() {
		return account;
	}
	/**
	 * set user account
	 * @param account user account
	 */
	public void setAccount(String account) {
		this.account = account;
	}

}
