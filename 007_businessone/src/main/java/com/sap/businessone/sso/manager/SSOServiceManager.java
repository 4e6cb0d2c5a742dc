/*
 * Defines the server side of a single sign-on handshake plus a few account checks. A caller passes
 * the client's first token to acceptAuthenticateRequest and sends the returned TOKEN back to the
 * client. While CONTINUE_PROCESSING is true, it passes each next client token to
 * acceptClientResponse; when it turns false, ACCOUNT names the authenticated user. logon checks a
 * password directly, userInDomain checks that an account exists, and the remaining getters report
 * the service principal, the domain and whether the handshake has completed. Both implementations
 * shown keep the handshake state in the current HTTP session, so every step of one handshake must
 * arrive in the same session.
 */
package com.sap.businessone.sso.manager;

import com.sap.businessone.sso.exception.SSOException;

import java.util.Map;

@SuppressWarnings("unused")
public interface SSOServiceManager {

	/**
	 * Accept the client request.
	 * 
	 * @param authenticateRequest
	 *            The base64 encoded string sent from the SSO client.
	 * @return Throws SSOException if an error occurs.<br />
	 *         returns a Map<String, Object> contains the following information:<br />
	 * 
	 *         ACCOUNT - String value. The user account logon to the OS .<br />
	 *         TOKEN - String value. The base64 encoded string sent back to the client.<br />
	 *         CONTINUE_PROCESSING - Boolean value. If <code>true</code>,
	 *         continue processing the SSO request and call acceptClientResponse
	 *         method. If <code>false</code>, the authentication is complete.
	 * @throws SSOException
	 */
	public Map<String, Object> acceptAuthenticateRequest(
			String authenticateRequest) throws SSOException;

	/**
	 * Accept the client response.
	 * 
	 * @param clientResponse
	 *            The base64 encoded string sent from the SSO client.
	 * @return Returns a Map<String, Object> object with the same ACCOUNT, TOKEN
	 *         and CONTINUE_PROCESSING entries as acceptAuthenticateRequest.
	 *         Throws SSOException if an error occurs.
	 * @throws SSOException
	 */

	public Map<String, Object> acceptClientResponse(String clientResponse)
			throws SSOException;

	/**
	 * Validates the user credentials.
	 * 
	 * @param account
	 *            A string that represents the account.
	 * @param passWord
	 *            Password attached to the account.
	 * @return Returns true if the user credentials are valid, otherwise false.
	 * @throws SSOException
	 */
	public boolean logon(String account, String passWord) throws SSOException;

	/**
	 * Checks whether the user is in the domain.
	 * 
	 * @param account
	 *            The account to look up.
	 * @return Returns true if the account is valid, otherwise false.
	 * @throws SSOException
	 */
	public boolean userInDomain(String account) throws SSOException;

	/**
	 * Get the user name under SSO.
	 * 
	 * @return Returns a string that represents the user name.
	 * @throws SSOException
	 */
	public String getServerUserName() throws SSOException;

	/**
	 * Get the name of the service principal.
	 * 
	 * @return Returns a string that represents the name of the service
	 *         principal.
	 */
	public String getServicePrincipalName();

	/**
	 * Get the name of the domain.
	 * 
	 * @return Returns a string that represents the name of the domain.
	 */
	public String getDomainName();

	/**
	 * Get the SSO logon status of the current session.
	 * 
	 * @return Returns true if the current session is logged on through single
	 *         sign-on, otherwise false.
	 * @throws SSOException
	 */
	public boolean getLogonStatusInSSO() throws SSOException;

}
