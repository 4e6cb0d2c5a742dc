/*
 * Exposes single sign-on OData functions whose request and response handling, from the base class,
 * feeds one shared step. That step checks the account against the Userv1 table and, on success,
 * stores a user record in the web session before returning the token. Later calls such as
 * CurrentUser read that session user back, so they return data only after a successful
 * authentication in the same session. The remaining functions pass straight through to the SSO
 * manager, TaskUtil or the base logout.
 */
package com.sap.businessone.sld.function.w1;

import com.sap.businessone.base.BaseUser;
import com.sap.businessone.base.UserInfo;
import com.sap.businessone.odata4j.annotation.WebGet;
import com.sap.businessone.odata4j.annotation.WebInvoke;
import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.function.SSOBaseService;
import com.sap.businessone.sld.model.w1.Userv1;
import com.sap.businessone.sld.taskframework.util.TaskUtil;
import com.sap.businessone.sld.utils.UserInfoHelper;

import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class WaveOneService extends SSOBaseService {

  private static final Logger log = LoggerFactory.getLogger(WaveOneService.class);

  /**
   * Matches stored names against the lowercased account, so an account "Alice" finds a row named
   * "alice". An empty result is turned into null, so callers test only for null.
   */
  private List<Userv1> queryV1UserListByAccount(String account) {
    EntityManager em = JPASession.currentEntityManager();
    String querySql = "select u from Userv1 u where u.name = lower(:account)";
    TypedQuery<Userv1> query =
        em.createQuery(querySql, Userv1.class).setParameter("account", account);
    List<Userv1> result = null;
    if (query != null) {
      result = query.getResultList();
    }

    if (CollectionUtils.isEmpty(result)) {
      return null;
    }
    return result;
  }

  /**
   * Returns the token to pass on, or null to refuse. A null or empty map gives null, as does no
   * matching user or a user that is deleted or has status Inactive in any letter case.
   */
  private String processingAuthResponse(Map<String, Object> authMap) {
    if (authMap == null || authMap.isEmpty()) {
      return null;
    }

    String account = (String) authMap.get("ACCOUNT");
    String token = (String) authMap.get("TOKEN");
    boolean continueProcessing = (Boolean) authMap.get("CONTINUE_PROCESSING");
    // When the map asks to continue processing, the token goes back at once, with no database
    // check and no session user.
    if (continueProcessing) {
      return token;
    }
    // check account info with DB
    if (account == null || account.equals("")) {
      // A missing or empty account also returns the token without setting up a session user.
      return token;
    }
    List<Userv1> userList = queryV1UserListByAccount(account);
    if (userList == null) {
      return null;
    }

    // Only the first match is used when several rows share the name.
    Userv1 user = userList.get(0);
    if (user == null || user.getDeleted() || user.getStatus().equalsIgnoreCase("Inactive")) {
      return null;
    }

    // Create User Info
    UserInfo userinfo = User2UserInfo(account, user);
    // setup SessionInfo to current Web Session
    UserInfoHelper.setUserInfo(userinfo, "2");

    log.info("Authenticate account in session is :" + account);
    return token;
  }

  /**
   * Copies the deleted flag, id and status from the row but takes the name from the account as
   * supplied, not from the stored row. The single role id is wrapped in a one-element array.
   */
  private UserInfo User2UserInfo(String account, Userv1 user) {
    BaseUser userinfo = new BaseUser();
    userinfo.setDeleted(user.getDeleted());
    userinfo.setId(user.getId());
    userinfo.setName(account);
    userinfo.setStatus(user.getStatus());
    userinfo.setRoleId(new Integer[] {user.getRoleId()});
    return userinfo;
  }

  @WebGet
  @WebMethod(name = "AcceptAuthenticateRequest", parameters = {"authenticateRequest"})
  public String acceptAuthenticateRequest(String authenticateRequest) throws ODataServiceException {
    Map<String, Object> authMap = super.acceptAuthRequest(authenticateRequest);
    return processingAuthResponse(authMap);
  }


  @WebGet
  @WebMethod(name = "AcceptClientResponse", parameters = {"clientResponse"})
  public String acceptClientResponse(String clientResponse) throws ODataServiceException {
    Map<String, Object> authMap = super.acceptAuthResponse(clientResponse);
    return processingAuthResponse(authMap);
  }

  @WebMethod(name = "CurrentUser")
  public List<Userv1> currentUserV1() {
    // Looks up the rows for the user name held in the session. With no session user, or no
    // matching row, the result is null.
    String userName = UserInfoHelper.getUserName();
    if (StringUtils.isEmpty(userName)) {
      return null;
    }
    return queryV1UserListByAccount(userName);
  }

  @Deprecated
  @WebMethod(name = "UpdateTaskStatus", parameters = {"taskId", "status"})
  public Integer updateTaskStatus(Integer taskId, String status) {
    TaskUtil.changeTaskStatus(taskId, status);
    // Echoes the given task id back unchanged after TaskUtil has been asked to change its status.
    return taskId;
  }

  @WebMethod(name = "ServicePrincipalName")
  public String servicePrincipalName() {
    return this.getSSOMgr().getServicePrincipalName();
  }

  @WebInvoke
  @WebMethod(name = "GetDomainName")
  public String getDomainName() {
    String domainName = this.getSSOMgr().getDomainName();
    // A null or empty domain name is reported as ODataServiceException 6003 instead of being
    // returned.
    if (StringUtils.isEmpty(domainName)) {
      throw new ODataServiceException(6003);
    }
    return domainName;
  }

  @Override
  @WebMethod(name = "Logout")
  public void logout() {
    super.logout();
  }
}
