/*
 * Performs the server side of a Kerberos GSS-API handshake. acceptRequest disposes of any earlier
 * context, logs in through the JAAS configuration "GSSServer" with the stored principal and
 * password, and then runs this object as a PrivilegedAction under the logged-in Subject. run
 * creates an accept-only context the first time and passes the Base64 token to acceptSecContext,
 * returning the reply as Base64. acceptResponse feeds later tokens into the same context and needs
 * acceptRequest to have set serverLC first. The mutable fields hold a single handshake per
 * instance.
 */
package com.sap.businessone.sso.api;

import com.sap.businessone.odata4j.repack.org.apache.commons.codec.binary.Base64;
import com.sap.businessone.sso.exception.SSOException;

import java.io.Serializable;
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

public class GSSServer implements PrivilegedAction<String>,Serializable
{
	private static final long serialVersionUID = 1L;
	BeanCallbackHandler beanCallbackHandler = null;
	LoginContext serverLC = null;
	GSSContext serverGSSContext = null;
	String servicePrincipal = null;
	String spnPass = null;
	/**
	 * The token is kept in a field because PrivilegedAction.run takes no arguments.
	 */
	String currentToken = null;
	final static String confName = "GSSServer";
	private static final Logger log = LoggerFactory.getLogger(GSSServer.class);
	
	public GSSServer(String spn, String password)
	{
		servicePrincipal = spn;
		spnPass = password;
	}
	
	public GSSServer()
	{
		
	}

	private boolean init() throws SSOException
	{
		return authenticateDomainUser(servicePrincipal, spnPass);
	}
	
	/**
	 * Returns true or throws; it never returns false. Any login error is reported as SSOException.
	 */
	public boolean authenticateDomainUser(String userName, String userPassword)
			 throws SSOException 
	{
		try
		{
			this.beanCallbackHandler = new BeanCallbackHandler(userName, userPassword);
			this.serverLC = new LoginContext(confName, this.beanCallbackHandler);
			serverLC.login();
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new SSOException("LoginContext creation failed");
		}
	}
	
	private boolean initSSO() throws SSOException
	{
		try
		{
			GSSManager manager = GSSManager.getInstance();
			// Kerberos v5 mechanism OID.
			Oid kerberos = new Oid("1.2.840.113554.1.2.2");
			// A null name type lets the GSSManager apply its default name type.
			GSSName serverGSSName = manager.createName(
					servicePrincipal,
					null
					);
			GSSCredential serverGSSCreds = manager.createCredential(
					serverGSSName,
					GSSCredential.INDEFINITE_LIFETIME,
					kerberos,
					GSSCredential.ACCEPT_ONLY
					);
			serverGSSContext = manager.createContext(serverGSSCreds);
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new SSOException("GSS Server object init failed");
		}
	}
	
	public boolean isConnected()
	{
		if (null != serverGSSContext)
		{
			return serverGSSContext.isEstablished();
		}
		else
		{
			return false;
		}
	}
	
	
	private String processToken(String token) throws SSOException
	{
		byte[] byteToken = Base64.decodeBase64(token);
		byte[] resp = null;
		String sTokenRet = "";
		try
		{
			// acceptSecContext returns null or an empty array when no reply is needed, and the
			// method then returns an empty string.
			resp = serverGSSContext.acceptSecContext(byteToken, 0, byteToken.length);
			if(resp != null && resp.length > 0)
			{
				sTokenRet = Base64.encodeBase64String(resp);
			}
			if(serverGSSContext.isEstablished())
			{
			}
			return sTokenRet;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new SSOException("GSS Server accept token failed" + e.getMessage());
		}
	}
	
	public String acceptRequest(String token) throws SSOException
	{
		try
		{
			if(serverGSSContext!= null)
			{
				serverGSSContext.dispose();
				serverGSSContext = null;
			}
		}
		catch(Exception e)
		{
			throw new SSOException();
		}
		
		init();
		
		currentToken = token;
		// doAs calls run with the login Subject's credentials available to GSS. run returns null
		// after logging when token processing fails.
		return Subject.doAs(serverLC.getSubject(),this);
	}
	
	public String acceptResponse(String token) 
	{
		currentToken = token;
		return Subject.doAs(serverLC.getSubject(),this);
	}

	@Override
	public String run() 
	{
		try {
			if (this.serverGSSContext == null) {
				initSSO();
			}
			return processToken(currentToken);
		} catch (SSOException e) {
			log.error("GSS Server process token error " + e.getErrorMessage());
		}
		return null;
	}
	
	public String getClientUser()
	{
		try
		{
			String fullName = serverGSSContext.getSrcName().toString();
			if(fullName.contains("@"))
			{
				// Drops the realm, so "user@REALM" becomes "user".
				return fullName.substring(0, fullName.indexOf('@'));
			}
			return fullName;
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return "";
		}
	}
}
