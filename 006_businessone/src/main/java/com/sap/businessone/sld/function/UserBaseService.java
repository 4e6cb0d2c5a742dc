/*
 * Exposes OData functions that manage users and the OS accounts, named users, service users and B1
 * company users bound to them, working through the injected DAOs and JPA queries on the current
 * entity manager. Static factories build entities with ids from IdGenerator without persisting
 * them, and the instance methods then persist them in order: user first, then group, then binding,
 * so each binding refers to a stored user. Group membership is kept on both sides, in the user's
 * group list and in the group's user list, and each mutating method persists both ends. The
 * on-premise and on-demand settings in SystemGlobalSetting change how OS bindings store the domain
 * and how system user names are returned. Two query interceptors change secret fields on every
 * returned row.
 */
package com.sap.businessone.sld.function;

import com.sap.businessone.dbconnection.DBConnectionFactory;
import com.sap.businessone.odata4j.annotation.ODataContext;
import com.sap.businessone.odata4j.annotation.QueryInterceptor;
import com.sap.businessone.odata4j.annotation.WebGet;
import com.sap.businessone.odata4j.annotation.WebInvoke;
import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.odata4j.config.ODataService;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.ODataServiceExceptionData;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.odata4j.producer.jpa.IdGenerator;
import com.sap.businessone.sbo.SBOAuthenticationManager;
import com.sap.businessone.sld.ac.auth.ICurrentUserIdentityManager;
import com.sap.businessone.sld.ac.auth.impl.CurrentUserIdentityManager;
import com.sap.businessone.sld.complextype.RoleParam;
import com.sap.businessone.sld.complextype.UserParam;
import com.sap.businessone.sld.constants.CharacterSet;
import com.sap.businessone.sld.constants.ErrorConstant;
import com.sap.businessone.sld.dao.impl.B1UserBindingDaoImpl;
import com.sap.businessone.sld.dao.impl.CompanyDBDaoImpl;
import com.sap.businessone.sld.dao.impl.DBServerInstanceDaoImpl;
import com.sap.businessone.sld.dao.impl.GrpDAOImpl;
import com.sap.businessone.sld.dao.impl.NamedUserBindingDAOImpl;
import com.sap.businessone.sld.dao.impl.OSUserBindingDaoImpl;
import com.sap.businessone.sld.dao.impl.ServiceUserBindingDAOImpl;
import com.sap.businessone.sld.dao.impl.UserDAOImpl;
import com.sap.businessone.sld.model.B1UserBinding;
import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.businessone.sld.model.Grp;
import com.sap.businessone.sld.model.NamedUserBinding;
import com.sap.businessone.sld.model.OSUserBinding;
import com.sap.businessone.sld.model.Role;
import com.sap.businessone.sld.model.ServiceUserBinding;
import com.sap.businessone.sld.model.User;
import com.sap.businessone.sld.system.SystemGlobalSetting;
import com.sap.businessone.sld.utils.BaseUserManager;
import com.sap.businessone.sld.utils.JDBCUtils;
import com.sap.businessone.sld.utils.LogUtils;
import com.sap.businessone.sld.utils.UserInfoHelper;
import com.sap.businessone.sso.utils.OSAccount;
import com.sap.odataframework.dao.GenericDAO;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;

/**
 * Spring singleton bean with injected collaborators; the static factories below use none of these
 * fields, while newOSUserBindingWithoutPersist needs authService to split the domain from the user
 * name.
 */
@Service(value = "UserBaseService")
public final class UserBaseService {

	private static final Logger log = LoggerFactory.getLogger(UserBaseService.class);
	
	/**
	 * Supplies a user's roles to getRoles and the OS binding of a user to
	 * getSystemUserBySBOUserOnCompany; the qualifier selects the bean named
	 * BaseUserManagerService.
	 */
	@Autowired
	@Qualifier("BaseUserManagerService")
	private BaseUserManager baseUserManager;
	
	@Autowired
	private B1UserBindingDaoImpl b1userDAO;
	
	@Autowired
	private GrpDAOImpl groupDAO;
	
	@Autowired
	@Qualifier("UserDAO")
	private UserDAOImpl userDAO;
	
	@Autowired
	private CompanyDBDaoImpl companyDAO;
	
	@Autowired
	private NamedUserBindingDAOImpl nameduserDAO;
	
	@Autowired
	private OSUserBindingDaoImpl osuserDAO;
	
	@Autowired
	private DBServerInstanceDaoImpl dbserverDAO;
	
	@Autowired
	private ServiceUserBindingDAOImpl serviceuserDAO;
	
	/**
	 * Provides the SSO manager used by OSAccount to split system user strings, the current session
	 * user, and the persistent login of new service users.
	 */
	@Autowired
	private AuthenticationService authService;
	
	/**
	 * Supplies the algorithm used to encrypt service user tokens in filterServiceUserBinding.
	 */
	@Autowired
	private SecurityConfigService configService;
	
	/**
	 * Checks B1 credentials in confirmSBOUserBinding; its return code is passed back to the caller
	 * unchanged.
	 */
	@Autowired
	private SBOAuthenticationManager sboAuthManager;
	
	/**
	 * Stores the site user password setting after changeNamedUserPassword.
	 */
	@Autowired
	private CommonService commonService;
	
	/**
	 * Group names resolved with findGroupByName. SLDADMINGROUP receives operators and service
	 * users, and it grants administrator status together with SERVICEUSERGROUP in isAdministrator.
	 * B1USERGROUP receives users created by SBO user synchronization.
	 */
	public static final String SERVICEUSERGROUP = "SAP Business One Service User";
	public static final String ANONYMOUSGROUP = "Anonymous Users";
	public static final String B1USERGROUP = "SAP Business One User";
	public static final String SLDADMINGROUP = "Cloud Operator";
	
	/**
	 * When a named user with this name changes password, the new password is also written to a
	 * global setting; the name is compared case-insensitively.
	 */
	public static final String SITE_USER_NAME = "b1siteuser";
	/**
	 * Injected by the OData framework; createOperator takes generic entity operators for User and
	 * OSUserBinding from it instead of using the typed DAOs.
	 */
	@ODataContext
	private ODataService oDataService;
	
	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "GrantOrRevokeOperator",entityType=User.class, isBindable=true,isSideEffecting=true,parameters = {"SystemUser", "Action" })
	public String addOperator(String systemUser, String action) {
		if(StringUtils.isEmpty(systemUser)){
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);
		}
		if (StringUtils.isEmpty(action)) {
			action = "grant";
		}
		action = action.toLowerCase();
		Grp group = groupDAO.findGroupByName(UserBaseService.SLDADMINGROUP);
		OSAccount osaccount = OSAccount.getOSAccount(authService.getSSOMgr(), systemUser);
		if ("grant".equalsIgnoreCase(action) && authService.checkOSUserExistence(systemUser)) {
			OSUserBinding osuser = osuserDAO.get(osaccount.getDomain(), osaccount.getUserName());
			if (osuser == null) {//no binding exists yet for this system user
				// newUser persists the user, already joined to the operator group, before the
				// binding is built, so the binding refers to a stored user.
				User user = newUser(group);
				osuser = newOSUserBindingWithoutPersist(systemUser, user);
				osuserDAO.persist(osuser);
			}
			else {
				List<Grp> groups = osuser.getUser().getGrps();
				boolean contain = false;
				// Membership is tested by group id, not by list equality. Without this check a
				// second grant would add the same group to the user twice.
				for (Grp g : groups) {
					if (g.getId().equals(group.getId())) {
						contain = true;
					}
				}
				if (!contain) {
					groups.add(group);
					group.getUsers().add(osuser.getUser());
					groupDAO.persist(group);
					userDAO.persist(osuser.getUser());
				}
			}
			return osaccount.getDomain()+"\\" + osaccount.getUserName();
		}
		else if("revoke".equalsIgnoreCase(action)){	
		 OSUserBinding osuser = osuserDAO.get(osaccount.getDomain(), osaccount.getUserName());
			if(osuser!=null) {
				// Removal goes through List.remove and so depends on Grp equality. If the user is
				// not a member nothing changes, but both entities are still persisted.
				osuser.getUser().getGrps().remove(group);
		 	group.getUsers().remove(osuser.getUser());
			groupDAO.persist(group);
			userDAO.persist(osuser.getUser());
			}
			
		}
	 return "" ;
	}
	
	
	/**
	 * Lists the operators visible to the caller. A cloud operator sees the users of the first
	 * group holding role id 1. A reseller sees the users of every group holding role id 5. Any
	 * other caller gets an empty list. Deleted users and users without an OS binding are left out.
	 * Each entry carries the single role looked up here, not the user's own roles.
	 */
	@WebMethod(name = "GetAllOperatorDetails",entityType=User.class, isBindable=true,isSideEffecting=false)
	public List<UserParam> getAllOperatorDetails(){
	ICurrentUserIdentityManager currentUser = new CurrentUserIdentityManager();
	List<User> users = new ArrayList<User>();
	Role role = new Role();
	EntityManager em = JPASession.currentEntityManager();
	
	if (currentUser.isCloudOperator()) { 
		role = em.find(Role.class, 1);
		List<Grp> grps = em.createQuery("select g from Grp g LEFT JOIN g.roles r where r.id=:id", Grp.class).setParameter("id", role.getId()).getResultList();
		// Only the first group returned is used in this branch, while the reseller branch collects
		// the users of all matching groups.
		users.addAll(grps.get(0).getUsers());
	} else if (currentUser.isReseller()){
		role = em.find(Role.class, 5);
		List<Grp> grps = em.createQuery("select g from Grp g LEFT JOIN g.roles r where r.id=:id", Grp.class).setParameter("id", role.getId()).getResultList();
		for(Grp g : grps) {
			users.addAll(g.getUsers());
		}
	}
	List<UserParam> result = new ArrayList<UserParam>();
	for(User user : users){
		if(user.getDeleted()){
			continue;
		}
		List<OSUserBinding> osusers = em.createQuery("select osuser from OSUserBinding osuser where osuser.user.id=:id", OSUserBinding.class).setParameter("id", user.getId()).getResultList();
		if((osusers!=null) && (!osusers.isEmpty())){
			// When a user has several OS bindings, only the first one returned is reported.
			OSUserBinding osuserBind = osusers.get(0);
			UserParam ctuser = new UserParam();
			ctuser.setId(user.getId());
			ctuser.setDomain(osuserBind.getDomain());
			ctuser.setSystemUsername(osuserBind.getOsUser());
			ctuser.setStatus(user.getStatus());
			// Bindings with no stored flag are reported as false rather than null.
			ctuser.setEnableSecurityCodeAuthentication(osuserBind.getEnableSecurityCodeAuthentication() == null ? false: osuserBind.getEnableSecurityCodeAuthentication());
			ctuser.setSecretKeyGenerated(osuserBind.getSecretKeyGenerated() == null ? false: osuserBind.getSecretKeyGenerated());
			RoleParam r = new RoleParam();
			r.setId(role.getId());
			r.setName(role.getName());
			List<RoleParam> roles = new ArrayList<RoleParam>();
			roles.add(r);
			ctuser.setRoles(roles);
			result.add(ctuser);
		}
	}
	return result;
	}
	
	/**
	 * Returns nothing and reads or changes no data; a caller gets a successful response whenever
	 * the request passes the framework.
	 */
	@WebGet
	@WebMethod(name = "KeepAlive",entityType=User.class, isBindable=true,isSideEffecting=false)
	public void keepAlive(){
		//do nothing
	}
	
	/**
	 * Lists every non-deleted user that has an OS binding and at least one role, reporting the
	 * first binding's system name and one role per user. The domain is not set here, unlike in
	 * getAllOperatorDetails.
	 */
	@WebMethod(name = "GetAllUserDetails",entityType=User.class, isBindable=true,isSideEffecting=false)
	public List<UserParam> getAllUserDetails() {
		log.info("get All users");
		List<UserParam> users = new ArrayList<UserParam>();
		EntityManager em = JPASession.currentEntityManager();
		List<User> us = em.createQuery("select u from User u where u.deleted=false", User.class).getResultList();
		for(User u : us){
			List<OSUserBinding> osusers = em.createQuery("select osuser from OSUserBinding osuser where osuser.user.id=:id", OSUserBinding.class).setParameter("id", u.getId()).getResultList();
			if((osusers!=null) && (!osusers.isEmpty())) {
				OSUserBinding osuserBind = osusers.get(0);
				// pick the role with the lowest id among all the user's groups
				Role role = null;
				List<Grp> userGrps = u.getGrps();
				// Starting at Integer.MAX_VALUE makes the first role seen win until a lower id
				// appears; for example, groups holding roles 3 and 2 yield role 2.
				int roleId = Integer.MAX_VALUE;
				for (Grp userGrp : userGrps) {
					List<Role> grpRoles = userGrp.getRoles();
					for (Role grpRole : grpRoles) {
						if (grpRole.getId() < roleId) {
							role = grpRole;
							roleId = role.getId();
						}
					}
				}
				// A user whose groups hold no roles is skipped entirely.
				if(role == null) {
					continue;
				}
				UserParam ctuser = new UserParam();
				ctuser.setId(u.getId());
				ctuser.setSystemUsername(osuserBind.getOsUser());
				ctuser.setStatus(u.getStatus());
				RoleParam r = new RoleParam();
				r.setId(role.getId());
				r.setName(role.getName());
				List<RoleParam> roles = new ArrayList<RoleParam>();
				roles.add(r);
				ctuser.setRoles(roles);
				users.add(ctuser);
			}
		}
		return users;
	}
	
	/**
	 * Creates an operator with an OS binding. A blank domain defaults to the SSO manager's domain.
	 * Missing input throws ParameterNotFound, and code 4200 is thrown when a non-deleted user
	 * already has a binding with the same name and domain.
	 */
	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "CreateOperator",  entityType=User.class, isBindable=true, isSideEffecting=true, parameters="Operator")
	public  void createOperator(UserParam ctUser){
		if ((ctUser == null)||(ctUser.getSystemUsername()==null)){
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);
		}
		//check if there is already a user with the same system username
		EntityManager em = JPASession.currentEntityManager();
		if(StringUtils.isBlank(ctUser.getDomain())){
			ctUser.setDomain(authService.getSSOMgr().getDomainName());
		}
		OSUserBinding osUserBinding = null;
		User user = null ;
		// Stored OS names are lowercase (see the setOsUser call below), so only the parameter is
		// lowered for the name. The domain is lowered on both sides.
		List<OSUserBinding> osUserBindingIte = em.createQuery("select o from OSUserBinding o where o.osUser = lower(:name) and lower(o.domain) = lower(:domain) and o.user.deleted=false", OSUserBinding.class).setParameter("domain", ctUser.getDomain()).setParameter("name", ctUser.getSystemUsername()).getResultList();
		if (CollectionUtils.isNotEmpty(osUserBindingIte)){
			throw new ODataServiceException(4200 , ctUser.getSystemUsername());
		}
			//add a new user
		user = new User();
		user.setStatus( ctUser.getStatus() == null ? "Active" : ctUser.getStatus());
		user.setDeleted(false);
		
		// Ids come from IdGenerator and not from the database, so they must be set before persist.
		Integer userId = IdGenerator.getIdGenerator().getNextId(User.class);
		user.setId(userId);
		GenericDAO<User> userDao = oDataService.getEntityOperator(User.class);
		// The new user joins every group that holds role id 1, but only the first such group gets
		// the user added to its own user list.
		Role role = em.find(Role.class, 1);
		List<Grp> grps = em.createQuery("select g from Grp g LEFT JOIN g.roles r where r.id=:id", Grp.class).setParameter("id", role.getId()).getResultList();
		user.setGrps(grps);
		userDao.persist(user);
		Grp group = grps.get(0);
		List<User> users = group.getUsers(); 
		if(users==null){
			users = new ArrayList<User>();
			group.setUsers(users);
		}
		users.add(user);
		
		osUserBinding = new OSUserBinding();
		// Lowercasing here is what the duplicate query above relies on when it compares against
		// lower(:name).
		osUserBinding.setOsUser(ctUser.getSystemUsername().toLowerCase());
		osUserBinding.setDomain(ctUser.getDomain());
		osUserBinding.setUser(user);
		int ouId = IdGenerator.getIdGenerator().getNextId(OSUserBinding.class);
		osUserBinding.setId(ouId);
		osUserBinding.setUser(user);
		GenericDAO<OSUserBinding> osUserBindingDao = oDataService.getEntityOperator(OSUserBinding.class);
		osUserBindingDao.persist(osUserBinding);
	}
	
	
	/**
	 * Returns the roles from the user manager. When it has none, the method falls back to the
	 * union of the roles of the user's groups, collected through a set so a role shared by two
	 * groups appears once under Role equality. A null user gives null.
	 */
	@WebMethod(name = "GetRoles", parameters = "User",isBindable = true, isSideEffecting = false)
	public Collection<Role> getRoles(User user) {
		if(null == user)
			return null;
		List<Role> roleList = baseUserManager.getUserRoles(user.getId());
		if(roleList == null || roleList.isEmpty()) {
			Set<Role> tmpRoles = new HashSet<Role>();
			user.getGrps().stream().forEach(grp -> {
				tmpRoles.addAll(grp.getRoles());
			});
			roleList = tmpRoles.stream().collect(Collectors.toList());
		}
		if(log.isDebugEnabled()) {
			log.debug(String.format("User[%s] has roles: %s", user.getId(), roleList));
		}
		return roleList;
	}  
	
	/**
	 * True when any of the user's roles has the same id as a role linked to a permission item with
	 * the given name. For example, user roles {2, 4} and permission roles {4} give true. Any
	 * permission name is accepted, not only upload permissions.
	 */
	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "ValidatePermission", parameters = { "User", "PermissionName" }, isBindable = true, isSideEffecting = false)
	public boolean validateDBUploadPermission(User user, String permissionName) {
		
		Collection<Role> roles = getRoles(user);
		EntityManager em = JPASession.currentEntityManager();
		// search roles that have the given permission
		List<Role> necessaryRoles = em.createQuery("select r from Role r LEFT JOIN r.permissionItems p where p.name=:name", Role.class).setParameter("name", permissionName).getResultList();
		
			for (Iterator<Role> iterator = roles.iterator(); iterator.hasNext();) {
				Role role = iterator.next();
				Integer id = role.getId();
				for (Iterator<Role> iterator2 = necessaryRoles.iterator(); iterator2.hasNext();) {
					Role roleN = iterator2.next();
					if (Objects.equals(roleN.getId(), id)) {
						return true;
					}
				}
			}
		return false;
	}
	
	/**
	 * Missing input throws ParameterNotFound. In on-demand mode administrators pass without any
	 * binding check. Otherwise access needs a B1 binding whose company name and server instance
	 * name both match case-insensitively.
	 */
	@WebInvoke(method=HttpMethod.GET)
	@WebMethod(name = "CanAccessCompany",entityType=User.class,parameters= { "User","DBInstance","CompanyDB" }, isBindable = true, isSideEffecting = false)
	public boolean canAccessCompany(User user, String dbserverName,
			String companyDBName) {
		if (user == null || StringUtils.isEmpty(dbserverName)
				|| StringUtils.isEmpty(companyDBName)) {
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);
		}
		if (SystemGlobalSetting.isOnDemand() && isAdministrator(user)) {
			return true;
		}
		List<B1UserBinding> bindings = user.getB1UserBindings();
		for (B1UserBinding i : bindings) {
			CompanyDB companyDB = i.getCompanydb();
			if (companyDB.getName().equalsIgnoreCase(companyDBName)
					&& companyDB.getDbSvrInstance().getName()
							.equalsIgnoreCase(dbserverName)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Resets a named user's password after the caller proves knowledge of the stored DB
	 * credentials of the given server instance. It returns false, without throwing, when the
	 * request is not local, when the instance uses a trusted connection or has no stored
	 * credentials, when the credentials differ, or when the named user does not exist.
	 */
	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "ResetNamedUserPassword", entityType=NamedUserBinding.class,parameters = { "DBInstance", "DBUser", "DBPassword","NamedUser", "NewPassword" }, isBindable = true, isSideEffecting = true)
	public boolean changeNamedUserPasswordByDBCredentialLocally(String dbName,
			String dbUser, String dbPassword, String namedUserName,
			String newPassword) {
		if (StringUtils.isEmpty(dbName) || StringUtils.isEmpty(dbUser)
				|| StringUtils.isEmpty(dbPassword)
				|| StringUtils.isEmpty(namedUserName)
				|| StringUtils.isEmpty(newPassword)) {
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);
		}
		// only allowed for requests coming from the local machine
		String remoteAddr = WebContext.getHttpServletRequest().getRemoteAddr();
		String localAddr = WebContext.getHttpServletRequest().getLocalAddr();
		// The addresses are compared as strings, so a request passes only when its remote and
		// local addresses are reported identically.
		if (!remoteAddr.equalsIgnoreCase(localAddr)) {
			return false;
		}
		DBServerInstance dbserver = dbserverDAO.get(dbName);
		String realDBUser = dbserver.getUserName();
		String realDBPassword = dbserver.getPassword();
		// The DB user name is compared case-insensitively against the trimmed input; the password
		// must match exactly.
		if (dbserver.getIsTrustedConnection()
				|| StringUtils.isEmpty(realDBUser)
				|| StringUtils.isEmpty(realDBPassword)
				|| !realDBUser.equalsIgnoreCase(dbUser.trim())
				|| !realDBPassword.equals(dbPassword)) {
			return false;
		}
		NamedUserBinding namedUser = nameduserDAO.get(namedUserName);
		if (namedUser != null) {
			NamedUserBindingDAOImpl.setNamedUserPassword(namedUser, newPassword);
			nameduserDAO.merge(namedUser);
			return true;
		}
		return false;
	}
	
	/**
	 * Checks oldPwd against the stored password through the DAO helper, then stores newPwd through
	 * the same helper and merges. A wrong old password returns false without changes. Missing
	 * passwords throw ParameterNotFound.
	 */
	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "ChangePassword",parameters = { "NamedUserBinding","OldPassword", "NewPassword" }, isBindable = true, isSideEffecting = true)
	public boolean changeNamedUserPassword(NamedUserBinding namedUser, String oldPwd, String newPwd) {
	
			
		if (StringUtils.isEmpty(oldPwd) || StringUtils.isEmpty(newPwd)) {
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);
		}else if (!NamedUserBindingDAOImpl.verifyPassword(namedUser.getPassword(), oldPwd)) {
			return false;
		}
		NamedUserBindingDAOImpl.setNamedUserPassword(namedUser, newPwd);
		nameduserDAO.merge(namedUser);
		// for the site user, also store the new password in the site user password setting
		if (SITE_USER_NAME.equalsIgnoreCase(namedUser.getUsername())) {
			commonService.addGlobalSetting("CentralDeployment.SiteUserPwd",
			newPwd, "string", true);
		}
		return true;
	}
	
	/**
	 * Marks a B1 user binding confirmed once it is shown to belong to the system user and the B1
	 * credentials authenticate. Without a system user, the current session user is used. The
	 * authenticator's code is returned; only 0 sets the flag and saves, and other codes return
	 * without changes.
	 */
	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "Confirm",parameters = { "DBInstance", "CompanyDB", "SBOUser",
			"Password", "SystemUser" }, isBindable = false, isSideEffecting = true)
	public int confirmSBOUserBinding(String serverName, String company,	String b1user, String password, String systemUser) {
		if (StringUtils.isEmpty(serverName) || StringUtils.isEmpty(company)	|| StringUtils.isEmpty(b1user)) {
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);
		}
		serverName = serverName.trim();
		company = company.trim();
		b1user = b1user.trim();

		User user = null;
		OSUserBinding osuser = null;
		if (StringUtils.isEmpty(systemUser)) {
			// no system user given, use the currently logged-in user
			user = authService.getCurrentUser();
			if (user == null) {
				throw new ODataServiceException(200);
			}
			osuser = osuserDAO.osuserBindingOfUser(user);
			if (osuser == null) {
				throw new ODataServiceException(200);
			}
		} else {
			OSAccount osAccount = OSAccount.getOSAccount(authService.getSSOMgr(), systemUser); 
			osuser = osuserDAO.get(osAccount.getDomain(), osAccount.getUserName());
			if (osuser == null) {
				throw new ODataServiceException(200);
			}
			user = osuser.getUser();
		}
		DBServerInstance dbServerInstance = dbserverDAO.get(serverName);
		if (dbServerInstance == null) {
			throw new ODataServiceException(ErrorConstant.DBInstanceNotExists);
		}

		CompanyDB companyDB = companyDAO.companyOnDB(dbServerInstance, company);
		if (companyDB == null) {
			throw new ODataServiceException(2002);
		}

		// The binding is looked up with the name passed through extractSBOUser, while
		// authentication below receives the trimmed name as given.
		B1UserBinding b1userBinding = b1userDAO.b1userBindingOnCompany(SBOAuthenticationManager.extractSBOUser(b1user), companyDB);
		if (b1userBinding == null) {
			throw new ODataServiceException(1004, b1user, companyDB.getName());
		}
			
		// A binding owned by a different user cannot be confirmed by this caller; the method
		// throws 1006.
		if (!b1userBinding.getUser().getId().equals(user.getId())) {
			throw new ODataServiceException(1006);
		}
		int ret = sboAuthManager.authenticateUser(dbServerInstance,company, b1user, password);
		if (ret == 0) {
			b1userBinding.setConfirmed(true);
			b1userDAO.persist(b1userBinding);
		}
		return ret;
	}
	
	/**
	 * Reads the DomainUser column for one B1 user from the OUSR table of the company database.
	 * There are three outcomes: an empty Optional when no row exists, an empty string when the
	 * row's value is null or empty, and otherwise the stored value. A SQL failure becomes error
	 * 806 naming the instance, and the resources are closed in every case.
	 */
	private Optional<String> getDomainUserInCompanyDB(final DBServerInstance dbInstance, final CompanyDB company, final String b1user) {
		Connection conn = null;
		PreparedStatement preStmt = null;
		ResultSet rs = null;
		
		String domainUser = null;
		try {
			conn = DBConnectionFactory.createConnection(dbInstance, company.getName(), 0);
			preStmt = conn.prepareStatement("SELECT \"DomainUser\" FROM OUSR WHERE USER_CODE=?");
			preStmt.setString(1,b1user);
			rs = preStmt.executeQuery();
			if(rs.next()) {
				domainUser = rs.getString("DomainUser");
				if(domainUser == null || domainUser.isEmpty()) {
					return Optional.of("");
				} 
			}
			return Optional.ofNullable(domainUser);
		} catch (SQLException e) {
			throw new ODataServiceException(806,dbInstance.getName());
		} finally {
			JDBCUtils.close(conn, preStmt, rs);
		}
	}
	
	/**
	 * Aligns the stored binding of one B1 user with the domain user recorded in the company
	 * database. It returns false when the B1 user has no row, or when the domain user already owns
	 * a different binding on this company. It returns true otherwise, including when a blank
	 * domain user removes the existing binding.
	 */
	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "SynchronizeSBOUserBinding",entityType=CompanyDB.class, parameters = { "DBInstance", "CompanyDB", "SBOUser" }, isBindable = true, isSideEffecting = true)
	public boolean setUpSBOUserBinding(String serverName,String companyDBName,String b1user) {
		if (StringUtils.isEmpty(b1user)) {
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);
		}
		DBServerInstance dbServerInstance = getDBInstanceByName(serverName);
		CompanyDB company = getCompanyByName(dbServerInstance, companyDBName);
		
		final String b1User4Filter = b1user.trim();
		final Optional<String> domainUserInCompanyDB = getDomainUserInCompanyDB(dbServerInstance, company, b1User4Filter);
		if(!domainUserInCompanyDB.isPresent()) {
			if(log.isInfoEnabled()) {
				log.info(String.format("No domain user binding found for b1 user %s in company DB %s on DB instance %s", 
						b1User4Filter, company.getName(), dbServerInstance.getName()));
			}
			return false;
		}
		
		List<B1UserBinding> b1UserBindings = b1userDAO.b1userBindingsOfCompany(company);
		// B1 names are matched case-insensitively against the trimmed input.
		final Optional<B1UserBinding> existingB1UserBinding = b1UserBindings.stream().filter(b -> 
			b.getB1UserName().equalsIgnoreCase(b1User4Filter)).findAny();
		
		final String domainUserName = domainUserInCompanyDB.get().trim();
		// A blank stored domain user means the B1 user has no system account, so any binding for
		// it is deleted.
		if(StringUtils.isEmpty(domainUserName)) {
			if(existingB1UserBinding.isPresent()) {
				b1userDAO.delete(existingB1UserBinding.get());
			}
			return true;
		}
		final OSAccount osAccount = OSAccount.getOSAccount(authService.getSSOMgr(), domainUserName);
		OSUserBinding osUserBinding = osuserDAO.get(osAccount.getDomain(), osAccount.getUserName());
		User user = osUserBinding != null ? osUserBinding.getUser() : null;
		if(osUserBinding != null) {
			final User user4DomainUserFromOUSR = user;
			// This is the conflict rule. With bindings A→u1 and B→u2, syncing A to a domain user
			// owned by u2 finds B for u2, which differs from A, so the method returns false and
			// nothing changes. When A has no binding yet, the sync proceeds.
			final Optional<B1UserBinding> b1UserBindingOfDomainUser = b1UserBindings.stream()
				.filter(b -> b.getUser().equals(user4DomainUserFromOUSR)).findAny();
			if(b1UserBindingOfDomainUser.isPresent() && existingB1UserBinding.isPresent() && 
					!b1UserBindingOfDomainUser.get().equals(existingB1UserBinding.get())) {
				return false;
			}
		}
		
		final Grp group = groupDAO.findGroupByName(B1USERGROUP);
		// On-premise, all entities are persisted at the end, and a missing OS binding first
		// creates a user in the B1 user group. An existing binding is moved to the user and reset
		// to unconfirmed, so Confirm must run again.
		if (SystemGlobalSetting.isOnPremise()) {
			if (osUserBinding == null) {
				user = newUserWithoutPersist(group);
				userDAO.persist(user);
				osUserBinding = newOSUserBindingWithoutPersist(domainUserName, user);
			}
			
			B1UserBinding binding4Saving = existingB1UserBinding.orElse(newB1UserWithoutPersist(b1User4Filter, company, user));
			
			if(existingB1UserBinding.isPresent()) {
				existingB1UserBinding.get().setConfirmed(false);
				existingB1UserBinding.get().setUser(user);
			}
			
			// Adds the group on both sides only when the user lacks it, which keeps repeated syncs
			// from duplicating membership.
			if(user.getGrps() == null || !user.getGrps().contains(group)) {
				group.getUsers().add(user);
				if(user.getGrps() == null) {
					user.setGrps(Arrays.asList(group));
				} else {
					user.getGrps().add(group);
				}
			}
			
			userDAO.persist(user);
			groupDAO.persist(group);
			osuserDAO.persist(osUserBinding);
			b1userDAO.persist(binding4Saving);
		} else {
			// On-demand, entities are persisted as they are created. An existing binding is merged
			// rather than persisted, and it is also reset to unconfirmed.
			if(osUserBinding == null) {
				user = newUserWithoutPersist(group);
				userDAO.persist(user);
				groupDAO.merge(group);
				osUserBinding = newOSUserBindingWithoutPersist(domainUserName, user);
				osuserDAO.persist(osUserBinding);
			}
			B1UserBinding binding4Saving = existingB1UserBinding.orElse(newB1UserWithoutPersist(b1User4Filter, company, user));
			if(!existingB1UserBinding.isPresent()) {
				b1userDAO.persist(binding4Saving);
			}else{
				binding4Saving.setConfirmed(false);
				binding4Saving.setUser(user);
				b1userDAO.merge(binding4Saving);
			}
		}
		return true;
	}

	@WebGet
	@WebMethod(name = "GetSystemUserBySBOUserOnCompany", entityType=OSUserBinding.class,parameters = { "DBInstance","CompanyDB", "SBOUser" }, isBindable = true, isSideEffecting = false)
	public String getSystemUserBySBOUserOnCompany(String serverName, String companyDBName, String b1user) {
		DBServerInstance dbInstance = getDBInstanceByName(serverName);
		CompanyDB company = getCompanyByName(dbInstance, companyDBName);
		
		B1UserBinding b1userBinding = null;
		try {
			b1userBinding = b1userDAO.b1userBindingOnCompany(b1user, company);
		}catch(Exception e){
			log.error(LogUtils.getCurMethod()+"error binding user: "+b1user+" on company: "+companyDBName+"::",e);
		}
		
		if(null == b1userBinding){
			throw new ODataServiceException(1004, b1user, company.getName());
		}
		
		OSUserBinding osuserBinding = baseUserManager.osuserBindingOfUser(b1userBinding.getUser());
		if(osuserBinding == null) {
			return "";
		}
		if (SystemGlobalSetting.isOnPremise()) {
			return osuserBinding.getDomain()+"\\"+ osuserBinding.getOsUser();
		} else {
			return osuserBinding.getOsUser();
		}
	}
	
	/**
	 * Returns the current user's binding for the given company, matched by id. It throws 200 when
	 * no user is logged in and 1006 when the user has no bindings or none on that company.
	 */
	@WebGet
	@WebMethod(name = "CurrentSBOUser", parameters = "CompanyDatabase", isBindable = true, isSideEffecting = false)
	public B1UserBinding getCurrentSBOUserOnCompany(CompanyDB company){
		User user = authService.getCurrentUser();
		if(user == null) {
			throw new ODataServiceException(200);
		}
		List<B1UserBinding> b1users = user.getB1UserBindings();
		if(CollectionUtils.isEmpty(b1users)){
            log.warn(String.format("No B1UserBinding found for user[ID: %s]", user.getId()));
            throw new ODataServiceException(1006);
        }
		for (Iterator<B1UserBinding> iterator = b1users.iterator(); iterator.hasNext();) {
			B1UserBinding i = iterator.next();
			CompanyDB companyDB = i.getCompanydb();
			if (companyDB.getId().equals(company.getId())) {
				return i;
			}
		}	
		throw new ODataServiceException(1006);
	}
	
	/**
	 * Turns a null lookup into error 8105 with the server name; the company lookup below does the
	 * same with 5013 and both names.
	 */
	private DBServerInstance getDBInstanceByName(String serverName){
		return Optional.ofNullable(dbserverDAO.get(serverName))
				.orElseThrow(() -> new ODataServiceException(8105,serverName));
	}
	
	private CompanyDB getCompanyByName(DBServerInstance dbInstance, String companyDBName){
		return Optional.ofNullable(companyDAO.companyOnDB(dbInstance, companyDBName))
				.orElseThrow(() -> new ODataServiceException(5013, companyDBName, dbInstance.getName()));
	}

	
	/**
	 * Returns the B1 user name of the system user's binding on the named company, or an empty
	 * string when there is none. The company lookup runs only to throw 5013 for an unknown
	 * company. The loop compares company names case-insensitively and does not check the instance.
	 */
	@WebGet
	@WebMethod(name = "GetSBOUserOnCompanyBySystemUser",entityType=B1UserBinding.class, parameters = { "DBInstance", "CompanyDB", "SystemUser" }, isBindable = true, isSideEffecting = false)
	public String getSBOUserOnCompanyBySystemUser(String serverName, String companyDBName, String osuser) {
		DBServerInstance dbInstance = getDBInstanceByName(serverName);
		getCompanyByName(dbInstance, companyDBName);
		OSAccount osAccount = OSAccount.getOSAccount(authService.getSSOMgr(), osuser);
		OSUserBinding osuserBinding = osuserDAO.get(osAccount.getDomain(), osAccount.getUserName());
		if(osuserBinding == null) {
			throw new ODataServiceException(1006);
		}
		List<B1UserBinding> b1Bindings = osuserBinding.getUser().getB1UserBindings();
		for (Iterator<B1UserBinding> iterator = b1Bindings.iterator(); iterator.hasNext();) {
			B1UserBinding i = iterator.next();
			if (i.getCompanydb().getName().equalsIgnoreCase(companyDBName)) {
				return i.getB1UserName();
			}
		}
		return "";
	}
	
	/**
	 * Null-safe test used by canAccessCompany. SLDADMINGROUP must match exactly, while
	 * SERVICEUSERGROUP is compared ignoring case.
	 */
	public static boolean isAdministrator(User user) {
		if (user == null) {
			return false;
		}
		List<Grp> groups = user.getGrps();
		for (Iterator<Grp> iterator = groups.iterator(); iterator.hasNext();) {
			Grp one = iterator.next();
			if (one.getName().equals(UserBaseService.SLDADMINGROUP)
					|| one.getName().equalsIgnoreCase(UserBaseService.SERVICEUSERGROUP)) {
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Persists the user built by newUserWithoutPersist, already linked to the group.
	 */
	public User newUser(Grp group){
		User user = newUserWithoutPersist(group);
		userDAO.persist(user);
		return user;
	}
	/**
	 * Builds an active, non-deleted user with a generated id and links it both ways to the group,
	 * replacing a null or empty user list with a new one. Nothing is persisted here; callers
	 * persist the user and, where needed, the group. A null group returns null.
	 */
	public static User newUserWithoutPersist(Grp group) {
		if(group == null) {
			return null;
		}
		User user = new User();
		user.setStatus("Active");
		user.setDeleted(false);
		user.setId(IdGenerator.getIdGenerator().getNextId(User.class));
		
		List<Grp> groups = new ArrayList<Grp>();
		groups.add(group);
		List<User> users = group.getUsers();
		if(CollectionUtils.isEmpty(users)) {
			users = new ArrayList<User>();
		}
		users.add(user);
		group.setUsers(users);
		user.setGrps(groups);
		return user;
	}

	
	/**
	 * Returns null for a blank name or a null user. The token is the default from generateToken:
	 * 32 random bytes written as 64 hex characters.
	 */
	public static ServiceUserBinding newServiceUserWithoutPersist(String name, User user) {
		if(StringUtils.isEmpty(name) || user == null) {
			return null;
		}
		name = name.trim();
		ServiceUserBinding serviceuser = new ServiceUserBinding();
		serviceuser.setUsername(name);
		serviceuser.setId(IdGenerator.getIdGenerator().getNextId(ServiceUserBinding.class));
		String token = generateToken(null);  
		serviceuser.setToken(token);
		serviceuser.setUser(user);
		return serviceuser;
	}
	
	/**
	 * Creates a service user in the operator group. The group is merged first, then the user is
	 * persisted, then the binding, so the binding refers to stored rows. A blank name returns
	 * null.
	 */
	public ServiceUserBinding newServiceUserBinding(String name) {
		if (StringUtils.isEmpty(name)) {
			return null;
		}
		name = name.trim();
		Grp group = groupDAO.findGroupByName(SLDADMINGROUP);
		groupDAO.merge(group);
		User user = newUserWithoutPersist(group);
		userDAO.persist(user);
		ServiceUserBinding serviceuser = newServiceUserWithoutPersist(name,user);
		serviceuserDAO.persist(serviceuser);
		return serviceuser;
	}
	
	/**
	 * Trims the name and sets the password through the DAO helper; nothing is persisted here.
	 */
	public static NamedUserBinding newNamedUserWithoutPersist(String username,String password, User user){
		if(StringUtils.isEmpty(username) || user == null) {
			return null;
		}
		username = username.trim();
		NamedUserBinding nameduser = new NamedUserBinding();
		nameduser.setId(IdGenerator.getIdGenerator().getNextId(NamedUserBinding.class));
		nameduser.setUsername(username);
		NamedUserBindingDAOImpl.setNamedUserPassword(nameduser, password);
		nameduser.setUser(user);
		return nameduser;
	}
	
	/**
	 * New bindings always start unconfirmed; confirmSBOUserBinding sets the flag after a
	 * successful authentication.
	 */
	public static B1UserBinding newB1UserWithoutPersist(String b1user, CompanyDB company, User user) {
		if(StringUtils.isEmpty(b1user) || company == null || user == null) {
			return null;
		}
		b1user = b1user.trim();
		B1UserBinding b1userBinding = new B1UserBinding();
		b1userBinding.setId(IdGenerator.getIdGenerator().getNextId(B1UserBinding.class));
		b1userBinding.setB1UserName(b1user);
		b1userBinding.setCompanydb(company);
		b1userBinding.setConfirmed(false);
		b1userBinding.setUser(user);
		return b1userBinding;
	}
	
	/**
	 * On-demand, the name is stored as given and no domain is set. Otherwise OSAccount splits it
	 * into domain and user name using the SSO manager. Returns null for a blank name or a null
	 * user.
	 */
	public OSUserBinding newOSUserBindingWithoutPersist(String username, User user) {
		if(StringUtils.isEmpty(username) || user == null) {
			return null;
		}
		username = username.trim();
		OSUserBinding osUserBinding = new OSUserBinding();
		osUserBinding.setUser(user);
		osUserBinding.setId(IdGenerator.getIdGenerator().getNextId(OSUserBinding.class));
		if (SystemGlobalSetting.isOnDemand()) {
			osUserBinding.setOsUser(username);
		} else {
			OSAccount osAccount = OSAccount.getOSAccount(authService.getSSOMgr(), username);
			osUserBinding.setDomain(osAccount.getDomain());
			osUserBinding.setOsUser(osAccount.getUserName());
		}
		return osUserBinding;
	}
	
	/**
	 * Builds a password, 64 characters by default, from SHA1PRNG bytes mapped onto the
	 * 87-character alphabet below. The strongPassword value collects bit 4 for a letter (index
	 * below 52), bit 2 for a digit (52 to 61) and bit 1 for a special character (62 and up).
	 * Reaching 7 means all three kinds occur; otherwise the whole password is regenerated.
	 */
	public static String generatePassword(Integer length) {

		byte strongPassword = 0;
		StringBuilder builder = null;
		if (length == null) {
			length = 64;
		}

		// regenerate until the password contains a letter, a digit and a special character
		while (strongPassword != 7) {
			strongPassword = 0;
			byte[] key = new byte[length];
			try {
				SecureRandom.getInstance("SHA1PRNG").nextBytes(key);
			} catch (NoSuchAlgorithmException e) {
				throw new ODataServiceException(16000,
						new ODataServiceExceptionData(e.getLocalizedMessage()));
			}

			builder = new StringBuilder();

			String alpha = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789~!@#$%^&*()_+-`{}\\:<>.,/?";
			int count = alpha.length();
			for (int i = 0; i < key.length; i++) {
				// Java bytes are signed, so negative values are shifted into 0 to 255 before the
				// modulo. For example, byte -1 becomes 255, and 255 % 87 = 81, which is a special
				// character.
				int charIndex = key[i];
				if (charIndex < 0) {
					charIndex += 256;
				}
				charIndex %= count;
				// Once all three bits are set, classifying the remaining characters changes
				// nothing, so the check is skipped.
				if (strongPassword != 7) {
					if (charIndex >= 62)
						strongPassword |= 1;
					else if (charIndex >= 52)
						strongPassword |= 2;
					else
						strongPassword |= 4;
				}
				builder.append(alpha.charAt(charIndex));
			}
		}
		return builder.toString();
	}
	
	/**
	 * Hex-encodes random bytes, two lowercase digits per byte, so the default of 32 bytes gives 64
	 * characters. For example, byte -6 becomes 250, which is written as "f" (250 / 16 = 15)
	 * followed by "a" (250 % 16 = 10).
	 */
	public static String generateToken(Integer length) {
		if (length == null) {
			length = 32;
		}
		byte[] key = new byte[length];
		try {
			SecureRandom.getInstance("SHA1PRNG").nextBytes(key);
		} catch (NoSuchAlgorithmException e) {
			throw new ODataServiceException(16000,
					new ODataServiceExceptionData(e.getLocalizedMessage()));
		}

		StringBuilder hexBuilder = new StringBuilder();
		for (int i = 0; i < key.length; i++) {
			int unsignedByte = key[i];
			if (unsignedByte < 0) {
				unsignedByte += 256;
			}
			hexBuilder.append(Integer.toHexString(unsignedByte / 16));
			hexBuilder.append(Integer.toHexString(unsignedByte % 16));
		}
		return hexBuilder.toString();
	}
	
	/**
	 * Applied to every NamedUserBinding the OData layer returns. It always returns true, so rows
	 * are altered but never filtered out.
	 */
	@QueryInterceptor(NamedUserBinding.class)
	public org.core4j.Predicate1<NamedUserBinding> filterNamedUserBinding(){
		return new org.core4j.Predicate1<NamedUserBinding>() {
			@Override
			public boolean apply(NamedUserBinding instance) {

				instance.setPassword(""); //don't expose the user's password through the OData API
				return true;
			}
	};
	}
	
	/**
	 * Applied to every returned ServiceUserBinding and always returns true. With a logged-in user,
	 * the token is encrypted via DKeyBaseService, keyed by the session id and the configured
	 * algorithm, and returned in base64. Without a user, the token is blanked.
	 */
	@QueryInterceptor(ServiceUserBinding.class)
	public org.core4j.Predicate1<ServiceUserBinding> filterServiceUserBinding(){
		return new org.core4j.Predicate1<ServiceUserBinding>() {
			@Override
			public boolean apply(ServiceUserBinding instance) {
				
				//encrypt the token for a logged-in user, hide it otherwise
				User user = authService.getCurrentUser();
				if(user != null) {
					String base64cipher = instance.getToken();
					try {
						base64cipher = DKeyBaseService.marshallToBase64(base64cipher.getBytes(CharacterSet.UTF8.toString()), 
								AuthenticationService.getSessionID(), configService.getAlgorithm());
					} catch (UnsupportedEncodingException e) {
						log.error(LogUtils.getCurMethod()+"unsupported algorithm error::",e);
					}
					instance.setToken(base64cipher);
				} else {
					instance.setToken("");
				}
				return true;
			}
			};
	}
	
	/**
	 * Delegates to the OS user DAO with the given user id and flag and returns whatever it
	 * reports.
	 */
	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "EnableUserSecurityCodeAuthentication", isBindable=false,isSideEffecting=true)
	public boolean enableUserSecurityCodeAuthentication(int userId, boolean enable){
		return osuserDAO.enableUserSecurityCodeAuthentication(userId, enable);
	}
	
	/**
	 * Reuses getAllOperatorDetails, so only the operators visible to the caller's role are
	 * switched on; the result is always true.
	 */
	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "EnableAllOperatorsSecurityCodeAuthentication", isBindable=false,isSideEffecting=true)
	public boolean enableAllOperatorsSecurityCodeAuthentication(){
		List<UserParam> operators = getAllOperatorDetails();
		for(UserParam userParam : operators){
			osuserDAO.enableUserSecurityCodeAuthentication(userParam.getId(), true);
		}
		return true;
	}
	
	/**
	 * Creates a service user named from the caller's id and the current time in milliseconds; for
	 * example, caller 7 gets "ServiceUserCreatedBy7At" followed by the millisecond count. It then
	 * returns the persistent login that authService creates for that service user.
	 */
	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "CreateServiceUserAndLoginToken", entityType=ServiceUserBinding.class, ignoreRowAccessControl=true, isBindable=true,isSideEffecting=true)
	public String createServiceUserAndLoginToken(){
		int creatorId = UserInfoHelper.getUserInfo().getId();
		String name = "ServiceUserCreatedBy"+creatorId+"At"+new Date().getTime();
		
		ServiceUserBinding serviceUser = this.newServiceUserBinding(name);
		return authService.persistentLogin(serviceUser);
	}
}
