/*
 * Handles single sign-on and password logon, and exposes operations for the current operator and
 * for per-session tokens. Every SSO path goes through getSSOMgr, which picks one SSO manager for
 * the process based on the operating system, creates it on first use and reuses it afterwards.
 * Incoming auth strings are mapped back from a URL-friendly alphabet before they reach the
 * manager. Password logon checks the user record through the DAO before it asks the manager to
 * verify the password. Session tokens are kept in the shared SessionTokenContainer singleton,
 * keyed by HTTP session ID, so GetSessionToken must run before VerifySessionToken can find a
 * token.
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
import com.sap.businessone.sld.utils.LogUtils;
import com.sap.businessone.sld.utils.UserInfoHelper;
import com.sap.businessone.sso.context.SessionTokenContainer;
import com.sap.businessone.sso.exception.SSOException;
import com.sap.businessone.sso.manager.GSSServiceManagerImpl;
import com.sap.businessone.sso.manager.SSOServiceManager;
import com.sap.businessone.sso.manager.SSOServiceManagerImpl;

import java.security.SecureRandom;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;

/**
 * 用于SSO登录的逻辑
 */
@Service
public class SSOBaseService {

  private static final Logger log = LoggerFactory.getLogger(SSOBaseService.class);
  /**
   * Number of random bytes per session token; hex encoding doubles it, so every token is 142
   * characters long.
   */
  private static final int TOKEN_LEN = 71;
  /**
   * Null until getSSOMgr first runs; subclasses that read the field directly before that see null.
   */
  protected SSOServiceManager ssomgr;
  @Autowired
  private UserBaseService userBaseService;
  @Autowired
  @Qualifier("UserDAO")
  protected UserDAO userDAO;

  public SSOServiceManager getSSOMgr() {

    // The outer test skips locking once a manager exists; the inner test stops two threads that
    // both saw null from each building a manager.
    if (null == ssomgr) {
      synchronized (this) {
        if (null == ssomgr) {
          // Case-insensitive substring match on os.name, so any Windows variant gets
          // SSOServiceManagerImpl and every other system gets the GSS manager.
          boolean isWindows = System.getProperty("os.name").toLowerCase().indexOf("windows") > -1;
          if (log.isDebugEnabled()) {
            log.info("os name : " + System.getProperty("os.name"));
            log.info("is windows : " + isWindows);
          }
          if (isWindows) {
            ssomgr = new SSOServiceManagerImpl();
          } else {
            GSSServiceManagerImpl gssomgr = new GSSServiceManagerImpl();
            // init is called before the manager is assigned to ssomgr, so callers that find the
            // field set get an initialized GSS manager.
            gssomgr.init();
            ssomgr = gssomgr;
          }
        }
      }
    }
    return ssomgr;
  }

  /**
   * When SSO is enabled, this api is called to accept incoming auth request, and send auth response
   * to client.
   *
   * @param authenticateRequest
   * @return result map of the SSO manager
   */
  protected Map<String, Object> acceptAuthRequest(String authenticateRequest) {
    // Null and empty input both fail at once with code 5003, before any SSO manager is created.
    if (StringUtils.isEmpty(authenticateRequest)) {
      throw new ODataServiceException(5003, "Request parameters is empty.");
    }
    // Maps a URL-friendly Base64 form back to standard Base64: '-' becomes '/', '_' becomes '+',
    // '*' becomes '='. For example 'ab-c_d**' becomes 'ab/c+d=='. replaceEach makes one pass, so
    // replaced characters are not replaced again.
    authenticateRequest = StringUtils.replaceEach(authenticateRequest, new String[]{"-", "_", "*"},
        new String[]{"/", "+", "="});

    try {
      // The manager's result map is returned unchanged; on an SSO failure the cause is logged here
      // and the caller only sees the generic code 4052.
      return getSSOMgr().acceptAuthenticateRequest(authenticateRequest);
    } catch (SSOException e) {
      log.error(e.getMessage(), e);
      throw new ODataServiceException(4052, "Error during authorization; check log for details.");
    }
  }

  /**
   * When SSO is enabled, this api is called to accept incoming auth module response, and do
   * authorization.
   *
   * @param clientResponse
   */
  protected Map<String, Object> acceptAuthResponse(String clientResponse) {
    if (StringUtils.isEmpty(clientResponse)) {
      throw new ODataServiceException(5003, "Request parameters is empty.");
    }
    // Same character mapping as in acceptAuthRequest.
    clientResponse = StringUtils.replaceEach(clientResponse, new String[]{"-", "_", "*"},
        new String[]{"/", "+", "="});

    try {
      return getSSOMgr().acceptClientResponse(clientResponse);
    } catch (SSOException e) {
      // Any SSO failure becomes code 4052; the cause is not attached to the new exception.
      throw new ODataServiceException(4052, "Error during authorization; check log for details.");
    }
  }

  /**
   * Checks the account in the database, then the password through the SSO manager, and returns the
   * first matching User only if both checks pass. The order is: empty input (5003), unknown
   * account (4053), deleted (4001), status Inactive compared without case (4002), then the
   * manager's logon. Every ODataServiceException raised along the way is logged as a warning with
   * the account name and rethrown unchanged.
   */
  protected User getUser(String account, String passWord) {
    User user = null;
    try {
      if (StringUtils.isEmpty(account) || StringUtils.isEmpty(passWord)) {
        throw new ODataServiceException(5003,
            "Request parameters is empty.");
      }
      List<User> userList = userDAO.queryUserListByAccount(account);
      if (CollectionUtils.isEmpty(userList)) {
        throw new ODataServiceException(4053, "The username you entered is incorrect");
      }
      // Only the first match is checked; any further users with the same account are ignored.
      user = userList.get(0);
      if (log.isInfoEnabled()) {
        log.info(
            "User account:" + account + ",isDeleted:" + user.getDeleted() + ",status:" + user
                .getStatus());
      }
      if (user.getDeleted()) {
        throw new ODataServiceException(4001, "Error during logon; user is deleted.");
      }
      if (user.getStatus().equalsIgnoreCase("Inactive")) {
        throw new ODataServiceException(4002, "Error during logon; user status is inactive.");
      }
      boolean logonresult = false;
      long startTime = System.currentTimeMillis();
      try {
        // The finally block logs the elapsed time in whole seconds, because integer division drops
        // the remainder.
        logonresult = getSSOMgr().logon(account, passWord);
      } catch (SSOException e) {
        // If the manager's message can be parsed, its text goes to the client with code 4055;
        // otherwise the client gets a bare 4053.
        String[] errInfo = parseErrorMessage(e.getErrorMessage());
        if (errInfo != null) {
          throw new ODataServiceException(4055, errInfo[1]);
        } else {
          throw new ODataServiceException(4053);
        }
      } finally {
        if (log.isDebugEnabled()) {
          log.debug("SSO time: " + (System.currentTimeMillis() - startTime) / 1000 + " seconds");
        }
      }
      if (log.isInfoEnabled()) {
        log.info("logon result:" + logonresult);
      }
      // A false result with no exception is treated the same as a wrong password.
      if (!logonresult) {
        throw new ODataServiceException(4053);
      }

      return user;
    } catch (ODataServiceException e) {
      log.warn(LogUtils.getCurMethod() + "User " + account + " login failed::", e);
      throw e;
    }
  }

  /**
   * <b>test</b>: <i>
   * errMessage1A. err code:-11014,616,Your password expired. Contact your system Administrator.,
   * </i>
   * <p>
   * errMessage1B. err code:-11014,616, err msg:Your password expired. Contact your system
   * Administrator.
   * </p>
   * <p>
   * <p>
   * errMessage2. err code:-11015,no message
   * </p>
   * <p>
   * errMessage3. common error message
   * </p>
   *
   * @param errMessage
   * @return {errCode, errMsg}
   */
  private String[] parseErrorMessage(String errMessage) {
    String errCodeIdentifier = "err code:";
    String errMessageIdentifier = "err msg:";
    String separator = ",";

    // Both markers must be present, or null is returned. The code runs from after 'err code:' up
    // to the first comma in the whole string, and the message is everything after 'err msg:'. For
    // 'err code:-11014,616, err msg:Your password expired.' the result is {'-11014', 'Your
    // password expired.'}.
    int errCodeIndex = errMessage.indexOf(errCodeIdentifier);
    int errMsgIndex = errMessage.indexOf(errMessageIdentifier);

    if (errCodeIndex != -1 && errMsgIndex != -1) {
      String errCode = errMessage
          .substring(errCodeIndex + errCodeIdentifier.length(), errMessage.indexOf(separator));
      errCode = errCode.trim();
      String errMsg = errMessage.substring(errMsgIndex + errMessageIdentifier.length());
      errMsg = errMsg.trim();

      return new String[]{errCode, errMsg};
    }

    return null;
  }

  public void logout() {
    // Clears the user info held by UserInfoHelper, then invalidates the current HTTP session.
    UserInfoHelper.clearUserInfo();
    HttpSession session = WebContext.getSession();
    session.invalidate();
  }

  @WebGet
  @WebMethod(name = "CurrentOperator", ignoreRowAccessControl = true)
  public User currentOperator() {
    // Null means there is no user info, no name, or no matching record; all three give code 4000.
    User user = getCurrentUser();
    if (null == user) {
      throw new ODataServiceException(4000,
          "User does not exist.");
    }

    Collection<Role> roles = userBaseService.getRoles(user);
    if (CollectionUtils.isEmpty(roles)) {
      log.error(String.format("No role for user[ID: %s]", user.getId()));
      throw new ODataServiceException(4008);
    }

    // The user needs at least one role with ID 1 or 5, or the call fails with 4008, the same code
    // as having no roles. The stream is evaluated only so that it can throw.
    roles.stream()
        .filter(
            role -> {
              int roleID = role.getId();
              return roleID == 1 || roleID == 5;
            })
        .findAny()
        .orElseThrow(() -> new ODataServiceException(
            4008));

    return user;

  }

  private User getCurrentUser() {
    UserInfo info = UserInfoHelper.getUserInfo();
    if (info == null) {
      return null;
    }
    String userName = info.getName();
    if (StringUtils.isEmpty(userName)) {
      return null;
    }
    // The account named B1SiteUser is looked up by the ID stored in the user info; every other
    // name is looked up by account, and the first match is taken.
    if (userName.equalsIgnoreCase("B1SiteUser")) {
      return userDAO.find(User.class, info.getId());
    } else {
      List<User> userList = userDAO.queryUserListByAccount(userName);
      if (CollectionUtils.isEmpty(userList)) {
        return null;
      }
      return userList.get(0);
    }
  }

  private String generateRandomToken() {
    // Creates a new SecureRandom on each call; 71 random bytes are hex-encoded and upper-cased.
    SecureRandom sr = new SecureRandom();
    byte[] bytes = new byte[TOKEN_LEN];
    sr.nextBytes(bytes);
    return Hex.encodeHexString(bytes).toUpperCase();
  }

  @WebGet
  @WebMethod(name = "GetSessionToken")
  public String getSessionToken() {
    HttpSession session = WebContext.getSession();
    String sessionID = session.getId();
    SessionTokenContainer sc = SessionTokenContainer.getInstance();
    // One token per session ID: an existing entry is reused, so repeated calls in the same session
    // return the same string.
    SessionTokenContainer.TokenInfo tokenInfo = sc.getTokenInfoBySession(sessionID);
    String token = null;
    if (tokenInfo == null) {
      token = generateRandomToken();
      sc.addToken(sessionID, token);
    } else {
      token = tokenInfo.getToken();
    }
    return token;
  }

  @WebInvoke(method = HttpMethod.POST)
  @WebMethod(name = "VerifySessionToken", parameters = "SessionToken")
  public TokenInformationParam verifySessionToken(String token) {
    SessionTokenContainer sc = SessionTokenContainer.getInstance();
    // Lookup is by token value, not by session; an unknown token returns null rather than raising
    // an error.
    SessionTokenContainer.TokenInfo tokenInfo = sc.getTokenInfo(token);
    if (tokenInfo != null) {
      TokenInformationParam tip = new TokenInformationParam();
      tip.setToken(token);
      tip.setUserID(tokenInfo.getUserID());
      tip.setUsername(tokenInfo.getUsername());
      return tip;
    } else {
      return null;
    }
  }
}
