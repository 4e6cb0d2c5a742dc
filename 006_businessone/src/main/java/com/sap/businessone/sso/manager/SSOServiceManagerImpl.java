/*
 * Implements single sign-on by delegating each handshake step to SLDSecureServerContext,
 * identifying per-session state by an integer flag stored as the session attribute SSOFLAG. A call
 * that finds no flag, or no server context, creates a new context and stores its flag; later steps
 * reuse both. The flag is removed when the handshake finishes or any step fails, so the next call
 * starts over. logon() and userInDomain() replace the shared server field, and the principal and
 * domain names come from the process environment.
 */
package com.sap.businessone.sso.manager;

import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.sld.dao.impl.SecurityConfigDAOImpl;
import com.sap.businessone.sld.model.SecurityConfig;
import com.sap.businessone.sld.system.SystemGlobalSetting;
import com.sap.businessone.sld.utils.LogUtils;
import com.sap.businessone.sso.context.AuthenticateInfo;
import com.sap.businessone.sso.context.SLDSecureServerContext;
import com.sap.businessone.sso.exception.SSOException;
import com.sap.businessone.sso.utils.OSAccount;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SSOServiceManagerImpl implements SSOServiceManager {
	private static final Logger log = LoggerFactory
			.getLogger(SSOServiceManagerImpl.class);

	private String domainName = null;
	private String serverPrincipal = null;
	protected SLDSecureServerContext server;
	public static final String ACCOUNT = "ACCOUNT";
	public static final String TOKEN = "TOKEN";
	public static final String CONTINUE_PROCESSING = "CONTINUE_PROCESSING";
	private SecurityConfigDAOImpl configDAO;
	/**
	 * A Boolean, so null means not yet loaded; after the first lookup the value is cached.
	 */
	private Boolean ssoEnabledInHA;
	
	/**
	 * Reads the config store only on premise; every other deployment gets false without touching
	 * configuration.
	 */
	private boolean isSSOEnabledInHA() {
		if(ssoEnabledInHA != null) {
			return ssoEnabledInHA;
		}
		if(SystemGlobalSetting.isOnPremise()) {
			configDAO = WebContext.getBeanFactory().getBean("SecurityConfigDAO", SecurityConfigDAOImpl.class);
			SecurityConfig value = configDAO.get(SecurityConfigDAOImpl.ConfigOption.SSO_ENABLED_IN_HA);
			if(value != null) {
				ssoEnabledInHA = value.getValue().equalsIgnoreCase("true");
			}
			else {
				ssoEnabledInHA = Boolean.FALSE;
			}
		}
		else {
			ssoEnabledInHA = Boolean.FALSE;
		}
		return ssoEnabledInHA;
	}
	
	/**
	 * A stored flag is reused only while the server field is also set. Otherwise a new server
	 * context is created and its flag replaces the session value.
	 */
	private int getSessionFlag() {
		HttpSession session = WebContext.getSession();
	    Integer flag = (Integer) session.getAttribute("SSOFLAG");
	    if (flag == null || server == null) {
	    	server = new SLDSecureServerContext();
	      	flag = server.getFlag();
	      	session.setAttribute("SSOFLAG", flag);
	    }
	    
	    return flag.intValue();
	}
	
	/**
	 * Removing the flag makes the next getSessionFlag() start a new server context.
	 */
	private void cleanFlag() {
		HttpSession session = WebContext.getSession();
	    Integer flag = (Integer) session.getAttribute("SSOFLAG");
	    if (flag != null) {
	      	session.removeAttribute("SSOFLAG");
	    }
	}

	/**
	 * Failures are logged and the flag is cleared before the exception is rethrown, so a failed
	 * handshake is never resumed.
	 */
	public Map<String, Object> acceptAuthenticateRequest(
			String authenticateRequest) throws SSOException {
		int flag = getSessionFlag();
		try {
			AuthenticateInfo info = this.server.acceptAuthenticateRequest(flag,
					authenticateRequest);

			Map<String, Object> authMap = process(info);

			return authMap;
		} catch (SSOException e) {
			log.error(
					LogUtils.getCurMethod()
							+ "Accept authentification request failed::", e);
			cleanFlag();
			throw e;
		}

	}

	/**
	 * Clears the flag once the context reports that no further processing is needed, meaning the
	 * handshake is over. It returns the same three keys as the other manager.
	 */
	private Map<String, Object> process(AuthenticateInfo info) {
		String token = info.getToken();
		String account = info.getAccount();
		boolean continueProcessing = info.isContinueProcessing();
		if(!continueProcessing) {
			cleanFlag();
		}

		Map<String, Object> authMap = new HashMap<String, Object>();
		authMap.put(SSOServiceManagerImpl.ACCOUNT, account);
		authMap.put(SSOServiceManagerImpl.TOKEN, token);
		authMap.put(SSOServiceManagerImpl.CONTINUE_PROCESSING, continueProcessing);
		return authMap;
	}

	public Map<String, Object> acceptClientResponse(String clientResponse)
			throws SSOException {
		int flag = getSessionFlag();
		try {
			AuthenticateInfo info = this.server.passPortAuthentication(flag,
					clientResponse);

			Map<String, Object> authMap = process(info);

			return authMap;
		} catch (SSOException e) {
			log.error(LogUtils.getCurMethod()
					+ "passport authentification failed::", e);
			cleanFlag();
			throw e;
		}
	}

	public boolean logon(String account, String passWord) throws SSOException {
		OSAccount osAccount = getOSAccount(this, account);
		int result = -1;
		try {
			this.server = new SLDSecureServerContext(true);
			result = this.server.logonUser(osAccount.getUserName(),
					osAccount.getDomain(), passWord);
			if (result != 0) {
				throw new SSOException("Logon api has failed.");
			}
			return true;
		} catch (SSOException e) {
			log.error(LogUtils.getCurMethod() + "Logon user failed for user: "
					+ osAccount.getUserName() + "::" + e.getErrorMessage()
					+ "::", e);
			throw e;
		}

	}

	/**
	 * Passes the account string through unsplit and replaces the server field used by the flagged
	 * calls.
	 */
	public boolean userInDomain(String account) throws SSOException {
		this.server = new SLDSecureServerContext(true);
		return this.server.userInDomain(account);
	}

	public String getServerUserName() throws SSOException {
		if(SystemGlobalSetting.isOnDemand()) {
			if(SystemGlobalSetting.isClustering()) {
				throw new SSOException("GetServerUserName method not support in HA mode.");
			}
		}
		
		if(SystemGlobalSetting.isOnPremise()) {
			if(isSSOEnabledInHA()) {
				throw new SSOException("GetServerUserName method not support in HA mode.");
			}
		}
		// Any failure clears the flag and is wrapped in an SSOException.
		int flag = getSessionFlag();
		try {
			return this.server.getUserName(flag);
		} catch (Exception e) {
			log.error(e.getMessage());
			cleanFlag();
			throw new SSOException(e, "GetServerUserName method exception.");
		}
	}

	/**
	 * Cached once non-empty; taken from the USERNAME environment variable of the server process.
	 */
	public String getServicePrincipalName() {
		if (StringUtils.isEmpty(this.serverPrincipal)) {
			Map env = System.getenv();
			this.serverPrincipal = (String) env.get("USERNAME");
		}
		return this.serverPrincipal;
	}

	/**
	 * Cached once non-empty; taken from the USERDOMAIN environment variable, which getOSAccount()
	 * also uses for accounts without a domain.
	 */
	public String getDomainName() {
		if (StringUtils.isEmpty(this.domainName)) {
			Map env = System.getenv();
			this.domainName = (String) env.get("USERDOMAIN");
		}

		return this.domainName;
	}

	public boolean getLogonStatusInSSO() throws SSOException {
		if(SystemGlobalSetting.isOnDemand()) {
			if(SystemGlobalSetting.isClustering()) {
				throw new SSOException("getLogonStatusInSSO method not support in HA mode.");
			}
		}
		
		if(SystemGlobalSetting.isOnPremise()) {
			if(isSSOEnabledInHA()) {
				throw new SSOException("getLogonStatusInSSO method not support in HA mode.");
			}
		}
		int flag = getSessionFlag();
		try {
			return this.server.getAuthState(flag);
		} catch (Exception e) {
			log.error(LogUtils.getCurMethod() + "Get Auth state failed::", e);
			cleanFlag();
			// Every failure is reported with the same fixed code and message; the cause only
			// appears in the log.
			throw new SSOException(4052,
					"Error during authorization; check log for details.");
		}
	}

	// Splits "DOMAIN\\user"; without a domain part the current domain is used
	public OSAccount getOSAccount(SSOServiceManager ssoMgr, String account) {
		String[] accountData = account.split("\\\\");
		String domain;
		String userName;
		if (accountData.length == 1) {
			domain = getDomainName();
			userName = accountData[0];
		} else {
			domain = accountData[0];
			userName = accountData[1];
		}
		return new OSAccount(domain, userName);
	}

}
