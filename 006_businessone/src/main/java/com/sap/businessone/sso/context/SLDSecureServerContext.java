/*
 * Carries out a negotiation handshake over the native SSOServer bindings. The first client token
 * goes through acceptAuthenticateRequest, which acquires credentials and calls
 * GetFirstClientRequest. Later tokens go through passPortAuthentication, which calls
 * GetClientSecondRequest. Each returns an AuthenticateInfo holding the Base64 reply, and once
 * CheckSSOStatus reports completion it also holds the account name. In clustering mode both
 * methods delegate to acceptSecurityContext, which runs a single round on a new native instance
 * and frees that instance before returning, so no instance carries over between requests.
 * logonUser and userInDomain check passwords and domain membership.
 */
package com.sap.businessone.sso.context;

import com.sap.businessone.odata4j.repack.org.apache.commons.codec.binary.Base64;
import com.sap.businessone.sld.system.SystemGlobalSetting;
import com.sap.businessone.sld.utils.LogUtils;
import com.sap.businessone.sso.api.SSOServer;
import com.sap.businessone.sso.exception.SSOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps the native SSO calls. The flag is the native session handle, and every failure path and
 * every completed handshake calls delData to release it.
 */
public class SLDSecureServerContext {

    private static final Logger log = LoggerFactory.getLogger(SLDSecureServerContext.class);

    /**
     * A single native binding is shared by all instances, and the static block calls Initialize
     * once per class load.
     */
    private static SSOServer api = new SSOServer();

    static {
        api.Initialize();
    }

    private Integer flag = 0;
    /**
     * Stays -1 until acceptAuthenticateRequest stores the result of acquiring credentials on this
     * object.
     */
    private long handleResult = -1;

    public SLDSecureServerContext() {
        this.flag = api.CreateSSOData();
    }

    public SLDSecureServerContext(boolean isLogin) {
        if (!isLogin) {
            this.flag = api.CreateSSOData();
        }
    }

    public int getFlag() {
        if (null == this.flag) {
            this.flag = api.CreateSSOData();
        }
        return this.flag;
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
        // While no acquire has been recorded on this object, credentials are acquired on the
        // instance before it is deleted.
        if (-1 == handleResult) {
            api.AcquireCredentialsHandleEx(flag);
        }
        api.DeleteSSOData(flag);
    }

    public long queryContextAttributesEx(int flag, int attr) {
        return api.QueryContextAttributesEx(flag, attr);
    }

    public AuthenticateInfo acceptSecurityContext(String clientToken) throws SSOException {

        if (clientToken == null || clientToken.length() == 0)
            throw new SSOException("Token is null or empty.");

        // A fresh native instance is used here, separate from this.flag, and every exit path frees
        // it.
        int ssoInstance = api.CreateSSOData();

        long result = api.AcquireCredentialsHandleEx(ssoInstance);
        // Any nonzero result counts as failure.
        if (result != 0) {
            delData(ssoInstance);
            throw new SSOException("AcquireCredentialsHandle method is fail. ");
        }

        byte[] byteToken = Base64.decodeBase64(clientToken);
        byte[] resp = null;

        try {
            resp = api.GetFirstClientRequest(ssoInstance, byteToken, byteToken.length);
        } catch (Exception e) {
            int error = getErrorMsg(ssoInstance);
            delData(ssoInstance);
            throw new SSOException("acceptSecurityContext method eorror,errorCode = " + error);
        }

        // A null reply is a failure. An empty array is accepted and becomes an empty token.
        if (resp == null) {
            delData(ssoInstance);
            throw new SSOException("acceptSecurityContext method is fail. ");
        }

        AuthenticateInfo info = new AuthenticateInfo();
        if (resp != null && resp.length > 0) {
            info.setToken(Base64.encodeBase64String(resp));
        } else {
            info.setToken("");
        }

        // When the handshake is complete the account is read. Otherwise the caller sends the token
        // back to the client and continues with it.
        if (api.CheckSSOStatus(ssoInstance)) {
            info.setContinueProcessing(false);
            info.setAccount(getNameAfterQuery(ssoInstance));
        }

        delData(ssoInstance);
        return info;
    }

    public AuthenticateInfo acceptAuthenticateRequest(int flag, String clientToken) throws SSOException {

        if (SystemGlobalSetting.isClustering()) {
            return acceptSecurityContext(clientToken);
        }

        if (clientToken == null || clientToken.length() == 0)
            throw new SSOException("Token is null or empty.");

        // Kept so delData knows credentials were already acquired on this instance.
        this.handleResult = api.AcquireCredentialsHandleEx(flag);
        if (this.handleResult != 0) {
            delData(flag);
            throw new SSOException("AcquireCredentialsHandle method is fail. ");
        }

        byte[] byteToken = Base64.decodeBase64(clientToken);
        byte[] resp = null;
        try {
            resp = api.GetFirstClientRequest(flag, byteToken, byteToken.length);
        } catch (Exception e) {
            int error = getErrorMsg(flag);
            delData(flag);
            throw new SSOException("acceptAuthenticateRequest method eorror,errorCode = " + error);
        }

        if (resp == null) {
            delData(flag);
            throw new SSOException("acceptAuthenticateRequest method is fail. ");
        }

        AuthenticateInfo info = new AuthenticateInfo();
        if (resp != null && resp.length > 0) {
            info.setToken(Base64.encodeBase64String(resp));
        } else {
            info.setToken("");
        }

        // The instance is freed only on completion. Otherwise it is kept for
        // passPortAuthentication with the same flag.
        if (api.CheckSSOStatus(flag)) {
            info.setContinueProcessing(false);
            info.setAccount(getNameAfterQuery(flag));
            delData(flag);
        }

        return info;
    }

    public AuthenticateInfo passPortAuthentication(int flag, String clientToken) throws SSOException {

        if (SystemGlobalSetting.isClustering()) {
            return acceptSecurityContext(clientToken);
        }

        if (clientToken == null || clientToken.length() == 0)
            throw new SSOException("Token is null or empty.");

        byte[] byteToken = Base64.decodeBase64(clientToken);
        byte[] resp = null;
        try {
            // No credentials are acquired here, so this relies on the first round having done so
            // on the same flag. Unlike the first round, a null reply is not an error and produces
            // an empty token.
            resp = api.GetClientSecondRequest(flag, byteToken, byteToken.length);
        } catch (Exception e) {
            int error = getErrorMsg(flag);
            delData(flag);
            throw new SSOException("passPortAuthentication method eorror,errorCode = " + error);
        }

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
        // Attribute 1 asks for the context names. The query's return value is ignored, and the
        // name is read by the next call.
        int SECPKG_ATTR_NAMES = 1;
        queryContextAttributesEx(flag, SECPKG_ATTR_NAMES);

        String userName = null;
        try {
            userName = api.GetNameAfterQueryAttribute(flag);
        } catch (Exception e) {
            log.error(LogUtils.getCurMethod() + "GetNameAfterQuery failed::", e);
            throw new SSOException("GetNameAfterQuery is failed.");
        }
        return userName;
    }

    public int logonUser(String account, String domainName, String passWord) throws SSOException {

        // Requests a network logon with the default provider. The native result is returned
        // unchanged.
        int LOGON32_LOGON_NETWORK = 3;
        int LOGON32_PROVIDER_DEFAULT = 0;
        try {
            log.info("account login function for dll:" + account);
            int result = api.LogonUser(account, domainName, passWord, LOGON32_LOGON_NETWORK, LOGON32_PROVIDER_DEFAULT);
            log.info("logonUser finished result:" + result);
            return result;
        } catch (Exception e) {
            log.error(LogUtils.getCurMethod() + "LogonUser failed for user: " + account + "::", e);
            String message = e.getMessage();
            // Falls back to a fixed message when the exception has none, so the SSOException
            // always carries text.
            if (null == message || 0 == message.length()) {
                message = "LogonUser is failed.";
            }
            throw new SSOException(message);

        }
    }

    public boolean userInDomain(String userName) throws SSOException {
        try {
            return api.UserInDomain(userName);
        } catch (Exception e) {
            log.error(LogUtils.getCurMethod() + "User in domain check failed for user: " + userName + "::", e);
            throw new SSOException("LogonUser is failed.");
        }
    }
}
