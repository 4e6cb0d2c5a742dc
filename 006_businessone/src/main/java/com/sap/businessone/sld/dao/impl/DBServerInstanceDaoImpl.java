package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.dbconnection.CommonDBClient;
import com.sap.businessone.dbconnection.CommonDBClientFactory;
import com.sap.businessone.dbconnection.DBConnectionFactory;
import com.sap.businessone.dbconnection.DBMServerType;
import com.sap.businessone.dbconnection.ExternalDatabaseClient;
import com.sap.businessone.dbconnection.ExternalDatabaseClientFactory;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.producer.jpa.IdGenerator;
import com.sap.businessone.sld.ac.auth.impl.AuthorizationServiceImpl;
import com.sap.businessone.sld.binding.BackupStatusResult;
import com.sap.businessone.sld.constants.ErrorConstant;
import com.sap.businessone.sld.function.BackupServiceService;
import com.sap.businessone.sld.model.B1UserBinding;
import com.sap.businessone.sld.model.BackupService;
import com.sap.businessone.sld.model.CommonDB;
import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.CompanyDBCredential;
import com.sap.businessone.sld.model.ComponentDetectionLog;
import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.businessone.sld.model.SUnit;
import com.sap.businessone.sld.model.SecurityConfig;
import com.sap.businessone.sld.model.Tenant;
import com.sap.businessone.sld.monitor.BackupServiceMonitor;
import com.sap.businessone.sld.monitor.MonitoringStatus;
import com.sap.businessone.sld.monitor.MonitoringStatusParam;
import com.sap.businessone.sld.utils.JDBCUtils;
import com.sap.businessone.sld.utils.LogUtils;
import com.sap.odataframework.ac.auth.IAction;
import com.sap.odataframework.dao.GenericDAOImpl;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("DBServerInstanceDAO")
public class DBServerInstanceDaoImpl extends GenericDAOImpl<DBServerInstance> {

	private static final Logger logger = LoggerFactory.getLogger(DBServerInstanceDaoImpl.class);

	private static final String SLD_SP_REFRESH_COMPANYLIST = "TmSp_RefreshCompListSLD";

	@Autowired
	private SUnitDaoImpl sunitDAO;

	@Autowired
	private CompanyDBCredentialDAOImpl credentialDAO;

	@Autowired
	private TenantDaoImpl tenantDAO;

	@Autowired
	private CompanyDBDaoImpl companyDAO;

	@Autowired
	private B1UserBindingDaoImpl b1userDAO;
	
    @Autowired
    private AuthorizationServiceImpl auth; 
	
	@Autowired
	private BackupServiceMonitor backupServiceMonitor;
	
    @Autowired
    private BackupServiceService backupServiceService;    
	
    @Autowired
    private BackupServiceDaoImpl backupServiceDao;
	
	@Autowired
	private SecurityConfigDAOImpl configDAO;


	public void retrieveVersion(DBServerInstance dbServerInstance) {
		ExternalDatabaseClient client = ExternalDatabaseClientFactory
				.createExternalDatabaseClient(dbServerInstance.getServerType());
		// connect to system schema
		try {
			client.connectToSystemSchema(dbServerInstance);
			// retrieve version
			dbServerInstance.setServerVersion(client.getServerVersion());
			// The server type is replaced by the one derived from the detected version. The
			// MSSQL2005 check that runs later in persist and merge therefore sees the detected
			// type.
			dbServerInstance.setServerType(client.getServerType(dbServerInstance.getServerVersion()));
		} catch (SQLException e) {
			logger.warn(LogUtils.getCurMethod() + "Connect to System schema: " + dbServerInstance.getName() + "::", e);
		} finally {
			try {
				client.disconnect();
			} catch (SQLException e) {
				logger.warn(LogUtils.getCurMethod() + "Disconnect::", e);
			}
		}
	}

	@Override
	public void delete(DBServerInstance instance) {
		// The instance is deleted only after checkReference has passed. The removals made so far
		// (its common databases) are flushed first, so that its counts leave them out.
		em.flush();
		this.checkReference(instance);
		super.delete(instance);
		logger.warn("dbinstance id:{},name:{} is deleted successfully.", instance.getId(), instance.getName());
	}

	public void checkReference(DBServerInstance instance) {
		long count = 0;
		count = em.createQuery("SELECT count(t) from CompanyDB t where t.dbSvrInstance=:dbSvrInstance", Long.class)
				.setParameter("dbSvrInstance", instance).getSingleResult();
		if (count > 0) {
			// 505 is raised while any CompanyDB or CommonDB still references the instance.
			throw new ODataServiceException(505);
		}

		count = em.createQuery("SELECT count(t) from CommonDB t where t.dbSvrInstance=:dbSvrInstance", Long.class)
				.setParameter("dbSvrInstance", instance).getSingleResult();

		if (count > 0) {
			throw new ODataServiceException(505);
		}
		logger.warn("dbinstance id:{},name:{} is deleted successfully.", instance.getId(), instance.getName());
	}

	@Override
	public void persist(DBServerInstance dbServerInstance) {
		String serverName = dbServerInstance.getName();
		if (serverName != null) {
			serverName = serverName.trim();
			// A HANA name without a port gets 30015, e.g. "hanahost" becomes "hanahost:30015". Any
			// name containing a colon is left as is. The server type must be non-null whenever a
			// name is given.
			if (serverName.indexOf(":") == -1 && dbServerInstance.getServerType().startsWith("HANA")) {
				serverName = serverName + ":30015";
			}
			dbServerInstance.setName(serverName);
		}

		// The connection is tested before the version is read, so an unreachable server is
		// rejected with 806 before anything is persisted.
		validDBConnection(dbServerInstance);
		retrieveVersion(dbServerInstance);

		persistWithoutCommonDB(dbServerInstance);
		logger.warn("dbinstance id:{},name:{} is added successfully.", dbServerInstance.getId(),
				dbServerInstance.getName());
	}

	private void validDBConnection(DBServerInstance dbInst) {
		if (dbInst.isHANAServerType() && dbInst.isTLSEnabled()) {
			// For HANA over TLS, the key store is flagged for refresh before the test connection
			// is made.
			dbInst.setRefreshKeyStore(true);
		}
		if (!DBConnectionFactory.testConnection(dbInst)) {
			// not valid
			throw new ODataServiceException(806, new Object[] { "", dbInst.getName() });
		} else {
			// The test connection is released once it has succeeded.
			DBConnectionFactory.cleanupConnection(dbInst);
		}
	}

	public void persistWithoutCommonDB(DBServerInstance dbServerInstance) {
		// Unlike persist, this path adds no default HANA port and does not test the connection or
		// read the version.
		if (dbServerInstance.getName() != null) {
			dbServerInstance.setName(dbServerInstance.getName().trim());
		}
		supportMSSQL2005(dbServerInstance);
		uppercaseHANAUsername(dbServerInstance);
		super.persist(dbServerInstance);
	}

	@Override
	public DBServerInstance merge(DBServerInstance dbServerInstance) {
		String serverName = dbServerInstance.getName();
		if (serverName != null) {
			serverName = serverName.trim();
			if (serverName.indexOf(":") == -1 && dbServerInstance.getServerType().startsWith("HANA")) {
				serverName = serverName + ":30015";
			}
			dbServerInstance.setName(serverName);
		}
		
		// A trusted connection carries no credentials, so they are cleared before the connection
		// is validated.
		if (dbServerInstance.getIsTrustedConnection()) {
			dbServerInstance.setUserName(null);
			dbServerInstance.setPassword(null);
		}

		validDBConnection(dbServerInstance);
		uppercaseHANAUsername(dbServerInstance);
		retrieveVersion(dbServerInstance);
		supportMSSQL2005(dbServerInstance);
		return super.merge(dbServerInstance);
	}

	// persist dbServerInstance without any additional actions
	public void persistWithoutOtherAction(DBServerInstance dbServerInstance) {
		String serverName = dbServerInstance.getName();
		if (serverName != null) {
			serverName = serverName.trim();
			if (serverName.indexOf(":") == -1 && dbServerInstance.getServerType().startsWith("HANA")) {
				serverName = serverName + ":30015";
			}
			dbServerInstance.setName(serverName);
		}
		uppercaseHANAUsername(dbServerInstance);
		super.persist(dbServerInstance);
	}

	public DBServerInstance get(String name) {
		List<DBServerInstance> rs = em
				.createQuery("SELECT d FROM DBServerInstance d WHERE  d.name=:serverName", DBServerInstance.class)
				.setParameter("serverName", name).getResultList();

		if (CollectionUtils.isEmpty(rs)) {
			return null;
		}

		// If several instances share the name, only the first result is returned.
		return rs.get(0);
	}

	public DBServerInstance getByLogicalMachine(int logicalMachineId) {
		List<DBServerInstance> rs = em
				.createQuery("SELECT d FROM DBServerInstance d WHERE  d.logicalMachine.id = :id", DBServerInstance.class)
				.setParameter("id", logicalMachineId).getResultList();
		return CollectionUtils.isEmpty(rs) ? null : rs.get(0);
	}

	public List<DBServerInstance> getAll() {
		List<DBServerInstance> instances = em.createQuery("SELECT d FROM DBServerInstance d", DBServerInstance.class)
				.getResultList();
		// The result is copied so that callers can modify the returned list.
		return new ArrayList<DBServerInstance>(instances);
	}

	/**
	 * Normalize HANA user name.
	 * 
	 * @param dbserver
	 */
	protected void uppercaseHANAUsername(DBServerInstance dbserver) {
		if (dbserver.isHANAServerType()) {
			// HANA instances need a non-null user name here.
			dbserver.setUserName(dbserver.getUserName().toUpperCase());
		}
	}

	/**
	 * support MSSQL 2005 by checking security config.
	 * 
	 * @param dbServerInstance
	 */
	protected void supportMSSQL2005(DBServerInstance dbServerInstance) {
		if ("MSSQL2005".equalsIgnoreCase(dbServerInstance.getServerType())) {
			SecurityConfig option = configDAO.get(SecurityConfigDAOImpl.ConfigOption.MSSQL2005_SUPPORT);
			// A missing option, or any value other than a case-insensitive "true", rejects
			// MSSQL2005 with 805.
			if (option == null || !Boolean.parseBoolean(option.getValue())) {
				throw new ODataServiceException(805);
			}
		}
	}

	public boolean checkDatabaseExist(DBServerInstance dbServer, String dbName) {
		if (dbServer == null || dbName == null || dbName.trim().isEmpty()) {
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);
		}

		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		String sysDbName = null;
		String sqlStr = null;

		// HANA schemas are looked up in SYS; any other server type uses master's sys.databases.
		if (DBMServerType.HANA.getServerType().equalsIgnoreCase(dbServer.getServerType())) {
			sysDbName = "SYS";
			sqlStr = "select COUNT(*) from schemas where schema_name =?";
		} else {
			sysDbName = "master";
			sqlStr = "SELECT COUNT(name) FROM sys.databases WHERE name=?";
		}

		try {

			con = DBConnectionFactory.createConnection(dbServer, sysDbName, 0);
			ps = con.prepareStatement(sqlStr);
			// The name is upper-cased in both branches before the lookup.
			ps.setNString(1, dbName.toUpperCase());
			rs = ps.executeQuery();
			// No row, or a count of 0, means the database does not exist.
			if (!rs.next() || rs.getInt(1) == 0) {
				return false;
			} else {
				return true;
			}

		} catch (Exception e) {
			logger.error(LogUtils.getCurMethod() + "Create connection to dbServer: " + dbServer.toString() + "; dbName: "
					+ dbName + " failed::", e);
			// Every failure, including a failed query, is reported as 806.
			throw new ODataServiceException(806, new Object[] { dbName });
		} finally {
			JDBCUtils.close(con, ps, rs);
		}
	}

	private static boolean checkColumnExists(final Connection connection, final String table, final String column)
			throws SQLException {
		// Use top-1 query with the requested column name to check
		// if this table has got this column name.
		// If an SQLException is thrown, the current name does not exist.
		try (Statement statement = connection.createStatement()) {
			// Any SQLException from this probe counts as "column missing", not only an
			// unknown-column error. TOP 1 keeps the probe to at most one row.
			final String query = String.format("SELECT TOP 1 \"%s\" FROM \"%s\"", column, table);
			try (ResultSet result = statement.executeQuery(query)) {
				return true;
			} catch (final SQLException ex) {
				return false;
			}
		}
	}

	private static void refreshCompanyListOnSboCommon(final Connection connection, final boolean hanaServer)
			throws SQLException {
		try (Statement statement = connection.createStatement()) {
			// Prefer the SLD-specific refresh procedure if the common DB provides it
			final String query = hanaServer
					? "SELECT count(object_name) FROM objects WHERE upper(object_name)=upper('TmSp_RefreshCompListSLD')"
					: "SELECT object_id('TmSp_RefreshCompListSLD')";
			String spName = "TmSp_RefreshCompList";
			try (ResultSet result = statement.executeQuery(query)) {
				if (result.next() && result.getInt(1) > 0) {
					spName = SLD_SP_REFRESH_COMPANYLIST;
				}
			}
			try (CallableStatement cs = connection.prepareCall("{call " + spName + "()}")) {
				cs.execute();
			}
		}
	}

	/**
	 * Refresh the company list based on the common DB content on the given DB
	 * instance side. Company DBs that no longer exist are removed, unless they are
	 * being deployed or upgraded, and newly found company DBs are persisted
	 * together with a tenant.
	 * 
	 * @param dbInstace The DB instance whose company list is refreshed
	 * @param commonDB  The common DB on the given DB instance
	 * @return The list of company DBs found on the DB side
	 * @throws ODataServiceException If any error occurs while reading the company
	 *                               list; changes on the DB side are rolled back.
	 */
	public List<CompanyDB> refreshCompanyList(final DBServerInstance dbInstace, final CommonDB commonDB) {
		// Returns an empty list, not null. That list cannot be modified by callers.
		if (commonDB == null || !commonDB.hasStatus("Online")) {
			// The common DB is missing or offline, no refresh could be done on the company list
			return Collections.emptyList();
		}

		final Map<String, CompanyDB> newCompToBeCreated = new HashMap<>();
		// Keys are lower-cased names, so matching against the DB side ignores case. Two stored
		// companies whose names differ only in case would make toMap throw IllegalStateException.
		final Map<String, CompanyDB> oldCompToBeDeleted = companyDAO.companiesOnDB(dbInstace).stream()
				.filter(Objects::nonNull).collect(Collectors.toMap(comp -> comp.getName().toLowerCase(), Function.identity()));

		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			conn = DBConnectionFactory.createConnection(dbInstace, commonDB.getName(), -1);
			// Auto-commit is off so that the refresh procedure's changes are rolled back at 416 if
			// reading the list fails, and committed only at 413.
			conn.setAutoCommit(false);
			refreshCompanyListOnSboCommon(conn, dbInstace.isHANAServerType());

			final List<String> columns = new ArrayList<>();
			final Set<String> optionalColumns = new HashSet<>();

			columns.add("\"SRGC\".\"cmpName\"");
			columns.add("\"SRGC\".\"dbName\"");
			columns.add("\"SRGC\".\"LOC\"");
			columns.add("\"SRGC\".\"versStr\"");
			columns.add("\"SLSD\".\"Code\"");

			if (checkColumnExists(conn, "SRGC", "cmpStatus")) {
				columns.add("\"SRGC\".\"cmpStatus\"");
				optionalColumns.add("cmpStatus");
			}

			// The LEFT JOIN keeps companies with no matching SLSD row; their localization Code is
			// then null.
			final String query = new StringBuilder().append("SELECT ").append(String.join(", ", columns))
					.append(" FROM \"SRGC\" LEFT JOIN \"SLSD\" ON \"SRGC\".\"LOC\" = \"SLSD\".\"Name\"")
					.append(" WHERE \"SRGC\".\"dbUser\" = CURRENT_USER").toString();

			stmt = conn.createStatement();
			rs = stmt.executeQuery(query);
			CompanyDB company = null;
			String dbName = null;
			while (rs.next()) {
				dbName = rs.getString("dbName");
				final String keyName = dbName.toLowerCase();
				// Removing each found company from this map means that whatever is left after the
				// loop no longer exists on the DB side.
				company = oldCompToBeDeleted.remove(keyName);
				if (company == null) {
					// A second row whose dbName differs only in case reuses the same new
					// CompanyDB, so only one ID is allocated and the last row's values win.
					company = newCompToBeCreated.get(keyName);
					if (company == null) {
						company = new CompanyDB();
						company.setId(IdGenerator.getIdGenerator().getNextId(CompanyDB.class));
					}
				}
				company.setCompanyName(rs.getString("cmpName"));
				company.setName(dbName);
				company.setLocalization(rs.getString("Code"));
				company.setVersion(rs.getString("versStr"));
				company.setCompanyStatus(optionalColumns.contains("cmpStatus") ? rs.getString("cmpStatus") : null);
				company.setDbSvrInstance(dbInstace);
				// Every found company, new or already stored, goes into this map. It ends up
				// holding the full DB-side list that is persisted and returned below.
				newCompToBeCreated.put(keyName, company);
			}
			conn.commit();
		} catch (final Exception e) {
			logger.error(e.getMessage(), e);
			JDBCUtils.rollback(conn);
			throw new ODataServiceException(806, new Object[] { dbInstace.getName() });
		} finally {
			JDBCUtils.close(conn, stmt, rs);
		}

		// Cleanup company DBs that no longer exist on the DB side
		for (final CompanyDB oldDb : oldCompToBeDeleted.values()) {
			// Should keep those objects that are being deployed/upgraded
			if (oldDb.hasStatus(ComponentDetectionLog.DeploymentStatus.DEPLOYING,
					ComponentDetectionLog.DeploymentStatus.TO_BE_DEPLOYED)
					|| oldDb.hasStatus(ComponentDetectionLog.DeploymentStatus.UPGRADING,
							ComponentDetectionLog.DeploymentStatus.TO_BE_UPGRADED)) {
				continue;
			}
			credentialDAO.credentialsOfCompany(oldDb, null).forEach(credentialDAO::delete);
			b1userDAO.b1userBindingsOfCompany(oldDb).forEach(b1userDAO::delete);
			// A company may have no tenant, so the delete is skipped on null.
			Optional.ofNullable(tenantDAO.getByCompanyDB(oldDb)).ifPresent(tenantDAO::delete);
			companyDAO.delete(oldDb);
		}

		// Now persist the found company DBs and create their tenants
		this.sunitDAO.createDefault(dbInstace, commonDB);

		final SUnit sunit = this.sunitDAO.getByDBInstance(dbInstace);
		for (final CompanyDB newDb : newCompToBeCreated.values()) {
			companyDAO.persist(newDb);
			Tenant tenant = tenantDAO.getByCompanyDB(newDb);
			// A tenant is created only when the company has none, so repeated refreshes do not
			// duplicate tenants.
			if (tenant == null) {
				tenant = new Tenant();
				tenant.setCompanyDB(newDb);
				tenant.setId(IdGenerator.getIdGenerator().getNextId(Tenant.class));
				tenant.setHostingUnit(sunit);
				tenantDAO.persist(tenant);
			}
		}

		return new ArrayList<>(newCompToBeCreated.values());
	}

	/**
	 * Refresh the company list on the given DB instance. If
	 * <code>checkForCurrentUser</code> is <code>false</code>, only the newly
	 * found company DBs are returned and nothing is persisted. Otherwise, the
	 * removed company DBs visible to the current user are deleted together with
	 * their credentials and user bindings, and the remaining company DBs visible
	 * to the current user are merged and returned.
	 *
	 * @param dbInstace           The DB instance whose company list is refreshed
	 * @param commonDB            The common DB on the given DB instance
	 * @param checkForCurrentUser True if the result has to be restricted to the
	 *                            company DBs visible to the current user
	 * @return The list of new or merged company DBs
	 * @throws ODataServiceException If the company list could not be loaded
	 */
	public List<CompanyDB> refreshCompanyList4Cloud(DBServerInstance dbInstace, CommonDB commonDB,
			boolean checkForCurrentUser) {
		CommonDBClient client = null;
		Map<String, CompanyDB> deleteMap = new HashMap<String, CompanyDB>();
		Map<String, CompanyDB> mergeMap = new HashMap<String, CompanyDB>();
		Map<String, CompanyDB> newOnes = new HashMap<String, CompanyDB>();
		String dbName = null;
		try {
			// Create a new client bound to the common database then load the company list
			// from its tables
			client = CommonDBClientFactory.createCommonDBClient(dbInstace, commonDB.getName());
			client.refreshCompanyList();
			List<CompanyDB> refreshedCompanyDBs = client.getCompanyList();
			List<CompanyDB> oldCompanies = auth.doWithoutAccessControl(new IAction<List<CompanyDB>>() {
				@Override
				public List<CompanyDB> excute() {
					return companyDAO.companiesOnDB(dbInstace);
				}
			});
			for (CompanyDB one : oldCompanies) {
				deleteMap.put(one.getName().toLowerCase(), one);
			}
			CompanyDB company = null;
			for (CompanyDB refreshedCompanyDB : refreshedCompanyDBs) {
				dbName = refreshedCompanyDB.getName();
				company = deleteMap.remove(dbName.toLowerCase());
				if (company == null) {
					company = new CompanyDB();
					company.setId(IdGenerator.getIdGenerator().getNextId(CompanyDB.class));
					newOnes.put(dbName.toLowerCase(), company);
				} else {
					mergeMap.put(dbName.toLowerCase(), company);
				}
				company.setCompanyName(refreshedCompanyDB.getCompanyName());
				company.setName(dbName);
				company.setLocalization(refreshedCompanyDB.getLocalization());
				company.setVersion(refreshedCompanyDB.getVersion());
				company.setDbSvrInstance(dbInstace);
			}
		} catch (Exception e) {
			logger.error(e.getMessage());
			// dbName is still null if the failure happens before the first company is read.
			throw new ODataServiceException(806, new Object[] { dbName });
		} finally {
			if (null != client) {
				try {
					client.disconnect();
				} catch (SQLException e) {
					logger.error(e.getMessage(), e);
				}
			}
		}

		// New companies are returned here without being persisted by this method.
		if (checkForCurrentUser == false) {
			return new ArrayList<CompanyDB>(newOnes.values());
		}

		List<CompanyDB> myCompanies = companyDAO.companiesOnDB(dbInstace);
		Map<String, CompanyDB> myCompaniesMap = new HashMap<>();
		for (CompanyDB one : myCompanies) {
			myCompaniesMap.put(one.getName(), one);
		}

		// delete removed companies visible to the current user
		for (CompanyDB one : deleteMap.values()) {
			if (myCompaniesMap.get(one.getName()) != null) {
				List<CompanyDBCredential> creds = credentialDAO.credentialsOfCompany(one, null);
				for (CompanyDBCredential i : creds) {
					credentialDAO.delete(i);
				}
				// delete related b1userbinding
				List<B1UserBinding> b1bindings = b1userDAO.b1userBindingsOfCompany(one);
				for (B1UserBinding i : b1bindings) {
					b1userDAO.delete(i);
				}
				companyDAO.delete(one);
			}

		}

		// merge and return the remaining companies visible to the current user
		List<CompanyDB> list = new ArrayList<CompanyDB>();
		for (CompanyDB one : mergeMap.values()) {
			if (myCompaniesMap.get(one.getName()) != null) {
				companyDAO.merge(one);
				list.add(one);
			}
		}

		return list;
	}

	/**
	 * The companies list may be appended to at 599, so it must be modifiable. Errors are logged at
	 * debug level and never reach the caller.
	 */
	public void refreshBackupStatus(List<CompanyDB> companies, DBServerInstance dbInstance) {
		List<BackupStatusResult> backupStatusParamList = null;
		MonitoringStatusParam backupServiceMonitoringStatus = null;
		
		try{
			// Get the backup service of the DB instance
			BackupService backupService = backupServiceDao.getBackupServiceByDBInstance(dbInstance);
			//If backup service exists, then get related backup status information
			if (backupService != null) {			
				backupServiceMonitoringStatus = backupServiceMonitor.checkMonitoringStatus(backupService);
				backupStatusParamList = backupServiceService.getBackupStatusList(dbInstance, backupService);			
			} 		
			// Without a backup service, both values stay null and every company gets
			// BACKUP_SERVICE_NOT_REGISTERED.
			for (CompanyDB company: companies) {		
				modifyBackupStatusForCompany(company, backupStatusParamList,backupServiceMonitoringStatus);
			}
			CompanyDB companyfromBackup = null;
			if (backupStatusParamList != null) {
				// For schemas in the backup status list, check whether they are known companies
				for (BackupStatusResult oneStatus : backupStatusParamList) {
					String companyNameString = oneStatus.getSchemaName();
					boolean found = false;
					for (CompanyDB company: companies) {							
						if (company.getName().equalsIgnoreCase(companyNameString)) {
							found = true;
						}									
					}
					// A schema that is not a known company is added only when its last status is
					// RESTORING.
					if (!found){
						// When not found && lastStatus == RESTORING, then persist
						// The company must be in RESTORING status and totally new
						if(	oneStatus.getLastStatus() != null
						  &&oneStatus.getLastStatus().equals( CompanyDB.BACKUP_STATUS.RESTORING.getStatusName()) ) {
							companyfromBackup = new CompanyDB();
							companyfromBackup.setId(IdGenerator.getIdGenerator().getNextId(CompanyDB.class));
							companyfromBackup.setName(oneStatus.getSchemaName());
							companyfromBackup.setDbSvrInstance(dbInstance);
							modifyBackupStatusForCompany(companyfromBackup, backupStatusParamList, backupServiceMonitoringStatus);
							companies.add(companyfromBackup);
							companyDAO.persist(companyfromBackup);
						}
					}			
				}
			}
			
		}catch (Exception e){
			// Do not block company refresh, always return
			logger.debug(LogUtils.getCurMethod() + "ERROR in refreshBackupStatus(), backupService == null", e);
			return;
		}
	}	
	
    private void modifyBackupStatusForCompany(CompanyDB company, List<BackupStatusResult> backupStatusParamList, 
    		                                  MonitoringStatusParam backupServiceMonitoringStatus) {
    	boolean bFound = false;
		// Company is found in backup status List, then get related status
		if (backupStatusParamList != null){
			for (BackupStatusResult statusParam : backupStatusParamList){
				// Matching ignores case; the first match wins because of the break.
				if (company.getName().equalsIgnoreCase(statusParam.getSchemaName()) ){
					company.setBackupStatus(statusParam.getLastStatus());
					company.setBackupStatusTime(statusParam.getLastTimestamp());
					company.setBackupLastSuccessTime(statusParam.getLastSuccess());
					// A blank cron string is stored as null.
					if (StringUtils.isBlank(statusParam.getCronString())){
						company.setBackupCron(null);
					} else {
						company.setBackupCron(statusParam.getCronString());
					}		
					bFound = true;
					break;
				}				
			}
		}		
		// A company missing from the status list gets its status from the monitoring result, and
		// its timestamps and cron are cleared.
		if (!bFound){
			// Company is not found in backup status list, set related status
	    	if (backupServiceMonitoringStatus != null){
		    	if (backupServiceMonitoringStatus.getStatusCode().equals(MonitoringStatus.AVAILABLE.getIntValue())){
		    		company.setBackupStatus(null);	    			    			
		    	}else if (backupServiceMonitoringStatus.getStatusCode().equals(MonitoringStatus.AVAILABLE_WITH_WARNING.getIntValue())) {
		    		company.setBackupStatus(CompanyDB.BACKUP_STATUS.BACKUP_SERVICE_NOT_AVAILABLE.getStatusName());
		    	}else if (backupServiceMonitoringStatus.getStatusCode().equals(MonitoringStatus.NOT_REACHABLE.getIntValue())) {
		    		company.setBackupStatus(CompanyDB.BACKUP_STATUS.BACKUP_SERVICE_NOT_REACHABLE.getStatusName());    		
		    	}else if (backupServiceMonitoringStatus.getStatusCode().equals(MonitoringStatus.INFRA_NOT_REACHABLE.getIntValue())){
		    		company.setBackupStatus(CompanyDB.BACKUP_STATUS.BACKUP_SERVICE_INFRA_NOT_REACHABLE.getStatusName()); 
		    	}else {
		    		company.setBackupStatus(CompanyDB.BACKUP_STATUS.UNKNOWN.getStatusName());
		    	}   	    				    			
	    	}else {
	    		company.setBackupStatus(CompanyDB.BACKUP_STATUS.BACKUP_SERVICE_NOT_REGISTERED.getStatusName());
	    	}
			company.setBackupStatusTime(null);   
			company.setBackupLastSuccessTime(null);
			company.setBackupCron(null);
		}    	
	}
	/**
	 * Get the company DBs on the given DB instance that have one of the given
	 * statuses.
	 * 
	 * @param dbInstace
	 * @param statuses
	 * 
	 * @return List of CompanyDB
	 */
	public List<CompanyDB> getNewCompanies(DBServerInstance dbInstace, ComponentDetectionLog.DeploymentStatus... statuses) {
		// The DAO result is copied before filtering, so the returned list is a new one.
		return new ArrayList<CompanyDB>(companyDAO.companiesOnDB(dbInstace)).stream() //
				.filter(company -> company.hasStatus(statuses)) //
				.collect(Collectors.toList());
	}
}
