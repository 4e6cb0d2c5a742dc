/*
 * Accepts Kerberos security-context tokens on the server side through the Java GSS-API, running
 * the GSS work as the JAAS subject obtained by logging in the service principal. acceptRequest
 * discards any previous context, logs in again and handles the first client token. acceptResponse
 * feeds later tokens into the same login, so it must follow an acceptRequest. Both store the token
 * in currentToken and run this object under Subject.doAs, where run() creates the context when
 * needed and returns the Base64 reply token.
 */
package com.sap.businessone.sso.api;

import com.sap.businessone.odata4j.repack.org.apache.commons.codec.binary.Base64;
import com.sap.businessone.sso.exception.SSOException;

import java.security.PrivilegedAction;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GSSServer implements PrivilegedAction<String> {

	BeanCallbackHandler beanCallbackHandler = null;
	LoginContext serverLC = null;
	GSSContext serverGSSContext = null;
	String servicePrincipal = null;
	String spnPass = null;
	String currentToken = null;
	final static String confName = "GSSServer";
	private static final Logger log = LoggerFactory.getLogger(GSSServer.class);

	public GSSServer(String spn, String password) {
		servicePrincipal = spn;
		spnPass = password;
	}

	public GSSServer() {

	}
	
	private boolean init() throws SSOException
	{
		return authenticateDomainUser(servicePrincipal, spnPass);
	}

	public boolean authenticateDomainUser(String userName, String userPassword) throws SSOException {
		try {
			beanCallbackHandler = new BeanCallbackHandler(userName, userPassword);
			// The login uses the JAAS configuration entry named GSSServer, with the callback
			// handler supplying the given name and password.
			serverLC = new LoginContext(confName, beanCallbackHandler);
			serverLC.login();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new SSOException("LoginContext creation failed");
		}
	}
	
	private boolean initSSO() throws SSOException {
		try {
			GSSManager manager = GSSManager.getInstance();
			// This is the Kerberos v5 mechanism OID, and the credential built from it can only
			// accept contexts, not initiate them.
			Oid kerberos = new Oid("1.2.840.113554.1.2.2");
			GSSName serverGSSName = manager.createName(servicePrincipal, null);
			GSSCredential serverGSSCreds = manager.createCredential(serverGSSName, GSSCredential.INDEFINITE_LIFETIME,
					kerberos, GSSCredential.ACCEPT_ONLY);
			serverGSSContext = manager.createContext(serverGSSCreds);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new SSOException("GSS Server object init failed");
		}
	}

	public boolean isConnected() {
		if (null != serverGSSContext)
			return serverGSSContext.isEstablished();
		return false;
	}

	private String processToken(String token) throws SSOException {
		byte[] byteToken = Base64.decodeBase64(token);
		byte[] resp = null;
		String sTokenRet = "";
		try {
			resp = serverGSSContext.acceptSecContext(byteToken, 0, byteToken.length);
			if (resp != null && resp.length > 0)
				sTokenRet = Base64.encodeBase64String(resp);
			if (serverGSSContext.isEstablished()) {
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new SSOException("GSS Server accept token failed" + e.getMessage());
		}
		return sTokenRet;
	}

	public String acceptRequest(String token) throws SSOException {
		try {
			if (serverGSSContext != null)
			{
				serverGSSContext.dispose();
				serverGSSContext = null;
			}
		}
		catch (Exception e)
		{
			throw new SSOException();
		}
		
		init();
		currentToken = token;
		return Subject.doAs(serverLC.getSubject(), this);
	}

	public String acceptResponse(String token) {
		currentToken = token;
		return Subject.doAs(serverLC.getSubject(), this);
	}

	public String run() {
		try {
			if (null == serverGSSContext)
				initSSO();
			return processToken(currentToken);
		} catch (SSOException e) {
			log.error("GSS Server process token error " + e.getErrorMessage());
			return null;
		}
	}

	public String getClientUser()
	{
		try
		{
			String fullName = serverGSSContext.getSrcName().toString();
			if (!fullName.contains("@"))
			{
				return fullName;
			}
			// Drops the realm part, so user@REALM becomes user; on any exception the method
			// returns an empty string.
			return fullName.substring(0, fullName.indexOf('@'));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return "";
	}
}
