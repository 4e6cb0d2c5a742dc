/*
 * Exposes user-related web functions: finding a user's customer, checking a company user,
 * describing the current or impersonated user, and listing the companies that user may log on to.
 * Every query runs on the request's entity manager from JPASession. getCurrentTenantsInfo first
 * resolves and validates the user, then narrows results to the service unit hosting the calling
 * web or presentation server. It then builds one login record per bound company that has a tenant,
 * renewing expired database credentials under a row lock before returning them encrypted. The
 * encryption algorithm comes from the ENCRYPT_ALGORITHM setting read through sinfoDao.
 */
package com.sap.businessone.sld.function;

import com.sap.businessone.base.BaseUser;
import com.sap.businessone.base.UserInfo;
import com.sap.businessone.odata4j.annotation.WebInvoke;
import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.sld.accesscontrol.param.ClientInfoParam;
import com.sap.businessone.sld.accesscontrol.param.ClientParam;
import com.sap.businessone.sld.accesscontrol.param.SBOLoginInfoParam;
import com.sap.businessone.sld.complextype.UserParam;
import com.sap.businessone.sld.constants.AlgorithmEnum;
import com.sap.businessone.sld.dao.impl.B1WebServerDaoImpl;
import com.sap.businessone.sld.dao.impl.PresentationServerDaoImpl;
import com.sap.businessone.sld.dao.impl.SInfoDAOImpl;
import com.sap.businessone.sld.model.B1UserBinding;
import com.sap.businessone.sld.model.B1WebServer;
import com.sap.businessone.sld.model.B1ahServer;
import com.sap.businessone.sld.model.B1iServer;
import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.CompanyDBCredential;
import com.sap.businessone.sld.model.Customer;
import com.sap.businessone.sld.model.Grp;
import com.sap.businessone.sld.model.MailerService;
import com.sap.businessone.sld.model.OSUserBinding;
import com.sap.businessone.sld.model.PresentationServer;
import com.sap.businessone.sld.model.Role;
import com.sap.businessone.sld.model.SUnit;
import com.sap.businessone.sld.model.Tenant;
import com.sap.businessone.sld.model.User;
import com.sap.businessone.sld.model.UsersStorage;
import com.sap.businessone.sld.model.XAppService;
import com.sap.businessone.sld.permission.CurrentUserInfo;
import com.sap.businessone.sld.sharedFolder.SharedFolderDestination;
import com.sap.businessone.sld.sharedFolder.SharedFolderHandler;
import com.sap.businessone.sld.sharedFolder.SharedFolderHandlerBuilder;
import com.sap.businessone.sld.utils.LogUtils;
import com.sap.businessone.sld.utils.UserManager;
import com.sap.businessone.sld.utils.VersionHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.LockModeType;
import javax.persistence.TypedQuery;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;

/**
 * Registered under the bean name UserService; Spring injects the collaborators below, and the
 * WebMethod annotations publish the public methods as service functions.
 */
@Service("UserService")
public class UserService {

	private static final Logger logger = LoggerFactory.getLogger(UserService.class);

	/**
	 * Used only by getTenantUserInfo, to list the users of a tenant.
	 */
	@Autowired
	private TenantService tenantService;

	/**
	 * Finds presentation servers by host name when the caller is not a web server.
	 */
	@Autowired
	private PresentationServerDaoImpl psDao;

	/**
	 * Finds web servers by host name when the client reports itself as a web server.
	 */
	@Autowired
	private B1WebServerDaoImpl bwsDao;

	/**
	 * Supplies the ENCRYPT_ALGORITHM setting, whose value is resolved to an AlgorithmEnum by
	 * alias.
	 */
	@Autowired
	private SInfoDAOImpl sinfoDao;

	/**
	 * checkServerStatus supplies the base status bits for each returned company.
	 */
	@Autowired
	private CompanyDatabaseService companyService;

	/**
	 * Both findCustomer and checkSBOUser hand their work to this manager.
	 */
	@Autowired
	private UserManager userMgr;

	/**
	 * Checks credential password expiry and writes renewed read-only or read-write credentials.
	 */
	@Autowired
	private DBLoginService dbservice;

	/**
	 * Wraps the single customer in an array, so callers get an empty array rather than null when
	 * the OS user has no customer; row access control is skipped for this lookup.
	 */
	@WebMethod(name = "FindCustomer", entityType = User.class, parameters = { "OSUserName" }, isBindable = true, isSideEffecting = false, ignoreRowAccessControl = true)
	public Customer[] findCustomer(String username) {
		Customer c = userMgr.findCustomerByUser(username, JPASession.currentEntityManager());
		if (c == null) {
			return new Customer[0];
		}
		return new Customer[] { c };
	}

	/**
	 * Pure delegation; the result comes entirely from UserManager with the current entity manager.
	 */
	@WebMethod(name = "CheckSBOUser", parameters = { "SBOUsername", "SystemUsername", "InstallationNumber",
			"CustomerID" }, ignoreRowAccessControl = true)
	public boolean checkSBOUser(String b1UserName, String systemUsername, String installationNumber,
			Integer customerID) {
		return userMgr.checkSBOUser(b1UserName, systemUsername, installationNumber, customerID,
				JPASession.currentEntityManager());
	}

	/**
	 * Builds a BaseUser for the given OS user name from its OSUserBinding. Returns null when no
	 * binding exists, and callers turn that into error 4203. Throws error 202 when the bound user
	 * has no roles.
	 */
	private UserInfo getImpersonatedUserInfo(String impersonatedUser) {
		EntityManager em = JPASession.currentEntityManager();
		BaseUser baseUser = new BaseUser();
		User user = null;

		// Looked up from the bean factory at call time instead of being injected like the other
		// services.
		UserBaseService userBaseService = WebContext.getBeanFactory().getBean(UserBaseService.class);
		List<OSUserBinding> osUserBindings = em
				.createQuery("SELECT u From OSUserBinding u WHERE u.osUser=?1", OSUserBinding.class)
				.setParameter(1, impersonatedUser).getResultList();
		// When several bindings share the OS user name, only the first in query order is used.
		if (osUserBindings.size() > 0) {
			user = osUserBindings.get(0).getUser();
		} else {
			return null;
		}

		// The name is the OS user name as passed in, not a field of the User;
		// getCurrentTenantsInfo later derives the user's storage folder name from it.
		baseUser.setName(impersonatedUser);
		baseUser.setDeleted(user.getDeleted());
		baseUser.setId(user.getId());
		baseUser.setStatus(user.getStatus());
		baseUser.setUser(user);

		Collection<Role> grp = userBaseService.getRoles(user);
		if (CollectionUtils.isEmpty(grp)) {
			throw new ODataServiceException(202);
		}
		List<Integer> roleId = new ArrayList<Integer>();
		for (Role role : grp) {
			roleId.add(role.getId());
		}
		// Role ids are copied out in the order getRoles returns them.
		baseUser.setRoleId(roleId.toArray(new Integer[roleId.size()]));

		// Add the user into the group;
		for (Grp group : user.getGrps()) {
			baseUser.addGroup(group);
		}

		return baseUser;
	}

	/**
	 * Returns the companies the resolved user can log on to, each with server addresses, status,
	 * storage paths and encrypted database credentials. Any failure while processing a binding
	 * aborts the whole call with an ODataServiceException, so no partial list is ever returned.
	 */
	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "GetCurrentTenantsInfo", parameters = {
			"ClientInfoParam" }, isBindable = false, isSideEffecting = false)
	public List<SBOLoginInfoParam> getCurrentTenantsInfo(ClientInfoParam clientInfo) {
		String logString;

		if (clientInfo != null) {
			logString = String.format("getCurrentTenantsInfo: Parameters: [Hostname: %s, VirtualHostname: %s, ImpersonatedUser: %s]", clientInfo.getHostName(), clientInfo.getVirtualHostName(), clientInfo.getImpersonatedUser());
		} else {
			logString = "getCurrentTenantsInfo: Parameters: null";
		}
		logger.info(logString);
		
		UserInfo userInfo = null;
		// Starts empty so a null clientInfo falls through to the session's current user.
		String impersonatedUser = "";
		if (clientInfo != null) {
			impersonatedUser = clientInfo.getImpersonatedUser();
		}

		if (!StringUtils.isBlank(impersonatedUser)) {
			userInfo = getImpersonatedUserInfo(impersonatedUser);
			logger.info("getCurrentTenantsInfo: Using impersonated user");
		} else {
			CurrentUserInfo info = new CurrentUserInfo();
			userInfo = info.getCurrentUser();
			logger.info("getCurrentTenantsInfo: Using current user");
		}

		// Rejects a missing, deleted or inactive user, comparing the status case-insensitively.
		// The error argument is the impersonated name when no user was found, otherwise the user
		// id.
		if (userInfo == null || userInfo.getDeleted() || userInfo.getStatus().compareToIgnoreCase("Inactive") == 0) {
			logger.info("getCurrentTenantsInfo: User is deleted or inactive");
			throw new ODataServiceException(4203, new Object[] { userInfo == null ? impersonatedUser : userInfo.getId() });
		}

		List<SBOLoginInfoParam> lst = new ArrayList<SBOLoginInfoParam>();

		// check if web server still hosts the system that the user is trying to
		// use
		B1WebServer bws = null;
		PresentationServer ps = null;
		SUnit su = null;
		// The host name is tried first and the virtual host name second. If neither matches, su
		// stays null and tenants are not filtered by service unit.
		if (clientInfo.getIsWebServer()) {
			List<B1WebServer> bwses = bwsDao.getWebServers(clientInfo.getHostName());
			if (CollectionUtils.isEmpty(bwses)) {
				logger.info("getCurrentTenantsInfo: getWebServers by hostame failed, trying by virtualHostName");
				if (null != clientInfo.getVirtualHostName()) {
					bwses = bwsDao.getWebServers(clientInfo.getVirtualHostName());
				}

				if (CollectionUtils.isEmpty(bwses)) {
					logger.info("getCurrentTenantsInfo: getWebServers by virtualHostName failed, no such presentation server");
				}
			}

			// Only the first matching server counts. A matched server with no hosting unit ends
			// the call with an empty list.
			if (CollectionUtils.isNotEmpty(bwses)) {
				bws = bwses.get(0);
				su = bws.getHostingUnit();
				if (su == null) {
					logger.info("getCurrentTenantsInfo: No service unit registered to the web server, exiting...");
					return lst;
				}
			}
		} else {
			List<PresentationServer> pses = psDao.getPresentationServers(clientInfo.getHostName());
			if (CollectionUtils.isEmpty(pses)) {
				logger.info("getCurrentTenantsInfo: getPresentationServers by hostame failed, trying by virtualHostName");
				if (null != clientInfo.getVirtualHostName()) {
					pses = psDao.getPresentationServers(clientInfo.getVirtualHostName());
				}

				if (CollectionUtils.isEmpty(pses)) {
					logger.info("getCurrentTenantsInfo: getPresentationServers by virtualHostName failed, no such presentation server");
				}
			}

			if (CollectionUtils.isNotEmpty(pses)) {
				ps = pses.get(0);
				su = ps.getHostingUnit();
				if (su == null) {
					logger.info("getCurrentTenantsInfo: No service unit registered to the presentation server, exiting...");
					return lst;
				}
			}
		}

		EntityManager em = JPASession.currentEntityManager();
		// Each B1UserBinding links the user to one company database and yields at most one result
		// entry.
		String querySql = "select b from B1UserBinding b where b.user.id = :Id";
		TypedQuery<B1UserBinding> query = em.createQuery(querySql, B1UserBinding.class).setParameter("Id",
				userInfo.getId());
		logString = String.format("getCurrentTenantsInfo: getting company list using query: '%s', Id: %d", querySql, userInfo.getId());
		logger.info(logString);
		
		List<B1UserBinding> bind_lst = query.getResultList();		
		logString = String.format("getCurrentTenantsInfo: Query returned %d record(s)", bind_lst.size());		
		logger.info(logString);
		
		// Resolved once before the loop and reused for every password encrypted below.
		AlgorithmEnum algorithm = AlgorithmEnum
				.getByAlias(sinfoDao.get(SInfoDAOImpl.InfoOption.ENCRYPT_ALGORITHM).getValue());
		for (B1UserBinding bind : bind_lst) {
			try {
				String b1UserName = bind.getB1UserName();
				logString = String.format("getCurrentTenantsInfo: processing user %s", b1UserName);
				logger.info(logString);
				
				CompanyDB db = bind.getCompanydb();
				querySql = "select t from Tenant t where t.companyDB.id = :Id";
				TypedQuery<Tenant> queryTenant = em.createQuery(querySql, Tenant.class).setParameter("Id",
						bind.getCompanydb().getId());
				logString = String.format("getCurrentTenantsInfo: getting company list using query: %s, Id: %d", querySql, bind.getCompanydb().getId());				
				logger.info(logString);
				
				List<Tenant> tenant_lst = queryTenant.getResultList();
				logString = String.format("getCurrentTenantsInfo: query returned %d record(s)", tenant_lst.size());
				logger.info(logString);
								
				// A binding whose company database has no tenant adds nothing to the result.
				if (tenant_lst.size() == 0) {
					logger.info("getCurrentTenantsInfo: No tenant found for the company, skipping...");
					continue;
				}

				Tenant tenant = tenant_lst.get(0);
				// When the caller's server was found, tenants hosted on any other service unit are
				// left out by comparing unit ids.
				if (su != null && !su.getId().equals(tenant.getHostingUnit().getId())) {
					logger.info("getCurrentTenantsInfo: Presentation server's service unit different from tenant's service unit, skipping...");
					continue;
				}
				
				// Fill in the info;
				SBOLoginInfoParam loginInfo = new SBOLoginInfoParam();
				loginInfo.setSboUserCode(b1UserName);
				loginInfo.setCompanyName(db.getCompanyName());
				loginInfo.setCompanyDatabaseName(db.getName());
				loginInfo.setLocalization(db.getLocalization());
				loginInfo.setCompanyDatabaseId(db.getId().intValue());
				loginInfo.setPurpose(tenant.getPurpose());
				loginInfo.setVersion(tenant.getHostingUnit().getVersion());
				loginInfo.setCommonDatabaseName(tenant.getHostingUnit().getCommonDB().getName());
				loginInfo.setLicenseServerName(tenant.getHostingUnit().getLicenseServer().getName());
				loginInfo.setLicenseServerport(tenant.getHostingUnit().getLicenseServer().getPort());
				loginInfo.setLicenseHttpsPort(tenant.getHostingUnit().getLicenseServer().getHttpsPort());
				loginInfo.setLicenseHttpPort(tenant.getHostingUnit().getLicenseServer().getHttpPort());
				loginInfo.setDatabaseInstanceName(tenant.getCompanyDB().getDbSvrInstance().getName());
				loginInfo.setDatabaseServerType(tenant.getCompanyDB().getDbSvrInstance().getServerType());
				// Base status comes from the company database server. If the matched server's
				// status is not "Online" (case-insensitive), bit 64 is OR'd in, so 0 with an
				// "Offline" server gives 64. With no matched server the status is left as
				// returned.
				long status = companyService.checkServerStatus(db.getName());
				if ((clientInfo.getIsWebServer() ? bws != null : ps != null) && (!"Online".equalsIgnoreCase((clientInfo.getIsWebServer())
						? bws.getStatus() : ps.getStatus()))) {
					status |= 64L;
				}
				loginInfo.setStatus(status);
				B1iServer b1iServer = tenant.getHostingUnit().getB1iServer();
				// The b1i access URL falls back to the server's plain URL when the access URL is
				// blank.
				if (b1iServer != null) {
					loginInfo.setAccessURL(b1iServer.getAccessUrl());
					if (StringUtils.isBlank(b1iServer.getAccessUrl())) {
						loginInfo.setAccessURL(b1iServer.getUrl());
					}
				}

				B1ahServer b1aServer = tenant.getHostingUnit().getB1ahServer();
				if (b1aServer != null) {
					loginInfo.setB1aUrl(b1aServer.getAccessUrl());
					if (b1aServer.getDetail() != null) {
						loginInfo.setB1aInternetUrls(b1aServer.getDetail().getExternalUrls());
					}
				}

				XAppService xappService = tenant.getHostingUnit().getXappService();
				if (xappService != null) {
					loginInfo.setXappUrl(xappService.getAccessURL());
				}

				MailerService mailerService = tenant.getHostingUnit().getMailerService();
				if (mailerService != null) {
					loginInfo.setJobServiceUrl(mailerService.getAccessUrl());
				}

				// Per-user storage is only filled when the tenant's customer has a UsersStorage.
				UsersStorage userStorage = tenant.getCustomer().getUsersStorage();
				if (userStorage != null) {
					String usernameWithoutDomain = userInfo.getName();
					// Keeps the part after the last backslash, so "DOM\jdoe" becomes "jdoe". With
					// no backslash, lastIndexOf gives -1 and substring(0) keeps the whole name.
					int index = usernameWithoutDomain.lastIndexOf('\\');
					if (index >= -1) {
						usernameWithoutDomain = usernameWithoutDomain.substring(index + 1);
					}

					String userStorageRootUrl = userStorage.getUri2();
					if (StringUtils.isNotBlank(userStorageRootUrl)) {
						StringBuffer sb = new StringBuffer(userStorageRootUrl);
						if (sb.charAt(sb.length() - 1) != '/') {
							sb.append('/');
						}
						sb.append(usernameWithoutDomain);
						loginInfo.setUserStorage(sb.toString());
					}

					// create unc
					String userStorageUnc = userStorage.getUri();
					if (StringUtils.isNotBlank(userStorageUnc)) {
						// The UNC path joins Uri and the short name with a backslash. The folder
						// is opened and created through the shared-folder handler before its path
						// is reported to the client.
						String path = userStorageUnc + "\\" + usernameWithoutDomain;

						SharedFolderDestination folderDest = new SharedFolderDestination();
						folderDest.setURI(path);
						SharedFolderHandler fileHandler = null;
						fileHandler = SharedFolderHandlerBuilder.createSharedFolderHandler(folderDest);
						fileHandler.open();
						fileHandler.mkdirs();
						loginInfo.setUserStorageUnc(path);
						if (fileHandler != null) {
							fileHandler.close();
						}
					}
				}

				// set database credentials
				List<CompanyDBCredential> companyDBCredentials = new ArrayList<CompanyDBCredential>();

				CompanyDBCredential credential = null;
				CompanyDBCredential readOnlyCredential = null;
				// If several credentials of a kind exist, the last one in the collection wins.
				for (CompanyDBCredential c : db.getCompanyDBCredentials()) {
					if (c.getReadonly()) {
						readOnlyCredential = c;
					} else {
						credential = c;
					}
				}

				// Renewal is needed when the read-only credential has expired, or when a
				// non-trusted connection lacks a read-write credential or that credential has
				// expired. Checking before locking keeps the common case out of a transaction.
				if ((null != readOnlyCredential
						&& dbservice.isPasswordExpired(db.getDbSvrInstance(), readOnlyCredential))
						|| (!db.getIsTrustedConnection()
								&& (null == credential || dbservice.isPasswordExpired(db.getDbSvrInstance(), credential)))) {
					logger.info("getCurrentTenantsInfo: getting DB credentials");
					// The pessimistic write lock on the CompanyDB row serialises renewals. The
					// refresh and re-scan after locking let a request whose credentials were just
					// renewed by another find them valid and skip writing.
					em.getTransaction().begin();
					em.lock(db, LockModeType.PESSIMISTIC_WRITE);
					try {
						em.refresh(db);
						for (CompanyDBCredential c : db.getCompanyDBCredentials()) {
							if (c.getReadonly()) {
								readOnlyCredential = c;
							} else {
								credential = c;
							}
						}
						if (null != readOnlyCredential
								&& dbservice.isPasswordExpired(db.getDbSvrInstance(), readOnlyCredential))
							dbservice.addROCompanyDBCredential(tenant.getCompanyDB(),
									tenant.getCompanyDB().getDbSvrInstance(), tenant.getHostingUnit().getCommonDB().getName(),
									em, readOnlyCredential);

						if (!db.getIsTrustedConnection() && (null == credential
								|| dbservice.isPasswordExpired(db.getDbSvrInstance(), credential))) {
							dbservice.addRWCompanyDBCredential(tenant.getCompanyDB(),
									tenant.getCompanyDB().getDbSvrInstance(), tenant.getHostingUnit().getCommonDB().getName(),
									em, credential);
						}

						// The commit ends the transaction. On any failure the finally block rolls
						// back the still-active transaction, and the rethrown exception is wrapped
						// by the outer catch.
						em.getTransaction().commit();
					} catch (Exception e) {
						logger.error(LogUtils.getCurMethod() + "getting current tenants info failed::", e);
						throw e;
					} finally {
						if (em.getTransaction().isActive()) {
							em.getTransaction().rollback();
						}
					}
					// Reloads the database so the loop below sees the credentials dbservice just
					// wrote.
					em.refresh(db);
				}

				logger.info("getCurrentTenantsInfo: setting DB credentials");
				// Each credential is copied into a new object so the managed entity keeps its
				// stored password. The copy's password is encrypted with the session id and the
				// configured algorithm, tying it to this session.
				for (CompanyDBCredential c : db.getCompanyDBCredentials()) {
					CompanyDBCredential cred = new CompanyDBCredential();
					cred.setId(c.getId());
					cred.setCompanyDB(c.getCompanyDB());
					cred.setUsername(c.getUsername());
					cred.setPassword(DKeyBaseService.marshallToBase64(c.getPassword().getBytes(),
							WebContext.getSession().getId(), algorithm));
					cred.setReadonly(c.getReadonly());
					cred.setLastupdate(c.getLastupdate());
					companyDBCredentials.add(cred);
				}
				loginInfo.setCompanyDBCredentials(companyDBCredentials);

				// Trusted when the database uses a trusted connection, or when VersionHelper ranks
				// the hosting unit's version at or below the fixed version string.
				loginInfo.setTrusted(
						db.getIsTrustedConnection()
								|| VersionHelper.compare(tenant.getHostingUnit().getVersion(), "882.073.00") <= 0);

				logString = String.format("getCurrentTenantsInfo: adding loginInfo to the list: %s", loginInfo.toString());
				logger.info(logString);
				
				lst.add(loginInfo);
			} catch (Exception ex) {
				logger.error(LogUtils.getCurMethod() + "error::", ex);
				throw new ODataServiceException(ex);
			}
		}
		
		// lst is never null here, so only its size decides which message is logged.
		if (lst != null && lst.size() > 0) {
			logString = String.format("getCurrentTenantsInfo: returning company list, size: %d", lst.size());
		} else {
			logString = String.format("getCurrentTenantsInfo: company list is empty or null");
		}		
		
		logger.info(logString);
		return lst;
	}

	/**
	 * Resolves the user like getCurrentTenantsInfo, except that any non-empty name, even
	 * whitespace, triggers impersonation. Returns the user's OS user name, id and encryption
	 * algorithm name.
	 */
	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "GetCurrentUserInfo", parameters = {
			"ClientParam" }, isBindable = false, isSideEffecting = false)
	public UserParam getCurrentUserInfo(ClientParam param) {
		UserParam inf = new UserParam();
		UserInfo userInfo = null;

		String impersonatedUser = null;
		if (param != null) {
			impersonatedUser = param.getImpersonatedUser();
		}

		if (impersonatedUser != null && !impersonatedUser.isEmpty()) {
			userInfo = getImpersonatedUserInfo(impersonatedUser);
		} else {
			CurrentUserInfo info = new CurrentUserInfo();
			userInfo = info.getCurrentUser();
		}

		if (userInfo == null || userInfo.getDeleted() || userInfo.getStatus().compareToIgnoreCase("Inactive") == 0) {
			throw new ODataServiceException(4203, new Object[] { userInfo == null ? impersonatedUser : userInfo.getId() });
		}

		EntityManager em = JPASession.currentEntityManager();
		String querySql = "select o from OSUserBinding o where o.user.id = :Id";
		TypedQuery<OSUserBinding> queryTenant = em.createQuery(querySql, OSUserBinding.class).setParameter("Id",
				userInfo.getId());
		List<OSUserBinding> os_lst = queryTenant.getResultList();
		
		// Expects at least one OSUserBinding for the user; the first in query order supplies the
		// system user name.
		OSUserBinding b = os_lst.get(0);
		inf.setSystemUsername(b.getOsUser());
		inf.setId(userInfo.getId());

		inf.setStaticAlgorithm(AlgorithmEnum
				.getByAlias(sinfoDao.get(SInfoDAOImpl.InfoOption.ENCRYPT_ALGORITHM).getValue()).name());

		return inf;
	}

	/**
	 * Looks up a tenant by company name and copies the super-user flag of the tenant user whose
	 * system user name matches case-insensitively. The flag stays unset when nothing matches, and
	 * the algorithm name is returned even when either argument is empty.
	 */
	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "GetTenantUserInfo", parameters = { "Username",
			"TenantName" }, isBindable = false, isSideEffecting = false)
	public UserParam getTenantUserInfo(String username, String tenantName) {
		UserParam inf = new UserParam();
		if (StringUtils.isNotEmpty(username) && StringUtils.isNotEmpty(tenantName)) {
			EntityManager em = JPASession.currentEntityManager();
			String sql = "select t from Tenant t where t.companyDB.companyName = :Name";
			TypedQuery<Tenant> query = em.createQuery(sql, Tenant.class).setParameter("Name", tenantName);
			List<Tenant> tl = query.getResultList();
			if (CollectionUtils.isNotEmpty(tl)) {
				// Only the first tenant with that company name is consulted.
				Tenant t = tl.get(0);
				List<UserParam> userParams = this.tenantService.getUsers(t);
				for (UserParam p : userParams) {
					if (username.equalsIgnoreCase(p.getSystemUsername())) {
						inf.setIsSuperSBOUser(p.getIsSuperSBOUser());
						break;
					}
				}
			}
			inf.setSystemUsername(username);
		}
		inf.setStaticAlgorithm(AlgorithmEnum
				.getByAlias(this.sinfoDao.get(SInfoDAOImpl.InfoOption.ENCRYPT_ALGORITHM).getValue()).name());
		return inf;
	}
}
