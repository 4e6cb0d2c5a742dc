/*
 * Keeps the logged-in user and the privilege account in the HTTP session and resolves the
 * effective user for each request. getUserInfo starts from the session's LOGIN_USER_INFO. When the
 * request carries an Impersonate header and the real user is a cloud operator, it swaps in a
 * B1User built by AuthenticationService from database lookups. setUserInfo and clearUserInfo write
 * to the session from getNewSession, while the privilege-account methods and getUserInfo use
 * getSession.
 */
package com.sap.businessone.sld.utils;

import com.sap.businessone.base.UserInfo;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.sld.function.AuthenticationService;
import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.businessone.sld.model.Grp;
import com.sap.businessone.sld.userManagement.PrivilegeAccount;
import com.sap.odataframework.ac.jpa.IRowDataAccessControlEntityManager;
import com.sap.odataframework.annotation.Mock;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

import javax.persistence.EntityManager;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

@Mock
public class UserInfoHelper {
	
    private static final Logger log=LoggerFactory.getLogger(UserInfoHelper.class);

	public static HttpSession getNewSession(){
		return WebContext.getNewSession();
	}

	public static HttpSession getSession(){
		return WebContext.getSession();
	}

    /**
     * Returns null outside a request. The header is URL-decoded as UTF-8; if decoding fails,
     * impersonate stays empty and no impersonation happens. Without impersonation, or when the
     * user is not a cloud operator, the session user is returned unchanged.
     */
    public static UserInfo getUserInfo() {
    	if (WebContext.getHttpServletRequest() == null) return null;
    	String impersonateStr = WebContext.getHttpServletRequest().getHeader("Impersonate");
		String impersonate = "";
		if (org.apache.commons.lang.StringUtils.isNotEmpty(impersonateStr)) {
			log.info("Impersonate string from Http header: " + impersonateStr);
			try {
				impersonate = URLDecoder.decode(impersonateStr, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				log.error("Decode impersonate string error", e);
			}
			log.info("Impersonate string after URL decoding: " + impersonate);
		}
		String impersonateType=WebContext.getHttpServletRequest().getHeader("ImpersonateUserType");

        UserInfo realUser = getUnImpersonatedUserInfo();
        UserInfo user = realUser;
        if (realUser!=null && org.apache.commons.lang.StringUtils.isNotEmpty(impersonate)
				&& realUser.isCloudOperator()) {
        	// If the entity manager is an IRowDataAccessControlEntityManager, the lookups below
        	// run on its target manager's delegate instead of on the wrapper.
        	EntityManager em=JPASession.getEntityManager();
        	if(IRowDataAccessControlEntityManager.class.isAssignableFrom(em.getClass())){
        		IRowDataAccessControlEntityManager wrapper=(IRowDataAccessControlEntityManager)em;
        		em=(EntityManager)wrapper.getTargetEntityManager().getDelegate();  
        	}
        	AuthenticationService authService=(AuthenticationService) WebContext.getBeanFactory().getBean(AuthenticationService.class);
        	if("B1User".equalsIgnoreCase(impersonateType)){
    			//DBServerName##CompanyDBName##B1UserName
        		String[] tokens=impersonate.split("##", 3);
        		if(tokens.length==3){
        			String dbserverName=tokens[0];
        			String companyName = tokens[1];
        			String b1user = tokens[2];
        			List<DBServerInstance> dbServers=em.createQuery("SELECT d FROM DBServerInstance d WHERE  d.name=:serverName", DBServerInstance.class).setParameter("serverName", dbserverName).getResultList();
        			// An unknown server or company ends the call with an ODataServiceException.
        			// The company must belong to the server that was found, not merely share its
        			// name.
        			if(CollectionUtils.isEmpty(dbServers)) throw new ODataServiceException(801, dbserverName);
        			DBServerInstance dbserver=dbServers.get(0);
        			List<CompanyDB> companies=em.createQuery("SELECT c FROM CompanyDB c WHERE c.dbSvrInstance.id=:id AND c.name=:companyName", CompanyDB.class).setParameter("id", dbserver.getId()).setParameter("companyName", companyName).getResultList();
        			if(CollectionUtils.isEmpty(companies)) throw new ODataServiceException(2002);
        			CompanyDB companyDB = companies.get(0);
        			Grp group=em.createQuery("SELECT g FROM Grp g WHERE g.name=:name", Grp.class).setParameter("name", "SAP Business One User").getResultList().get(0);
        			if(group==null || !org.apache.commons.lang.StringUtils.isNotEmpty(b1user)) throw new ODataServiceException(1006);
        			user=authService.buildSBOUserInfo(dbserver, companyDB, b1user,group,true);
        		}
        	}else if("SytemUser".equalsIgnoreCase(impersonateType)){
        		throw new ODataServiceException(202);
        	}else {
        		throw new ODataServiceException(202);
        	}
        }
        return user;
    }

	public static String getUserName(){
		UserInfo user = getUserInfo();
		if (user != null){
			return user.getName();
		}
		return null;
	}


	private static UserInfo getUnImpersonatedUserInfo() {
		HttpSession session = getSession();
		return session != null?((UserInfo) session.getAttribute("LOGIN_USER_INFO")):null;
    }

    /**
     * Sets the login status, type and user on the session from getNewSession; getUserInfo later
     * reads LOGIN_USER_INFO through getSession.
     */
    public static void setUserInfo(UserInfo user, String loginType) {
		HttpSession session = getNewSession();
		log.info("Login");
		session.setAttribute("LOGIN_STATUS", true);
		session.setAttribute("LOGIN_TYPE", loginType);
		session.setAttribute("LOGIN_USER_INFO", user);
    }

    /**
     * Removes every login attribute, including the privilege account and SECURITY_TOKEN, but keeps
     * LOGIN_STATUS and sets it to false.
     */
    public static void clearUserInfo() {
		HttpSession session = getNewSession();
		log.info("Logout");
		session.setAttribute("LOGIN_STATUS", false);
		session.removeAttribute("LOGIN_USER_INFO");
		session.removeAttribute("LOGIN_TYPE");
		session.removeAttribute("LOGIN_PRIV_ACCOUNT");
		session.removeAttribute("LOGIN_CREDENTIAL_STATUS");
		session.removeAttribute("SECURITY_TOKEN");
	}

	public static void setPrivAccount(PrivilegeAccount account,
			Boolean rememberCredential) {
		HttpSession session = getSession();
		log.info("Login");
		session.setAttribute("LOGIN_PRIV_ACCOUNT", account);
		session.setAttribute("LOGIN_CREDENTIAL_STATUS", rememberCredential);

	}

	/**
	 * Copies the stored remember-credential flag onto the account on every read, so it reflects
	 * the latest setPrivAccount call. A missing account gives null.
	 */
	public static PrivilegeAccount getPrivAccount() {
		HttpSession session = getSession();
		PrivilegeAccount account = (PrivilegeAccount) session.getAttribute("LOGIN_PRIV_ACCOUNT");
		if(null != account){
			account.setRememberCredencial((Boolean)  session.getAttribute("LOGIN_CREDENTIAL_STATUS"));
		}
		return account;
	}
}
