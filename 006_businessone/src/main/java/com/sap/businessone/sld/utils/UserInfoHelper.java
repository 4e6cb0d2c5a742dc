/*
 * Works out which user a request acts as, from the login user stored in the HTTP session and the
 * optional Impersonate and ImpersonateUserType headers, and writes or clears login attributes in
 * that session. getUserInfo starts from the session user returned by getUnImpersonatedUserInfo.
 * Only for a cloud operator who sends a non-empty Impersonate header does it swap in a Business
 * One user or a system user. The on-premise Business One case parses a "server##company##user"
 * string and looks up the server, company and user group through JPA before AuthenticationService
 * builds the user. Session keys written by setUserInfo and setPrivAccount are the ones read back
 * by getUnImpersonatedUserInfo and getPrivAccount.
 */
package com.sap.businessone.sld.utils;

import com.sap.businessone.base.UserInfo;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.sld.constants.ErrorConstant;
import com.sap.businessone.sld.function.AuthenticationService;
import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.businessone.sld.model.Grp;
import com.sap.businessone.sld.system.SystemGlobalSetting;
import com.sap.businessone.sld.userManagement.PrivilegeAccount;
import com.sap.odataframework.ac.jpa.IRowDataAccessControlEntityManager;
import com.sap.odataframework.annotation.Mock;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

import javax.persistence.EntityManager;
import javax.servlet.http.HttpSession;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mock
public class UserInfoHelper {
	private static final Logger log = LoggerFactory.getLogger(UserInfoHelper.class);

	public static HttpSession getSession() {
		return WebContext.getSession();
	}

	public static HttpSession getNewSession() {
		return WebContext.getNewSession();
	}

	/**
	 * Get login SBO user info from impersonate param
	 *
	 * @param impersonate
	 * @return SBO user info or null if parsing failed
	 */
	public static UserInfo getSBOUserInfoFromImpersonate(String impersonate) {
		// The limit of 3 keeps any later "##" inside the user part, so "SRV##CO##a##b" gives
		// ["SRV", "CO", "a##b"]. With fewer than three parts, user stays null and the method
		// returns null without querying the database.
		String[] tokens = impersonate.split("##", 3);
		UserInfo user = null;
		if (tokens.length == 3) {
			String dbserverName = tokens[0];
			String companyName = tokens[1];
			String b1user = tokens[2];
			// This stays empty when the user part is empty or decoding fails, and an empty value
			// later leads to error 1006 instead of a built user.
			String b1userResult = "";
			if (StringUtils.isNotEmpty(b1user)) {
				log.info("Impersonate string from Http header: " + impersonate);
				try {
					b1userResult = URLDecoder.decode(b1user, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					log.error("Decode impersonate string error", e);
				}
				log.info("Impersonate string after URL decoding: " + b1userResult);
			}
			// validate database server/company and retrieve company
			EntityManager em = JPASession.getEntityManager();
			// When the entity manager is a row-data access-control wrapper, the lookups below run
			// on its target's delegate instead of through the wrapper.
			if (IRowDataAccessControlEntityManager.class.isAssignableFrom(em.getClass())) {
				IRowDataAccessControlEntityManager wrapper = (IRowDataAccessControlEntityManager)em;
				em = (EntityManager)wrapper.getTargetEntityManager().getDelegate();
			}

			List<DBServerInstance> d1 = em.createQuery("SELECT d FROM DBServerInstance d WHERE  d.name=:serverName", DBServerInstance.class)
					.setParameter("serverName", dbserverName).getResultList();
			if (CollectionUtils.isEmpty(d1)) {
				throw new ODataServiceException(ErrorConstant.DBInstanceNotExists, new Object[]{dbserverName});
			}
			// If several servers share the name, only the first row is used; the company lookup
			// below does the same.
			DBServerInstance dbserver = d1.get(0);
			List<CompanyDB> c1 = em
					.createQuery("SELECT c FROM CompanyDB c WHERE c.dbSvrInstance.id=:id AND c.name=:companyName",
							CompanyDB.class)
					.setParameter("id", dbserver.getId())
					.setParameter("companyName", companyName)
					.getResultList();
			if (CollectionUtils.isEmpty(c1)) {
				throw new ODataServiceException(2002);
			}
			CompanyDB companyDB = c1.get(0);

			// retrieve SAP Business One User group
			Grp group = em
					.createQuery("SELECT g FROM Grp g WHERE g.name=:name", Grp.class)
					.setParameter("name", "SAP Business One User")
					.getResultList().get(0);

			AuthenticationService authService = WebContext.getBeanFactory()
					.getBean(AuthenticationService.class);
			// The group comes from get(0) on the result list, which throws on an empty list rather
			// than returning null, so this check mostly rejects an empty decoded user name with
			// error 1006.
			if (group != null && StringUtils.isNotEmpty(b1userResult)) {
				user = authService.buildSBOUserInfo(dbserver, companyDB, b1userResult, group, true);
			}else{
				throw new ODataServiceException(1006);
			}
		}
		return user;
	}

	/**
	 * Returns null both for null input and when UTF-8 decoding fails.
	 */
	private static String doURLDecode(String value) {
		if (value == null) {
			return value;
		} else {
			try {
				return URLDecoder.decode(value, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				log.error("URL decode string error", e);
			}
		}
		return null;
	}
	
	public static UserInfo getUserInfo() {
		if (WebContext.getHttpServletRequest() == null) {
			return null; // called outside an HTTP request, directly return empty user info
		}
		
		String impersonateType = WebContext.getHttpServletRequest().getHeader("ImpersonateUserType");
		String impersonateStr = WebContext.getHttpServletRequest().getHeader("Impersonate");
		String impersonate = "";
		if (StringUtils.isNotEmpty(impersonateStr)) {
			log.info("Impersonate string from Http header: " + impersonateStr);
			try {
				// If decoding fails, impersonate stays empty, so no impersonation is attempted.
				impersonate = URLDecoder.decode(impersonateStr, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				log.error("Decode impersonate string error", e);
			}
			log.info("Impersonate string after URL decoding: " + impersonate);
		}

		UserInfo realUser = getUnImpersonatedUserInfo();
		UserInfo user = realUser;
		
		// Impersonation applies only when a session user exists, the decoded header is non-empty
		// and that user is a cloud operator; in every other case the session user is returned as
		// is.
		if(realUser !=null && StringUtils.isNotEmpty(impersonate) && realUser.isCloudOperator()){
			AuthenticationService authService = WebContext.getBeanFactory().getBean("AuthenticationService",
					AuthenticationService.class);
			// Comparing against the constant avoids a null check on the type header; a missing or
			// unknown type ends in error 202.
			if("B1User".equalsIgnoreCase(impersonateType)){
				//impersonates a OnDemand SB1 user
				if (SystemGlobalSetting.isOnDemand()) {
					if(log.isDebugEnabled()){
						log.debug("Impersonate string from Http header: " + impersonate);
					}
					// The header was already decoded once above, so on-demand strings are decoded
					// twice; for example, "%2541" becomes "%41" and then "A".
					impersonate = doURLDecode(impersonate);
					if(log.isDebugEnabled()){
						log.debug("Impersonate string after URL decoding: " + impersonate);
					}
					UserInfo b1userinfo = authService.getSBOUserInfoFromImpersonate(impersonate);
					if(b1userinfo!=null){
						user = b1userinfo;
					}
				}
				
				//			impersonates a OnPremise SB1 user
				if (SystemGlobalSetting.isOnPremise()) {
					// The on-premise path parses the once-decoded string locally. A null result
					// (not three parts) falls through to the final return, which gives the
					// on-demand result if one was set, or else the operator.
					UserInfo impersonateUser = getSBOUserInfoFromImpersonate(impersonate);
					if (impersonateUser != null) {
						return impersonateUser;
					}
				}
			}else if("SystemUser".equalsIgnoreCase(impersonateType)){
//				impersonates a system user 
				String currentusername = user.getName();
				
				// Strips a backslash prefix, turning "DOMAIN\alice" into "alice", so the
				// comparison below uses the bare name. An equal name returns the operator
				// unchanged; any other name loads that system user without a password.
				int index = currentusername.lastIndexOf('\\');
				if(index !=-1){
					currentusername = currentusername.substring(index+1);
				}
				if(!impersonate.equals(currentusername))
					user = authService.getSystemUserInfoWithoutPassword(impersonate);
				return user;
			}else{
				throw new ODataServiceException(202);
			}
		}
		
		return user;
	}

	/**
	 * Returns null when getUserInfo does, for example outside a request or with no logged-in user.
	 */
	public static String getUserName(){
		UserInfo user = getUserInfo();
		if(user!=null){
			return user.getName();
		}else{
			return null;
		}
		
	}
	/**
	 * get user info without any impersonation 
	 */
	public static UserInfo getUnImpersonatedUserInfo() {
		HttpSession session = getSession();
		// Returns null when there is no session or no LOGIN_USER_INFO attribute.
		return session != null ? (UserInfo) session.getAttribute("LOGIN_USER_INFO") : null;
	}

	public static void setUserInfo(UserInfo user, String loginType) {
		// Writes go to the session from getNewSession, which clearUserInfo also uses, while reads
		// use getSession.
		HttpSession session = getNewSession();
		log.debug("current session ID:" + session.getId());
		session.setAttribute("LOGIN_STATUS", true);
		session.setAttribute("LOGIN_TYPE", loginType);
		session.setAttribute("LOGIN_USER_INFO", user);
	}

	public static void clearUserInfo() {
		HttpSession session = getNewSession();
		log.debug("current session ID:" + session.getId());
		// LOGIN_STATUS is set to false rather than removed, while the other login keys are
		// deleted.
		session.setAttribute("LOGIN_STATUS", false);
		session.removeAttribute("LOGIN_USER_INFO");
		session.removeAttribute("LOGIN_TYPE");
		session.removeAttribute("LOGIN_PRIV_ACCOUNT");
		session.removeAttribute("LOGIN_CREDENTIAL_STATUS");
		session.removeAttribute("SECURITY_TOKEN");
		log.info("----------Logout was called!!!-------------");
	}

	public static void setPrivAccount(PrivilegeAccount account,Boolean rememberCredential) {
		// A session must already exist; if getSession returns null, the getId call throws.
		HttpSession session = getSession();
		log.debug("current session ID:" + session.getId());
		session.setAttribute("LOGIN_PRIV_ACCOUNT", account);
		session.setAttribute("LOGIN_CREDENTIAL_STATUS",rememberCredential);
	}

	public static PrivilegeAccount getPrivAccount() {
		HttpSession session = getSession();
		PrivilegeAccount uah = (PrivilegeAccount) session.getAttribute("LOGIN_PRIV_ACCOUNT");
		if(null != uah) {
			// The remembered-credential flag is copied onto the account on every read and may be
			// null if setPrivAccount never stored it.
			uah.setRememberCredencial((Boolean)session.getAttribute("LOGIN_CREDENTIAL_STATUS"));
		}
		return uah;
	}
}
