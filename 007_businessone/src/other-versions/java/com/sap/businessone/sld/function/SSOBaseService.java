/*
 * Provides SSO and session functions: a lazily chosen SSO manager, helpers that accept
 * authentication requests and client responses, a password logon check, logout, a current-operator
 * query, and session token issue and lookup. The authentication helpers map certain characters in
 * their input, then delegate to the SSO manager and turn SSOException into ODataServiceException
 * 4052. Users are read through the injected UserDAO, and the current user comes from
 * UserInfoHelper. Session tokens live in the SessionTokenContainer singleton keyed by HTTP session
 * id, so GetSessionToken returns the same token for repeated calls within one session.
 */
package com.sap.businessone.sld.function;

import com.sap.businessone.base.UserInfo;
import com.sap.businessone.odata4j.annotation.WebGet;
import com.sap.businessone.odata4j.annotation.WebInvoke;
import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.sld.dao.UserDAO;
import com.sap.businessone.sld.model.Role;
import com.sap.businessone.sld.model.User;
import com.sap.businessone.sld.uiadapter.TokenInformationParam;
import com.sap.businessone.sld.utils.UserInfoHelper;
import com.sap.businessone.sso.context.SessionTokenContainer;
import com.sap.businessone.sso.exception.SSOException;
import com.sap.businessone.sso.manager.GSSServiceManagerImpl;
import com.sap.businessone.sso.manager.SSOServiceManager;
import com.sap.businessone.sso.manager.SSOServiceManagerImpl;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;

@Service
public class SSOBaseService {

	private final static Logger log = LoggerFactory.getLogger(SSOBaseService.class);
	/**
	 * Created on first use by getSSOMgr, and read in this class only through that method, so the
	 * lazy choice of implementation always applies.
	 */
	private SSOServiceManager ssomgr = null;

	@Autowired
	@Qualifier("UserDAO")
	protected UserDAO userDAO;

	/*
	 * lazily creates the SSO manager matching the operating system
	 */
	public SSOServiceManager getSSOMgr() {
		if (ssomgr == null) {
			synchronized (this) {
				// The null check is repeated inside the lock on this instance, so a thread that
				// waited for the lock does not build a second manager.
				if (ssomgr == null) {
					// The os.name system property decides the implementation. Any value containing
					// "windows", ignoring case, gets SSOServiceManagerImpl.
					boolean isWindows = System.getProperty("os.name").toLowerCase().indexOf("windows") > -1 ? true : false;
					if (isWindows) {
						ssomgr = new SSOServiceManagerImpl();
					} else {
						// non-Windows platforms use the GSS based manager
						GSSServiceManagerImpl gssomgr = new GSSServiceManagerImpl();
						// init runs on the GSS manager before it is assigned to the field.
						gssomgr.init();
						this.ssomgr = gssomgr;
					}
				}
			}
		}
		return this.ssomgr;
	}

	protected Map<String, Object> acceptAuthRequest(String authenticateRequest) {
		if (StringUtils.isEmpty(authenticateRequest)) {
			throw new ODataServiceException(5003, "Request parameters is empty.");
		}
		// Replace special characters(- , _ , *) in the authorization request with (/ , + , =)
		authenticateRequest = StringUtils.replaceEach(authenticateRequest, new String[] {"-", "_", "*"}, new String[] {"/", "+", "="});
		try {
			Map<String, Object> authMap = getSSOMgr().acceptAuthenticateRequest(authenticateRequest);
			return authMap;
		} catch (SSOException e) {
			e.printStackTrace();
			throw new ODataServiceException(4052, "Error during authorization; check log for details.");
		}
	}

	protected Map<String,Object> acceptAuthResponse(String clientResponse){
		if (StringUtils.isEmpty(clientResponse)) {
			throw new ODataServiceException(5003, "Request parameters is empty.");
		}
		// Replace special characters(- , _ , *) in the authorization request with (/ , + , =)
		clientResponse = StringUtils.replaceEach(clientResponse, new String[] {"-", "_", "*"}, new String[] {"/", "+", "="});
		try {
			Map<String,Object> authMap = getSSOMgr().acceptClientResponse(clientResponse);
			return authMap;
		} catch (SSOException e) {
			// Unlike acceptAuthRequest, the cause is not printed here before it is replaced.
			throw new ODataServiceException(4052, "Error during authorization; check log for details.");
		}
	}

	/**
	 * Looks up the user by account and logs on through the SSO manager.
	 * @param account
	 * @param passWord
	 * @return User
	 */
	protected User getUser(String account, String passWord) {
	    User user = null;
        try {
            if (StringUtils.isEmpty(account) || StringUtils.isEmpty(passWord)) {
                throw new ODataServiceException(5003, "Request parameters is empty.");
            }

            List<User> userList = null;
            userList = userDAO.queryUserListByAccount(account);
            if (CollectionUtils.isEmpty(userList)) {
                throw new ODataServiceException(4053, "The username you entered is incorrect");

            }
            user = userList.get(0);
            log.info("User account:" + account + ",isDeleted:" + user.getDeleted() + ",status:" + user.getStatus());

            if (user.getDeleted()) {
                throw new ODataServiceException(4001, "Error during logon; user is deleted.");

            }
            // The status is compared ignoring case, so INACTIVE also blocks logon.
            if (user.getStatus().equalsIgnoreCase("Inactive")) {
                throw new ODataServiceException(4002, "Error during logon; user status is inactive.");

            }

            boolean logonresult = false;
            try {
                logonresult = getSSOMgr().logon(account, passWord);
            } catch (SSOException e) {
                // An SSO error and a false logon result both give 4053 with the same message, so
                // callers cannot tell them apart.
                throw new ODataServiceException(4053, "The username or password you entered is incorrect");

            }

            log.info("logon result:" + logonresult);
            if (!logonresult) {
                throw new ODataServiceException(4053, "The username or password you entered is incorrect");

            }
            return user;

        } catch (ODataServiceException e) {
            log.warn("User " + account + " login failed");
            throw e;

        }
	}

	public void logout() {
		// The stored user info is cleared first, then the current HTTP session is invalidated.
		UserInfoHelper.clearUserInfo();
		HttpSession session = WebContext.getSession();
		session.invalidate();
	}

	@WebGet
	@WebMethod(name = "CurrentOperator", ignoreRowAccessControl = true)
	public User currentOperator() {
		User user = getCurrentUser();
		if (null == user) {
			throw new ODataServiceException(4000, "User does not exist.");
		}

		// The user must hold a role with id 1 or 5. An empty role collection, or one without
		// either id, gives 4008.
		Collection<Role> role = new UserBaseService().getRoles(user);
		if (CollectionUtils.isEmpty(role)) {
			throw new ODataServiceException(4008, "Role does not exist.");
		}
		Boolean isExist = CollectionUtils.find(role, new Predicate() {
			@Override
			public boolean evaluate(Object obj) {
				boolean valid = false;
				Role role = (Role) obj;
				if (role.getId().intValue() == 1 || role.getId().intValue() == 5) {
					valid = true;
				}
				return valid;
			}
		}) != null;
		if (isExist == null || !isExist) {
			throw new ODataServiceException(4008, "Role does not exist.");
		}
		return user;
	}

	private User getCurrentUser() {
		UserInfo info = UserInfoHelper.getUserInfo();
		// Returns null when no user info is stored, which currentOperator turns into 4000.
		if (info == null) {
			return null;
		}
		User user = (User) userDAO.find(User.class, info.getId());
		return user;
	}

	@WebGet
	@WebMethod(name = "GetSessionToken")
	public String getSessionToken(){
		HttpSession session = WebContext.getSession();
		String sessionID = session.getId();
		SessionTokenContainer sc = SessionTokenContainer.getInstance();

		SessionTokenContainer.TokenInfo tokenInfo = sc.getTokenInfoBySession(sessionID);
		String token = null;
		// A session without a token gets a new identifier, stored under the session id so later
		// calls in the same session return it.
		if(tokenInfo == null){
			ApplicationIdentifierService idService = new ApplicationIdentifierService();
			token = idService.generateIdentifier("SYSTEM_LANDSCAPE_DERICTORY");
			sc.addToken(sessionID, token);
		}else{
			token = tokenInfo.getToken();  // token already existed 
		}
		return token;
	}

	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "VerifySessionToken", parameters = "SessionToken")
	public TokenInformationParam verifySessionToken(String token){
		SessionTokenContainer sc = SessionTokenContainer.getInstance();
		// Looks up by token value, not by session. An unknown token returns null instead of an
		// error.
		SessionTokenContainer.TokenInfo tokenInfo = sc.getTokenInfo(token);
		if(tokenInfo!=null){
			TokenInformationParam tip = new TokenInformationParam();
			tip.setToken(token);
			tip.setUserID(tokenInfo.getUserID());
			tip.setUsername(tokenInfo.getUsername());
			return tip;
		}
		return null;
	}

}
