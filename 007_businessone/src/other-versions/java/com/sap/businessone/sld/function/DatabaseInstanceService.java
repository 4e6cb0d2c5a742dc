/*
 * Exposes OData web methods over database server instances: testing a server connection, checking
 * whether a database exists, listing SQL instances, listing company databases with login details,
 * and driving backups, restores and backup logs. Lookups go through the injected DAOs, and the
 * work is handed to helper services or to DBConnectionFactory. Missing input is reported as error
 * 502, connection and query failures as 806, and a missing backup service as 601. A query
 * interceptor rewrites the password fields of each DBServerInstance it is applied to, so callers
 * see either session-bound encoded passwords or empty strings. When SSO is enabled, the company
 * database lists are narrowed to the companies the current user is bound to.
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
import com.sap.businessone.sld.model.CommonDB;
import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.CompanyDBCredential;
import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.businessone.sld.model.SUnit;
import com.sap.businessone.sld.model.Tenant;
import com.sap.businessone.sld.model.User;
import com.sap.businessone.sld.permission.CurrentUserInfo;
import com.sap.odataframework.annotation.Mock;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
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

	private final Logger logger = LoggerFactory.getLogger(DatabaseInstanceService.class);
	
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
	/**
	 * Consulted by both company-listing methods to decide whether results are narrowed to the
	 * current user's bindings.
	 */
	@Autowired
	private SecurityConfigService configService;
	@Autowired
	private SInfoDAOImpl sinfoDao;
	@Autowired
	private BackupServiceDaoImpl backupServiceDao;
	/**
	 * Performs the backup listing, restore, backup, cleanup and log retrieval once a BackupService
	 * has been resolved for the instance.
	 */
	@Autowired
	private BackupServiceService backupServiceService;
	
	/**
	 * Registered as the query interceptor for DBServerInstance; the predicate it returns is used
	 * only for its side effect of rewriting passwords.
	 */
	@QueryInterceptor(DBServerInstance.class)
	public Predicate1<DBServerInstance> filterDBServerInstance(){
		return new Predicate1<DBServerInstance>() {
			@Override
			public boolean apply(DBServerInstance dbInstance) {
				// The algorithm is read from the stored ENCRYPT_ALGORITHM option each time an
				// entity is processed, so a changed setting applies to the next entity without a
				// restart.
				AlgorithmEnum algorithm = AlgorithmEnum.getByAlias(sinfoDao.get(SInfoDAOImpl.InfoOption.ENCRYPT_ALGORITHM).getValue());
				CurrentUserInfo info = new CurrentUserInfo();
				UserInfo userInfo = info.getCurrentUser();
				// Only a cloud operator viewing an instance that has a password gets it back,
				// encoded to Base64 with the current session id as an input, so the value is bound
				// to that session. Everyone else, and an operator viewing an instance without a
				// password, gets both fields set to empty strings.
				if (userInfo.isCloudOperator() && null != dbInstance.getPassword()) {
					dbInstance.setPassword(DKeyBaseService.marshallToBase64(dbInstance.getPassword().getBytes(), WebContext.getSession().getId(), algorithm));
					// The read-only password is optional; when it is null it stays null instead of
					// being encoded.
					if (dbInstance.getRopassword() != null)
						dbInstance.setRopassword(DKeyBaseService.marshallToBase64(dbInstance.getRopassword().getBytes(), WebContext.getSession().getId(), algorithm));
				} else {
					dbInstance.setPassword("");
					dbInstance.setRopassword("");
				}
				// Returning true keeps every instance in the result; no row is ever dropped here.
				return true;
			}
		};
	}

	@WebMethod(name = "TestDBServerConnection", parameters = {
			"ServerName", "IsTrustedConnection", "Username", "Password" })
	public boolean testDBServerConnection(String serverName,
			Boolean isTrustedConnection, String userName, String password) {
		// A null, empty or whitespace-only ServerName is rejected with 502 before any lookup.
		if (serverName == null || serverName.trim().isEmpty()) {
			throw new ODataServiceException(
					502,
					"Some parameters are missing.");
		}

		boolean result = false;
		Connection con = null;
		try {
			DBServerInstance dbServerInstance = dbServerInstanceDao.get(serverName);
			// When IsTrustedConnection is omitted and the server is already registered, the stored
			// user name, password and trust flag replace the arguments, so a saved server can be
			// retested by name alone.
			if (null == isTrustedConnection && null != dbServerInstance) {
				userName = dbServerInstance.getUserName();
				password = dbServerInstance.getPassword();
				isTrustedConnection = dbServerInstance.getIsTrustedConnection();
			} else {
				// In every other case the caller's credentials are tested on a new instance that
				// is never saved; it copies only the server type of a registered server, or takes
				// null for an unknown one.
				DBServerInstance stored = dbServerInstance;
				dbServerInstance = new DBServerInstance();
				dbServerInstance.setName(serverName);
				dbServerInstance.setServerType(null == stored ? null : stored.getServerType());
				dbServerInstance.setUserName(userName);
				dbServerInstance.setPassword(password);
				dbServerInstance.setIsTrustedConnection(isTrustedConnection);
			}
			// Opening a connection to the master database is the whole test: reaching the next
			// line sets result, and any exception is logged and reported as error 806.
			con = DBConnectionFactory.createConnection(dbServerInstance, "master", 15);
			result = true;
		} catch (Exception e) {
			logger.error("testConnectDBServer exception", e);
			throw new ODataServiceException(
					806);
		 } finally {
			 // The connection only proves reachability, so it is closed whatever happened; a
			 // failure while closing is logged and does not change the outcome.
			 try {
				if (con != null) {
					con.close();
				}
			} catch (SQLException e) {
				logger.error("Close connection exception", e);
			}
		}

		// Can only be true here, because every failure path throws rather than returning false.
		return result;
	}

	@WebMethod(name = "CheckDatabaseExist", parameters = { "DatabaseInstance",
			"DBName" }, isBindable = true , isSideEffecting=false)
	public boolean checkDatabaseExist(DBServerInstance dbServer, String dbName) {
		// Needs a bound instance and a non-blank database name, otherwise 502.
		if (dbServer == null || dbName == null || dbName.trim().isEmpty()) {
			throw new ODataServiceException(
					502,
					"Some parameters are missing.");
		}

		Connection con = null;
		Statement stmt = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			con = DBConnectionFactory.createConnection(dbServer, "master", 15);
			// Counts the rows in the server's sys.databases catalog view that match the name,
			// which is bound as a parameter rather than concatenated into the SQL.
			String sql = "SELECT COUNT(name) FROM sys.databases WHERE name=?";
			ps = con.prepareStatement(sql);
			// setNString sends the name as a national (Unicode) character value.
			ps.setNString(1, dbName);
			rs = ps.executeQuery();
			// A count above zero means the database exists; an empty result set is handled like a
			// count of zero.
			if (rs.next() && rs.getInt(1) != 0) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			// Any failure, whether connecting or querying, is reported as 806.
			throw new ODataServiceException(
					806);
		} finally {
			// Runs after either return; resources are closed in reverse order of opening, each in
			// its own try so one failing close does not skip the rest, and close errors are
			// ignored.
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {

				}
			}

			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {

				}
			}

			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {

				}
			}

			if (con != null) {
				try {
					con.close();
				} catch (SQLException e) {

				}
			}
		}
	}

	@WebMethod(name = "RetrieveSQLInstances", parameters = { "HostName" })
	public String retrieveSQLInstances(String hostName) {
		// A null, empty or whitespace-only host name is normalized to null before the call, so
		// DBMgrService never receives a blank string.
		String theHostName = hostName;
		if (hostName != null && hostName.trim().length() != 0)
			logger.info("hostName=" + theHostName);
		else {
			theHostName = null;
			logger.info("hostName is null");
		}

		StringBuffer dbInsts = null;
		try {
			dbInsts = dbMgr.retrieveSQLInstances(theHostName);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// Any failure is logged with its message and rethrown as error 310, with the original
			// exception attached.
			throw new ODataServiceException(
					310, e);
		}
		return dbInsts.toString();
	}


	@WebMethod(name = "GetTenantsInfo", parameters = { "ComponentId",
			"ComponentType" }, isBindable = false, isSideEffecting = true)
	public  List<SBOLoginInfoParam> getTenantsInfo(Integer componentId,
			String componentType) {
		List<SBOLoginInfoParam> infos = new ArrayList<SBOLoginInfoParam>();

		List<SUnit> sunits = null;
		// ComponentType is compared ignoring case: B1AH and XAPP ids are each resolved to their
		// system units, and any other type leaves sunits null and returns the empty list.
		if ("B1AH".equalsIgnoreCase(componentType)) {
			sunits = sunitDAO.getByB1AHID(componentId);
		} else if ("XAPP".equalsIgnoreCase(componentType)) {
			sunits = sunitDAO.getByXAPPID(componentId);
		}
		if (sunits == null || sunits.size() == 0) {
			return infos;
		}

		// Only the first matching system unit is used, so tenants of any further units mapped to
		// the same component are not included.
		return prepareSBOLoginInfoParam(sunits.get(0));
	}

	@WebMethod(name = "GetCompaniesInfo", parameters = { "DBInstance" }, isBindable = true , isSideEffecting = true)
	public List<SBOLoginInfoParam> getCompaniesInfo(DBServerInstance dbServer) {
		// The system unit that holds this instance supplies the tenants that are turned into login
		// entries.
		SUnit sunit = sunitDAO.getByDBInstance(dbServer);

		return prepareSBOLoginInfoParam(sunit);
	}	
	
	/**
	 * Builds one login entry per tenant of the system unit, combining that tenant's company
	 * database details with the server of the unit's common database, so every entry carries the
	 * same instance name and server type.
	 */
	private List<SBOLoginInfoParam> prepareSBOLoginInfoParam(SUnit sunit)
	{
		List<Tenant> tenants = sunit.getTenants();
		List<SBOLoginInfoParam> companiesInfo = new LinkedList<SBOLoginInfoParam>();
		for (Tenant i : tenants) {
			SBOLoginInfoParam info = new SBOLoginInfoParam();
			CompanyDB companyDB = i.getCompanyDB();
			DBServerInstance dbServer = sunit.getCommonDB().getDbSvrInstance();
			List<CompanyDBCredential> list = new ArrayList<CompanyDBCredential>();
			info.setDatabaseInstanceName(dbServer.getName());
			info.setCompanyName(companyDB.getCompanyName());
			info.setCompanyDatabaseName(companyDB.getName());
			info.setTenantId(i.getId());
			info.setCompanyDatabaseId(companyDB.getId());
			info.setDatabaseServerType(dbServer.getServerType());
			info.setVersion(companyDB.getVersion());
			info.setLocalization(companyDB.getLocalization());

			// Each entry carries a one-element credential list holding the credential returned for
			// its company database.
			CompanyDBCredential cred = credentialDAO
					.getAndUpdateCredentialByCredentialLevel(companyDB, null,
							false);

			list.add(cred);
			info.setCompanyDBCredentials(list);

			companiesInfo.add(info);
		}
		
		return companiesInfo;
	}

	@WebInvoke(method=HttpMethod.POST)
	@WebMethod(name = "GetCurrentUserCompanyDatabases", parameters = { "DatabaseInstance", "Refresh" }, isBindable = true, isSideEffecting = true)
	public List<CompanyDB> getCompanyDatabases(DBServerInstance dbServerInstance, Boolean refresh) {

		List<CompanyDB> companies = null;
		// With Refresh set, the company list is rebuilt from the server using the instance's first
		// common database and then pushed to the landscape list; otherwise the companies already
		// stored for the instance are read.
		if (refresh == Boolean.TRUE) {
			companies = dbServerInstanceDao.refreshCompanyList(dbServerInstance,
					(CommonDB) dbServerInstance.getCommonDBs().get(0));

			SBOLandscape.refreshLandscapeList(dbServerInstance, companies); 

		} else {
			companies = companyDAO
					.companiesOnDB(dbServerInstance);
		}

		// Without SSO every listed company is returned as is.
		if (!configService.isSSOEnabled()) {
			return companies;
		}

		List<CompanyDB> filterdCompanies = new ArrayList<CompanyDB>();
		User user = authService.getCurrentUser();
		// With SSO but no current user there are no bindings to match, so the result is empty
		// rather than the full list.
		if (user == null) {
			return filterdCompanies;
		}

		List<B1UserBinding> b1userBindings = user.getB1UserBindings();
		
		// Bindings are indexed by company id so that each listed company is checked with one map
		// lookup; several bindings to one company collapse into a single key.
		HashMap<Integer, CompanyDB> owningCompany = new HashMap<Integer, CompanyDB>();
		
		for (B1UserBinding i : b1userBindings) {
			CompanyDB c = i.getCompanydb();
			owningCompany.put(c.getId(), c);
		}
		
		// Iterating the company list keeps its order: companies 3, 5, 8 with bindings to 8 and 3
		// yield 3 then 8.
		for (CompanyDB i : companies ){
			
			if (owningCompany.containsKey(i.getId())) {
				filterdCompanies.add(i);
			}
		}

		return filterdCompanies;
	}
	
	@WebInvoke(method=HttpMethod.POST)
	@WebMethod(name = "GetCurrentUserCompanyDatabasesWithBackupStatus", parameters = { "DatabaseInstance", "Refresh" }, isBindable = true, isSideEffecting = true)
	public List<CompanyDB> getCompanyDatabasesWithBackupStatus(DBServerInstance dbServerInstance, Boolean refresh) {

		List<CompanyDB> companies = null;
		if (refresh == Boolean.TRUE) {
			companies = dbServerInstanceDao.refreshCompanyList(dbServerInstance,
					(CommonDB) dbServerInstance.getCommonDBs().get(0));

			// Unlike GetCurrentUserCompanyDatabases, a refresh here also updates the backup status
			// of the rebuilt companies before the landscape refresh; the SSO filtering that
			// follows is the same.
			dbServerInstanceDao.refreshBackupStatus(companies,dbServerInstance);
			
			SBOLandscape.refreshLandscapeList(dbServerInstance, companies);

		} else {
			companies = companyDAO
					.companiesOnDB(dbServerInstance);
		}

		if (!configService.isSSOEnabled()) {
			return companies;
		}

		List<CompanyDB> filterdCompanies = new ArrayList<CompanyDB>();
		User user = authService.getCurrentUser();
		if (user == null) {
			return filterdCompanies;
		}

		List<B1UserBinding> b1userBindings = user.getB1UserBindings();
		
		HashMap<Integer, CompanyDB> owningCompany = new HashMap<Integer, CompanyDB>();
		
		for (B1UserBinding i : b1userBindings) {
			CompanyDB c = i.getCompanydb();
			owningCompany.put(c.getId(), c);
		}
		
		for (CompanyDB i : companies ){
			
			if (owningCompany.containsKey(i.getId())) {
				filterdCompanies.add(i);
			}
		}

		return filterdCompanies;
	}

	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "GetBackedUpSchemaNames", parameters = { "DatabaseInstance" }, isBindable = true , isSideEffecting = true)
	public String getBackedUpSchemaNames(DBServerInstance dbInstance) throws IOException {
		BackupService backupService = backupServiceDao.getBackupServiceByDBInstance(dbInstance);
		// Each backup method first resolves the BackupService for the instance; without one, error
		// 601 is raised with the instance's host name as its message argument.
		if (backupService == null){
			throw new ODataServiceException(601, "",
					new Object[] { dbInstance.getLogicalMachine().getHostnameOnly() });
		}
		return backupServiceService.getBackedUpSchemaNames(dbInstance, backupService);
	}

	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "GetBackupsListBySchemaName", parameters = { "DatabaseInstance", "Name" }, isBindable = true , isSideEffecting = true)
	public String getBackupsListBySchemaName(DBServerInstance dbInstance, String name) throws IOException {
		BackupService backupService = backupServiceDao.getBackupServiceByDBInstance(dbInstance);
		if (backupService == null){
			throw new ODataServiceException(601, "",
					new Object[] { dbInstance.getLogicalMachine().getHostnameOnly() });
		}
		return backupServiceService.getBackupsList(dbInstance, name, backupService);

	}

	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "RestoreBackupBySchemaName", parameters = { "DatabaseInstance", "Name", "timestamp", "renameName" }, isBindable = true , isSideEffecting = true)
	public boolean restoreBackupBySchemaName(DBServerInstance dbInstance, String companyDB, String timestamp, String renameName) throws IOException {
		BackupService backupService = backupServiceDao.getBackupServiceByDBInstance(dbInstance);
		if (backupService == null){
			throw new ODataServiceException(601, "",
					new Object[] { dbInstance.getLogicalMachine().getHostnameOnly() });
		}
		// The schema name, timestamp and renameName are passed to restoreBackup unchanged.
		backupServiceService.restoreBackup(dbInstance, companyDB, backupService, timestamp, renameName);
		// Returns true once the call completes; failures surface as exceptions, never as false.
		return true;
	}

	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "BackupServer", parameters = { "DatabaseInstance" }, isBindable = true , isSideEffecting = true)
	public boolean backupServer(DBServerInstance dbServerInstance) throws IOException {
		BackupService backupService = backupServiceDao.getBackupServiceByDBInstance(dbServerInstance);
		if (backupService == null){
			throw new ODataServiceException(601, "",
					new Object[] { dbServerInstance.getLogicalMachine().getHostnameOnly() });
		}
		backupServiceService.backupServer(dbServerInstance, backupService);
		return true;
	}

	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "DeleteOlderBackups", parameters = { "DatabaseInstance" }, isBindable = true , isSideEffecting = true)
	public boolean deleteOlderBackups(DBServerInstance dbServerInstance) throws IOException {
		BackupService backupService = backupServiceDao.getBackupServiceByDBInstance(dbServerInstance);
		if (backupService == null){
			throw new ODataServiceException(601, "",
					new Object[] { dbServerInstance.getLogicalMachine().getHostnameOnly() });
		}
		backupServiceService.deleteOlderBackups(dbServerInstance, backupService);
		return true;
	}

	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "GetBackupServerLog", parameters = { "DatabaseInstance" }, isBindable = true, isSideEffecting = true)
	public String getBackupServerLog(DBServerInstance dbServerInstance) throws IOException {
		BackupService backupService = backupServiceDao.getBackupServiceByDBInstance(dbServerInstance);
		if (backupService == null){
			throw new ODataServiceException(601, "",
					new Object[] { dbServerInstance.getLogicalMachine().getHostnameOnly() });
		}
		BackupLogResult backupLogResult = backupServiceService.getBackupServerLog(dbServerInstance, backupService);
		String backupLog = "";
		// A missing result or null log content yields an empty string instead of null.
		if (backupLogResult != null && backupLogResult.getLogContent() != null){
			backupLog = backupLogResult.getLogContent();
		}
		return backupLog;
	}


}
