/*
 * Implements the single sign-on contract on top of SLDSecureServerContext and keeps a handshake
 * handle as an integer flag in the HTTP session under SSOFLAG. The handshake and status methods
 * fetch or create that flag and pass it to the server context. They remove the flag when a
 * handshake completes or a call fails, so the next request starts afresh. The server context lives
 * in an instance field, which logon and userInDomain replace with a new context built with true.
 * Domain and principal names come from the process environment.
 */
package com.sap.businessone.sso.manager;

import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.sso.context.AuthenticateInfo;
import com.sap.businessone.sso.context.SLDSecureServerContext;
import com.sap.businessone.sso.exception.SSOException;
import com.sap.businessone.sso.utils.OSAccount;
import com.sap.odataframework.annotation.Mock;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mock
@SuppressWarnings("unused")
public class SSOServiceManagerImpl implements SSOServiceManager {

	private static final Logger log = LoggerFactory
			.getLogger(SSOServiceManagerImpl.class);

	private String domainName = null;
	private String serverPrincipal = null;

	/**
	 * Shared by every session that uses this instance; getSessionFlag creates it, together with a
	 * new flag, when it is missing.
	 */
	protected SLDSecureServerContext server;
	
	public static final String ACCOUNT = "ACCOUNT";
	public static final String TOKEN = "TOKEN";
	public static final String CONTINUE_PROCESSING = "CONTINUE_PROCESSING";
	
	/**
	 * A missing flag or a missing server context leads to a new context whose flag is stored in
	 * the session. Otherwise the stored flag is reused with the current context.
	 */
	private int getSessionFlag() {
		HttpSession session = WebContext.getSession();
		Integer flag = (Integer) session.getAttribute("SSOFLAG");
		if (flag == null || server == null) {
			server = new SLDSecureServerContext();
			flag = server.getFlag();
			session.setAttribute("SSOFLAG", flag);
		}
		return flag;
	}

	/**
	 * Removing the flag makes the next getSessionFlag call create a new context and flag.
	 */
	private void cleanFlag() {
		HttpSession session = WebContext.getSession();
		Integer flag = (Integer) session.getAttribute("SSOFLAG");
		if (flag != null) {
			session.removeAttribute("SSOFLAG");
		}
	}

	/* (non-Javadoc)
	 * @see com.sap.businessone.sso.manager.SSOServiceManager#acceptAuthenticateRequest(java.lang.String)
	 */
	@Override
	public Map<String, Object> acceptAuthenticateRequest(
			String authenticateRequest) throws SSOException {
		int flag = getSessionFlag();
		try {
			// On failure the flag is dropped before rethrowing, so a failed handshake is not
			// resumed on the next call.
			AuthenticateInfo info = server.acceptAuthenticateRequest(flag, authenticateRequest);
			Map<String, Object> authMap = process(info);
			return authMap;
		} catch (SSOException e) {
			log.error(e.getMessage());
			cleanFlag();
			throw e;
		}
	}

	/**
	 * Clears the flag once the server reports the handshake complete, then repackages the info
	 * into the map shape the interface defines.
	 */
	private Map<String, Object> process(AuthenticateInfo info) {
		String token = info.getToken();
		String account = info.getAccount();
		boolean continueProcessing = info.isContinueProcessing();
		
		if (!continueProcessing) {
			cleanFlag();
		}
		
		Map<String, Object> authMap = new HashMap<String, Object>();
		authMap.put(ACCOUNT, account);
		authMap.put(TOKEN, token);
		authMap.put(CONTINUE_PROCESSING, continueProcessing);
		return authMap;
	}

	/* (non-Javadoc)
	 * @see com.sap.businessone.sso.manager.SSOServiceManager#acceptClientResponse(java.lang.String)
	 */
	@Override
	public Map<String, Object> acceptClientResponse(String clientResponse) throws SSOException {
		int flag = getSessionFlag();
		try {
			// Later handshake steps go through passPortAuthentication with the same session flag.
			AuthenticateInfo info = server.passPortAuthentication(flag, clientResponse);
			Map<String, Object> authMap = process(info);
			return authMap;
		} catch (SSOException e) {
			log.error(e.getMessage());
			cleanFlag();
			throw e;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.sap.businessone.sso.manager.SSOServiceManager#logon(java.lang.String, java.lang.String)
	 */
	@Override
	public boolean logon(String account, String passWord) throws SSOException {
		
		OSAccount osAccount = OSAccount.getOSAccount(this, account);
		
		try {
			server = new SLDSecureServerContext(true);
			// The password is checked with the user name and domain parts that OSAccount extracts
			// from the account.
			boolean result = server.logonUser(osAccount.getUserName(), osAccount.getDomain(), passWord);
			return result;
		} catch (SSOException e) {
			log.error(e.getMessage());
			throw e;
		}
	}

	/* (non-Javadoc)
	 * @see com.sap.businessone.sso.manager.SSOServiceManager#userInDomain(java.lang.String)
	 */
	@Override
	public boolean userInDomain(String account) throws SSOException {
		server = new SLDSecureServerContext(true);
		// Passes the raw account string, whereas logon passes the parts extracted by OSAccount.
		return server.userInDomain(account);
	}

	/* (non-Javadoc)
	 * @see com.sap.businessone.sso.manager.SSOServiceManager#getServerUserName()
	 */
	@Override
	public String getServerUserName() throws SSOException {
		int flag = getSessionFlag();
		try {
			return server.getUserName(flag);
		} catch (Exception e) {
			log.error(e.getMessage());
			cleanFlag();
			// Any failure, checked or unchecked, is wrapped with the original exception as its
			// cause after the flag is cleared.
			throw new SSOException(e, "GetServerUserName method exception.");
		}
	}

	/* (non-Javadoc)
	 * @see com.sap.businessone.sso.manager.SSOServiceManager#getServicePrincipalName()
	 */
	@Override
	public String getServicePrincipalName() {
		// Cached after the first non-empty read of USERNAME; if the variable is unset the field
		// stays null and later calls read the environment again.
		if (StringUtils.isEmpty(serverPrincipal)) {
			Map<String, String> map = System.getenv();
			serverPrincipal = map.get("USERNAME");
		}

		return serverPrincipal;
	}

	/* (non-Javadoc)
	 * @see com.sap.businessone.sso.manager.SSOServiceManager#getDomainName()
	 */
	@Override
	public String getDomainName() {
		// Cached the same way from USERDOMAIN.
		if (StringUtils.isEmpty(domainName)) {
			Map<String, String> map = System.getenv();
			domainName = map.get("USERDOMAIN");
		}

		return domainName;
	}
	
	/* (non-Javadoc)
	 * @see com.sap.businessone.sso.manager.SSOServiceManager#getLogonStatusInSSO()
	 */
	@Override
	public boolean getLogonStatusInSSO() throws SSOException {
		int flag = getSessionFlag();
		try {
			return server.getAuthState(flag);
		} catch (Exception e) {
			log.error("GetLogonStatusInSSO exception:" + e.getMessage());
			cleanFlag();
			// Here the original exception is only logged and not attached as the cause, unlike in
			// getServerUserName.
			throw new SSOException(4052, "Error during authorization; check log for details.");
		}
	}

}
