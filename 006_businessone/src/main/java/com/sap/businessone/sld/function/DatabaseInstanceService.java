/*
 * Exposes OData functions bound to database server instances. It masks or session-encrypts stored
 * secrets on every queried instance, and it tests server connections and checks database existence
 * over JDBC against the master database. It also lists company databases and tenant login data,
 * and forwards backup, log, restore and cleanup requests to the backup service layer. The injected
 * DAOs and services are the only shared state, and any connection opened here is closed within the
 * same call. Company listings pass through an optional single sign-on filter, and backup functions
 * need a backup service registered for the instance before they delegate.
 */
package com.sap.businessone.sld.function;

import com.sap.businessone.base.UserInfo;
import com.sap.businessone.dbconnection.DBConnectionFactory;
import com.sap.businessone.odata4j.annotation.QueryInterceptor;
import com.sap.businessone.odata4j.annotation.WebInvoke;
import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.sbo.SBOLandscape;
import com.sap.businessone.sld.accesscontrol.param.SBOLoginInfoParam;
import com.sap.businessone.sld.binding.BackupLogResult;
import com.sap.businessone.sld.constants.AlgorithmEnum;
import com.sap.businessone.sld.constants.ErrorConstant;
import com.sap.businessone.sld.dao.impl.B1UserBindingDaoImpl;
import com.sap.businessone.sld.dao.impl.BackupServiceDaoImpl;
import com.sap.businessone.sld.dao.impl.CommonDBBaseDaoImpl;
import com.sap.businessone.sld.dao.impl.CompanyDBCredentialDAOImpl;
import com.sap.businessone.sld.dao.impl.CompanyDBDaoImpl;
import com.sap.businessone.sld.dao.impl.DBServerInstanceDaoImpl;
import com.sap.businessone.sld.dao.impl.SInfoDAOImpl;
import com.sap.businessone.sld.dao.impl.SUnitDaoImpl;
import com.sap.businessone.sld.model.B1UserBinding;
import com.sap.businessone.sld.model.BackupService;
import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.CompanyDBCredential;
import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.businessone.sld.model.SUnit;
import com.sap.businessone.sld.model.Tenant;
import com.sap.businessone.sld.model.User;
import com.sap.businessone.sld.permission.CurrentUserInfo;
import com.sap.businessone.sld.utils.JDBCUtils;
import com.sap.odataframework.annotation.Mock;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.core4j.Predicate1;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;

@Mock
@Service("DatabaseInstanceService")
public class DatabaseInstanceService {

	private final Logger logger = LoggerFactory
			.getLogger(DatabaseInstanceService.class);

	@Autowired
	private DBMgrService dbMgr;
	@Autowired
	private DBServerInstanceDaoImpl dbServerInstanceDao;
	@Autowired
	private SUnitDaoImpl sunitDAO;
	@Autowired
	private CompanyDBDaoImpl companyDAO;
	@Autowired
	@Qualifier("AuthenticationService")
	private AuthenticationService authService;
	@Autowired
	private CommonDBBaseDaoImpl commonDAO;
	@Autowired
	private CompanyDBCredentialDAOImpl credentialDAO;
	@Autowired
	private B1UserBindingDaoImpl b1userDAO;
	@Autowired
	private SecurityConfigService configService;
	@Autowired
	private SInfoDAOImpl sinfoDao;
	/**
	 * Looked up on every backup call to find the backup service registered for an instance; a null
	 * result makes each backup function fail with code 601.
	 */
	@Autowired
	private BackupServiceDaoImpl backupServiceDao;
	@Autowired
	private BackupServiceService backupServiceService;

	/**
	 * Runs on every queried DBServerInstance. apply always returns true, so no row is ever
	 * filtered out; the interceptor only rewrites the secret and detail fields of each entity in
	 * place.
	 */
	@QueryInterceptor(DBServerInstance.class)
	public Predicate1<DBServerInstance> filterDBServerInstance() {
		return new Predicate1<DBServerInstance>() {
			@Override
			public boolean apply(DBServerInstance dbInstance) {
				// The algorithm alias is read from the stored info settings again for each entity
				// rather than once per query.
				AlgorithmEnum algorithm =
						AlgorithmEnum.getByAlias(sinfoDao.get(SInfoDAOImpl.InfoOption.ENCRYPT_ALGORITHM).getValue());
				CurrentUserInfo info = new CurrentUserInfo();
				UserInfo userInfo = info.getCurrentUser();
				// cloud operators receive the secrets encrypted with the session id, everyone else sees them masked
				if (userInfo.isCloudOperator()) {
					// A missing main password becomes an empty string, while missing read-only and
					// share passwords stay null.
					if (null != dbInstance.getPassword()) {
						// Each secret's bytes are encrypted with the current HTTP session id and
						// the chosen algorithm and returned as Base64, so the value is tied to the
						// caller's session.
						dbInstance
								.setPassword(DKeyBaseService.marshallToBase64(
										dbInstance.getPassword().getBytes(),
										WebContext.getSession().getId(), algorithm));
					} else {
						dbInstance.setPassword("");
					}
					if (dbInstance.getRopassword() != null) {
						dbInstance.setRopassword(DKeyBaseService.marshallToBase64(
								dbInstance.getRopassword().getBytes(),
								WebContext.getSession().getId(), algorithm));
					}
					if (dbInstance.getB1ShrPwd() != null) {
						dbInstance
								.setB1ShrPwd(DKeyBaseService.marshallToBase64(
										dbInstance.getB1ShrPwd().getBytes(),
										WebContext.getSession().getId(), algorithm));
					}
				} else {
					// Non-operators get blank secrets, and the user name, share path, share user
					// and server version are replaced by the literal text Access denied.
					dbInstance.setPassword("");
					dbInstance.setRopassword("");
					dbInstance.setB1ShrPwd("");
					dbInstance.setUserName("Access denied");
    				dbInstance.setB1ShrPath("Access denied");
    				dbInstance.setB1ShrUser("Access denied");
    				dbInstance.setServerVersion("Access denied");
				}
				return true;
			}
		};
	}
 

 
	/**
	 * Reports success only by returning true once a connection to the master database opens. Every
	 * failure surfaces as ODataServiceException code 806, so the result is never false.
	 */
	@WebMethod(name = "TestDBServerConnection", parameters = { "ServerName",
			"IsTrustedConnection", "Username", "Password" })
	public boolean testDBServerConnection(String serverName,
			Boolean isTrustedConnection, String userName, String password) {
 
		// A blank or whitespace-only server name is rejected before any lookup.
		if(serverName == null || serverName.trim().isEmpty()){
			throw new ODataServiceException(ErrorConstant.ParameterNotFound, "Some parameters are missing.");
		}
		
		Connection con = null;
		try {
			DBServerInstance dbServerInstance = this.dbServerInstanceDao.get(serverName);   
			// With no trust flag given and a stored instance found, the stored user name, password
			// and trust flag replace the passed ones entirely. Example: calling with only
			// ServerName=X tests the saved credentials of X.
			if(null == isTrustedConnection && null != dbServerInstance) {
				userName = dbServerInstance.getUserName();
				password = dbServerInstance.getPassword();
				isTrustedConnection = dbServerInstance.getIsTrustedConnection();
			} else {
				// Otherwise a transient instance carries the caller's credentials. Only the server
				// type is copied from the stored entry, and it stays null for an unknown server,
				// so the stored record is not changed here.
				DBServerInstance stored = dbServerInstance;
				dbServerInstance = new DBServerInstance();
				dbServerInstance.setName(serverName);
				dbServerInstance.setServerType(null == stored ? null : stored.getServerType());
				dbServerInstance.setUserName(userName);
				dbServerInstance.setPassword(password);
				dbServerInstance.setIsTrustedConnection(isTrustedConnection);
			}
			// The connection is opened only to prove that it works; finally closes it whether or
			// not creation succeeded.
			con = DBConnectionFactory.createConnection( dbServerInstance, "master",
					DBConnectionFactory.DEFAULT_TIMEOUT);
		} catch (Exception e) {
			this.logger.error("testConnectDBServer exception", e);
			throw new ODataServiceException(806);
		} finally {
			JDBCUtils.close(con);
		}
		return true;
	}
	
	
	/**
	 * Counts rows in sys.databases with the given name over a connection to master. A non-zero
	 * count returns true, a zero count or no row returns false, and any connection or query error
	 * becomes code 806.
	 */
	@WebMethod(name = "CheckDatabaseExist",  parameters = {
			"DatabaseInstance", "DBName" }, isBindable = true, isSideEffecting = false)
	public boolean checkDatabaseExist(DBServerInstance dbServer, String dbName) {
		if( dbServer==null || (dbName==null || dbName.trim().isEmpty()) )
			throw new ODataServiceException(ErrorConstant.ParameterNotFound, "Some parameters are missing."); 
		
        Connection con = null;
        Statement stmt = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
        	con = DBConnectionFactory.createConnection( dbServer, "master", DBConnectionFactory.DEFAULT_TIMEOUT);
			// The name is bound as an NString parameter instead of being concatenated into the SQL
			// text.
			ps = con.prepareStatement("SELECT COUNT(name) FROM sys.databases WHERE name=?"); 
			ps.setNString(1,dbName);
			rs = ps.executeQuery();
			if(rs.next() && rs.getInt(1)!=0 ) 
				return true;
	    } catch (Exception e) {
	        throw new ODataServiceException(806);
	    } finally {
			JDBCUtils.close(ps);
	          JDBCUtils.close(con, stmt, rs);
	    } 
        return false; 		
	}
	
	/**
	 * A null, empty or whitespace-only host name is normalised to null before it reaches the
	 * instance lookup. Failures are logged and rethrown as code 310 with the cause attached, and
	 * the collected instance text is returned as one string.
	 */
	@WebMethod(name = "RetrieveSQLInstances", parameters = { "HostName" })
	public String retrieveSQLInstances(String hostName) {
		String theHostName = hostName;
		if ((hostName == null) || (hostName.trim().length() == 0)) {
			theHostName = null;
			this.logger.info("hostName is null");
		} else {
			this.logger.info("hostName=" + theHostName);
		}
		StringBuffer dbInsts = null;
		try {
			dbInsts = this.dbMgr.retrieveSQLInstances(theHostName);
		} catch (Exception e) {
			this.logger.error(e.getMessage(), e);
			throw new ODataServiceException(310,e);
		}
		return dbInsts.toString();
	}

	/**
	 * Selects service units by add-on host id for B1AH or by app id for XAPP, compared
	 * case-insensitively. Any other type, or no matching unit, yields an empty list, and when
	 * several units match only the first unit's tenants are reported.
	 */
	@WebMethod(name = "GetTenantsInfo", isBindable = false, isSideEffecting = true, parameters = { "ComponentId", "ComponentType" })
	public List<SBOLoginInfoParam> getTenantsInfo(Integer componentId,
			String componentType) {
		List<SBOLoginInfoParam> infos = new ArrayList<SBOLoginInfoParam>();
		List<SUnit> sunits = null;
		if ("B1AH".equalsIgnoreCase(componentType)) {
			sunits = this.sunitDAO.getByB1AHID(componentId);
		} else if ("XAPP".equalsIgnoreCase(componentType)) {
			sunits = this.sunitDAO.getByXAPPID(componentId);
		}else {
			return infos;
		}
		if(sunits == null || sunits.size() == 0 ) {
			return infos;
		}
		
		return prepareSBOLoginInfoParam(sunits.get(0));

	}

	@WebMethod(name = "GetCompaniesInfo", isBindable = true, isSideEffecting = true, parameters = { "DBInstance" })
	public List<SBOLoginInfoParam> getCompaniesInfo(DBServerInstance dbServer) {
		SUnit sunit = this.sunitDAO.getByDBInstance(dbServer);
		return prepareSBOLoginInfoParam(sunit);
	}

	/**
	 * Builds one login record per tenant of the unit. Server name and type come from the unit's
	 * common database, so they are the same in every record; company name, database name, ids,
	 * version and localization come from each tenant's own company database.
	 */
	private List<SBOLoginInfoParam> prepareSBOLoginInfoParam(SUnit sunit) {
		List<Tenant> tenants = sunit.getTenants();
		List<SBOLoginInfoParam> companiesInfo = new LinkedList<>();
		for (Tenant tenant : tenants) {
			SBOLoginInfoParam info = new SBOLoginInfoParam();
			CompanyDB companyDB = tenant.getCompanyDB();
			DBServerInstance dbServer = sunit.getCommonDB().getDbSvrInstance();
 
			List<CompanyDBCredential> list = new ArrayList<>();
			info.setDatabaseInstanceName(dbServer.getName());
			info.setCompanyName(companyDB.getCompanyName());
			info.setCompanyDatabaseName(companyDB.getName());
			info.setTenantId(tenant.getId());
			info.setCompanyDatabaseId(companyDB.getId().intValue());
			info.setDatabaseServerType(dbServer.getServerType());
			info.setVersion(companyDB.getVersion());
			info.setLocalization(companyDB.getLocalization());
 
			// Fetches the company database credential through the DAO's credential-level lookup,
			// passing null and false as the other arguments, and wraps it as the record's only
			// credential entry.
			CompanyDBCredential cred = credentialDAO.getAndUpdateCredentialByCredentialLevel(companyDB, null, false);
			
			
			list.add(cred);
			info.setCompanyDBCredentials(list);
			companiesInfo.add(info);
		}
		return companiesInfo;
	}

	/**
	 * With Refresh true, the list is rebuilt from the instance's first common database and the
	 * landscape list is refreshed from it; otherwise the stored list is read. Without single
	 * sign-on every company is returned. With single sign-on, only companies the current user is
	 * bound to remain, and no current user means an empty list.
	 */
	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "GetCurrentUserCompanyDatabases", isBindable = true, isSideEffecting = true, parameters = { "DatabaseInstance", "Refresh" })
	public List<CompanyDB> getCompanyDatabases(
			DBServerInstance dbServerInstance, Boolean refresh) {
		List<CompanyDB> companies = null;

		if (refresh == Boolean.TRUE) {
			companies = this.dbServerInstanceDao.refreshCompanyList(dbServerInstance,
					dbServerInstance.getCommonDBs().get(0));
			SBOLandscape.refreshLandscapeList(dbServerInstance, companies);
		} else {
			companies = this.companyDAO.companiesOnDB(dbServerInstance);
		}
		if (!this.configService.isSSOEnabled()) {
			return companies;
		}

		List<CompanyDB> filterdCompanies = new ArrayList<CompanyDB>();

		User user = this.authService.getCurrentUser();
		if (user == null) {
			return filterdCompanies;
		}
		List<B1UserBinding> b1userBindings = user.getB1UserBindings();
		// Bindings are keyed by company id, so several bindings to one company count once.
		// Example: bindings to ids 3 and 5 with companies 3, 4 and 5 on the server return 3 and 5,
		// in the server list's order.
		HashMap<Integer, CompanyDB> owningCompany = new HashMap<Integer, CompanyDB>();

		for (B1UserBinding binding : b1userBindings) {
			CompanyDB c = binding.getCompanydb();
			owningCompany.put(c.getId(), c);
		}

		for (CompanyDB company : companies) {
			if (owningCompany.containsKey(company.getId())) {
				filterdCompanies.add(company);
			}
		}

		return filterdCompanies;
	}


	/**
	 * Follows the same refresh and single sign-on filtering flow as
	 * GetCurrentUserCompanyDatabases, and adds a backup status refresh on the refreshed list.
	 */
	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "GetCurrentUserCompanyDatabasesWithBackupStatus", isBindable = true, isSideEffecting = true, parameters = { "DatabaseInstance", "Refresh" })
	public List<CompanyDB> getCompanyDatabasesWithBackupStatus(
			DBServerInstance dbServerInstance, Boolean refresh) {
		List<CompanyDB> companies = null;

		if (refresh == Boolean.TRUE) {
			companies = this.dbServerInstanceDao.refreshCompanyList(dbServerInstance,
					dbServerInstance.getCommonDBs().get(0));
			// Runs between the company list refresh and the landscape refresh, on the same list of
			// companies.
			this.dbServerInstanceDao.refreshBackupStatus(companies, dbServerInstance);
			SBOLandscape.refreshLandscapeList(dbServerInstance, companies);
		} else {
			companies = this.companyDAO.companiesOnDB(dbServerInstance);
		}
		if (!this.configService.isSSOEnabled()) {
			return companies;
		}

		List<CompanyDB> filterdCompanies = new ArrayList<CompanyDB>();

		User user = this.authService.getCurrentUser();
		if (user == null) {
			return filterdCompanies;
		}
		List<B1UserBinding> b1userBindings = user.getB1UserBindings();
		HashMap<Integer, CompanyDB> owningCompany = new HashMap<Integer, CompanyDB>();

		for (B1UserBinding binding : b1userBindings) {
			CompanyDB c = binding.getCompanydb();
			owningCompany.put(c.getId(), c);
		}

		for (CompanyDB company : companies) {
			if (owningCompany.containsKey(company.getId())) {
				filterdCompanies.add(company);
			}
		}

		return filterdCompanies;
	}


	/**
	 * Every backup function first looks up the backup service registered for the instance. Without
	 * one it fails with code 601 and passes the instance's host name as the message argument;
	 * otherwise it delegates to the backup service layer and reports true.
	 */
	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "BackupServer", parameters = {"DatabaseInstance"}, isBindable = true, isSideEffecting = true)
	public boolean backupServer(DBServerInstance dbServerInstance) throws IOException {
		BackupService backupService = backupServiceDao.getBackupServiceByDBInstance(dbServerInstance);

		if(backupService == null){
			throw new ODataServiceException(601, "", new Object[]{dbServerInstance.getLogicalMachine().getHostnameOnly()});
		}

		this.backupServiceService.backupServer(dbServerInstance, backupService);

		return true;
	}

	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "DeleteOlderBackups", parameters = {"DatabaseInstance"}, isBindable = true, isSideEffecting = true)
	public boolean deleteOlderBackups(DBServerInstance dbServerInstance) throws IOException {
		BackupService backupService = backupServiceDao.getBackupServiceByDBInstance(dbServerInstance);

		if(backupService == null){
			throw new ODataServiceException(601, "", new Object[]{dbServerInstance.getLogicalMachine().getHostnameOnly()});
		}

		this.backupServiceService.deleteOlderBackups(dbServerInstance, backupService);

		return true;
	}

	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "GetBackupServerLog", parameters = {"DatabaseInstance"}, isBindable = true, isSideEffecting = true)
	public String getBackupServerLog(DBServerInstance dbServerInstance) throws IOException {
		BackupService backupService = backupServiceDao.getBackupServiceByDBInstance(dbServerInstance);

		if(backupService == null){
			throw new ODataServiceException(601, "", new Object[]{dbServerInstance.getLogicalMachine().getHostnameOnly()});
		}

		// A null log result, or a result without content, is returned as an empty string rather
		// than null.
		BackupLogResult backupLogResult = this.backupServiceService.getBackupServerLog(dbServerInstance, backupService);
		String backupLog = "";
		if(backupLogResult!=null && backupLogResult.getLogContent()!=null){
			backupLog = backupLogResult.getLogContent();
		}
		return backupLog;
	}


	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "GetBackedUpSchemaNames", parameters = {"DatabaseInstance"}, isBindable = true, isSideEffecting = true)
	public String getBackedUpSchemaNames(DBServerInstance dbInstance) throws IOException {
		BackupService backupService = backupServiceDao.getBackupServiceByDBInstance(dbInstance);

		if(backupService == null){
			throw new ODataServiceException(601, "", new Object[]{dbInstance.getLogicalMachine().getHostnameOnly()});
		}

		return this.backupServiceService.getBackedUpSchemaNames(dbInstance, backupService);
	}


	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "GetBackupsListBySchemaName", parameters = {"DatabaseInstance", "Name"}, isBindable = true, isSideEffecting = true)
	public String getBackupsListBySchemaName(DBServerInstance dbInstance, String name) throws IOException {
		BackupService backupService = backupServiceDao.getBackupServiceByDBInstance(dbInstance);

		if(backupService == null){
			throw new ODataServiceException(601, "", new Object[]{dbInstance.getLogicalMachine().getHostnameOnly()});
		}

		return this.backupServiceService.getBackupsList(dbInstance, name, backupService);
	}



	/**
	 * The Name parameter carries the company database to restore. The delegate takes the backup
	 * service before the timestamp and the new name, which differs from the web parameter order.
	 */
	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "RestoreBackupBySchemaName", parameters = {"DatabaseInstance", "Name", "timestamp", "renameName"}, isBindable = true, isSideEffecting = true)
	public boolean restoreBackupBySchemaName(DBServerInstance dbInstance, String companyDB, String timestamp,
			String renameName) throws IOException {


		BackupService backupService = backupServiceDao.getBackupServiceByDBInstance(dbInstance);

		if(backupService == null){
			throw new ODataServiceException(601, "", new Object[]{dbInstance.getLogicalMachine().getHostnameOnly()});
		}

		this.backupServiceService.restoreBackup(dbInstance, companyDB, backupService, timestamp, renameName);

		return true;
	}
	}
