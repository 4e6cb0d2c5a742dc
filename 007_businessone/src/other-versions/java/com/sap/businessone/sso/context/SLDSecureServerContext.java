/*
 * Runs the server side of a token-based single sign-on exchange over the native SSOServer calls,
 * taking Base64 client tokens and returning an AuthenticateInfo that holds the Base64 reply.
 * acceptAuthenticateRequest acquires credentials and handles the first client token.
 * passPortAuthentication handles each later token on the same flag without acquiring again. When
 * the native status reports completion, either method marks the result finished, reads the client
 * account and frees the data. It also wraps native domain logon and domain-membership checks.
 */
package com.sap.businessone.sso.context;

import com.sap.businessone.odata4j.repack.org.apache.commons.codec.binary.Base64;
import com.sap.businessone.sso.api.SSOServer;
import com.sap.businessone.sso.exception.SSOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SLDSecureServerContext {
	private static final Logger log = LoggerFactory.getLogger(SLDSecureServerContext.class);

	private static SSOServer api = new SSOServer();
	private Integer flag = 0;
	/**
	 * Stays -1 until acceptAuthenticateRequest acquires credentials on this instance; once set,
	 * delData skips its own acquire step before deleting the data.
	 */
	private long handleResult = -1;
	static {
		// Runs once when the class loads, after the shared api field is set, because static
		// initializers run in source order.
		api.Initialize();
	}

	public SLDSecureServerContext() {

		flag = api.CreateSSOData();
	}
	
	/**
	 * With isLogin true no native data is created and flag stays 0; logonUser and userInDomain
	 * take no flag.
	 */
	public SLDSecureServerContext(boolean isLogin) {
		if(!isLogin){
		flag = api.CreateSSOData();
		}
	}

	public int getFlag() {
		if (null == flag) {
			flag = api.CreateSSOData();
		}
		return flag;
	}

	public boolean getAuthState(int flag) {
		return api.CheckSSOStatus(flag);
	}

	public String getUserName(int flag) {
		return api.GetUserNameEx(flag);
	}

	public int getErrorMsg(int flag) {
		return api.GetLastError(flag);
	}

	public void delData(int flag) {
		if (handleResult == -1) {
			api.AcquireCredentialsHandleEx(flag);
		}
		api.DeleteSSOData(flag);
	}

	public long queryContextAttributesEx(int flag, int attr) {
		return api.QueryContextAttributesEx(flag, attr);
	}

	public AuthenticateInfo acceptAuthenticateRequest(int flag, String clientToken) throws SSOException {
		if (clientToken == null || clientToken.length() == 0)
			throw new SSOException("Token is null or empty.");

		handleResult = api.AcquireCredentialsHandleEx(flag);

		if (handleResult != 0) {
			delData(flag);
			throw new SSOException("AcquireCredentialsHandle method is fail. ");
		}

		/*
		 * 如果首次进入， 则传入token， 得到当前的token并返回给
		 */
		byte[] byteToken = Base64.decodeBase64(clientToken);

		byte[] resp = null;
		try {
			resp = api.GetFirstClientRequest(flag, byteToken, byteToken.length);
		} catch (Exception e) {
			// The error is read before delData frees the native data for this flag.
			int error = getErrorMsg(flag);

			delData(flag);

			throw new SSOException("acceptAuthenticateRequest method eorror,errorCode = " + error);
		}

		// A null reply fails the first step, while an empty array is accepted and gives an empty
		// token below.
		if (null == resp) {
			delData(flag);
			throw new SSOException("acceptAuthenticateRequest method is fail. ");
		}

		AuthenticateInfo info = new AuthenticateInfo();
		if (resp != null && resp.length > 0) {
			info.setToken(Base64.encodeBase64String(resp));
		} else {
			info.setToken("");
		}
		// When the exchange is complete, the account is read before delData releases the data it
		// comes from.
		if (api.CheckSSOStatus(flag)) {
			info.setContinueProcessing(false);
			info.setAccount(getNameAfterQuery(flag));
			delData(flag);
		}
		return info;
	}

	public AuthenticateInfo passPortAuthentication(int flag, String clientToken) throws SSOException {
		if (clientToken == null || clientToken.length() == 0)
			throw new SSOException("Token is null or empty.");
		
		// No credentials handle is acquired here, so the flag must come from an earlier
		// acceptAuthenticateRequest whose exchange has not yet completed.
		byte[] byteToken = Base64.decodeBase64(clientToken);

		byte[] resp = null;
		try {
			resp = api.GetClientSecondRequest(flag, byteToken, byteToken.length);
		} catch (Exception e) {
			int error = getErrorMsg(flag);

			delData(flag);

			throw new SSOException("passPortAuthentication method eorror,errorCode = " + error);
		}

		// a null response is accepted here and yields an empty token
		AuthenticateInfo info = new AuthenticateInfo();
		if (resp != null && resp.length > 0) {
			info.setToken(Base64.encodeBase64String(resp));
		} else {
			info.setToken("");
		}

		if (api.CheckSSOStatus(flag)) {
			info.setContinueProcessing(false);
			info.setAccount(getNameAfterQuery(flag));
			delData(flag);
		}
		return info;

	}

	public String getNameAfterQuery(int flag) throws SSOException {
		// Attribute 1 is queried before the name is read, and the return value of that query is
		// discarded.
		queryContextAttributesEx(flag, 1);

		String userName = null;
		try {
			userName = api.GetNameAfterQueryAttribute(flag);
		} catch (Exception e) {
			log.error("GetNameAfterQuery method exception:" + e);
			throw new SSOException("GetNameAfterQuery is failed.");
		}
		return userName;
	}
	
	public boolean  logonUser(String account, String domainName,String passWord) throws SSOException {
	    // These two values are passed as the logon type and logon provider arguments of LogonUser.
	    final int LOGON32_LOGON_NETWORK = 3;
	    final int LOGON32_PROVIDER_DEFAULT = 0;
	    try{ 
	    	log.info("account login function for dll:" + account);
	    	boolean result =  api.LogonUser(account,domainName, passWord,LOGON32_LOGON_NETWORK,LOGON32_PROVIDER_DEFAULT);
			log.info("logonUser finished result:" + result);
	    	return result;
	    }catch (Exception e) {
	    	log.error("LogonUser method exception:" + e);
			throw new SSOException("LogonUser is failed.");
		}
	 }
	
	public boolean  userInDomain(String userName) throws SSOException {
	   try{ 
		   return  api.UserInDomain(userName);
	   }
	  catch (Exception e) {
	    	log.error("LogonUser method exception:" + e);
			throw new SSOException("LogonUser is failed.");
	   }
	 }

	

}
