/*
 * Creates, replaces, refreshes and removes the database logins that back each company's credential
 * records, keeping one read-write and one read-only credential per company. addDBLogin checks the
 * stored credentials and either creates both kinds or hands the list to updateCompanyDBCredential,
 * which swaps each kind for a newly generated one. Each add method first sets up the server login
 * and database users through createLoginAccount and only then persists the record, so a failure
 * leaves no new record behind. Records go through the given EntityManager when it is an
 * EntityManagerProxy and through the DAO otherwise. refreshDBPassword and isPasswordExpired read
 * login properties from master to decide when a credential must be replaced.
 */
package com.sap.businessone.sld.function;

import com.sap.businessone.dbconnection.DBConnectionFactory;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.producer.jpa.IdGenerator;
import com.sap.businessone.sld.dao.impl.CompanyDBCredentialDAOImpl;
import com.sap.businessone.sld.dao.impl.SecurityConfigDAOImpl;
import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.CompanyDBCredential;
import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.businessone.sld.taskframework.jpa.EntityManagerProxy;
import com.sap.businessone.sld.utils.DBCredentialHelper;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * This class implement the Database function:create, delete, update:change password
 * 
 */
@Service
public class DBLoginService {

	private final Logger logger = LoggerFactory.getLogger(DBLoginService.class);

	/**
	 * Used to read a company's credentials and to persist or delete records whenever no
	 * EntityManagerProxy is supplied.
	 */
	@Autowired
	private CompanyDBCredentialDAOImpl companyDBCredentialDAOImpl;

	/**
	 * Supplies the configured password expiration period read by isPasswordExpired.
	 */
	@Autowired
	private SecurityConfigDAOImpl configDao;

	/**
	 * Add database account.Add new RW and RO credentials for company or update
	 * exist credentials.
	 * 
	 * @param company
	 * @param dbserver
	 * @param commondbName
	 * @return
	 */
	public Boolean addDBLogin(CompanyDB company, DBServerInstance dbserver, String commondbName) {
		// With a null entity manager, every add method takes its DAO branch when persisting.
		return addDBLogin(company, dbserver, commondbName, null);
	}

	/**
	 * Add database account.Add new RW and RO credentials for company or update
	 * exist credentials.
	 * 
	 * @param company
	 * @param dbserver
	 * @param commondbName
	 * @param em
	 * @return
	 */
	public Boolean addDBLogin(CompanyDB company, DBServerInstance dbserver, String commondbName, EntityManager em) {
		Boolean isSuccess = true;
		// The stored credentials decide the path: none means create both kinds, any means replace
		// what is there.
		List<CompanyDBCredential> companyDBCredentialList = companyDBCredentialDAOImpl.credentialsOfCompany(company, em);
		if (CollectionUtils.isEmpty(companyDBCredentialList)) {
			// A null prior credential means nothing is removed first. RW is created before RO, so
			// if RO creation throws, the RW login and record already exist.
			addRWCompanyDBCredential(company, dbserver, commondbName, em, null);
			addROCompanyDBCredential(company, dbserver, commondbName, em, null);
			isSuccess = true;
		} else if (CollectionUtils.isNotEmpty(companyDBCredentialList)) {
			// The existing records are split by their readonly flag and each kind is replaced with
			// a fresh credential.
			updateCompanyDBCredential(company, dbserver, commondbName, em, companyDBCredentialList);
			isSuccess = true;
		} else {
			isSuccess = false;
		}
		// Both reachable branches yield true. Failures reach the caller as exceptions thrown from
		// the add methods, not as false.
		return isSuccess;
	}

	/**
	 * Add new RW and RO credentials for company.Deprecated the orginal company
	 * DB login accounts.
	 * 
	 * @param company
	 * @param dbserver
	 * @param commondbName
	 * @param em
	 */
	public void addCompanyDBCredential(CompanyDB company, DBServerInstance dbserver, String commondbName, EntityManager em) {
		// The query runs on em directly, so em must be non-null here, unlike in the other add
		// methods.
		List<CompanyDBCredential> companyDBCredentialList = em.createQuery("SELECT c FROM CompanyDBCredential c WHERE c.companyDB.id=:id ", CompanyDBCredential.class).setParameter("id", company.getId()).getResultList();
		if (companyDBCredentialList != null && CollectionUtils.isNotEmpty(companyDBCredentialList)) {
			for (CompanyDBCredential obj : companyDBCredentialList) {
				// Only the stored records are removed here. The server logins they named are left
				// in place.
				beforeAddCompanyDBCredential(company, obj, em);
			}
		}
		CompanyDBCredential rwCredential = new CompanyDBCredential();
		// The third argument is false for the RW name and true for the RO name below. Passwords
		// use the same helper arguments for both kinds.
		String companyRWUserName = DBCredentialHelper.generateDBUsername(company, null, false);
		String companyRWUserPassword = DBCredentialHelper.generateDBPassword(8, 128);

		// Each credential draws its own id from the generator, so the RW and RO records never
		// share one.
		rwCredential.setId(IdGenerator.getIdGenerator().getNextId(CompanyDBCredential.class));
		rwCredential.setCompanyDB(company);
		rwCredential.setUsername(companyRWUserName);
		rwCredential.setPassword(companyRWUserPassword);
		rwCredential.setReadonly(false);
		// This timestamp is what isPasswordExpired measures the configured expiration period
		// against.
		rwCredential.setLastupdate(new Date(System.currentTimeMillis()));

		CompanyDBCredential roCredential = new CompanyDBCredential();
		String companyROUserName = DBCredentialHelper.generateDBUsername(company, null, true);
		String companyROUserPassword = DBCredentialHelper.generateDBPassword(8, 128);
		roCredential.setId(IdGenerator.getIdGenerator().getNextId(CompanyDBCredential.class));
		roCredential.setCompanyDB(company);
		roCredential.setUsername(companyROUserName);
		roCredential.setPassword(companyROUserPassword);
		roCredential.setReadonly(true);
		roCredential.setLastupdate(new Date(System.currentTimeMillis()));

		// Persist through em when it is an EntityManagerProxy, otherwise
		// through the DAO.
		createLoginAccount(dbserver, company.getName(), rwCredential, commondbName);
		// Both logins are created on the server before either record is persisted. An exception
		// here stops the method with nothing persisted.
		createLoginAccount(dbserver, company.getName(), roCredential, commondbName);
		if (em != null && em instanceof EntityManagerProxy) {
			em.persist(rwCredential);
			em.persist(roCredential);
		} else {
			companyDBCredentialDAOImpl.persist(rwCredential);
			companyDBCredentialDAOImpl.persist(roCredential);
		}
	}

	/**
	 * Add RW credential for company, and remove orginal company DB login
	 * accounts.
	 * 
	 * @param company
	 * @param dbserver
	 * @param commondbName
	 * @param em
	 */
	public void addRWCompanyDBCredential(CompanyDB company, DBServerInstance dbserver, String commondbName, EntityManager em, CompanyDBCredential credential) {
		// A non-null credential is the RW record being replaced. Its record is removed before the
		// new one is built.
		if (credential != null) {
			beforeAddCompanyDBCredential(company, credential, em);
		}

		CompanyDBCredential rwCredential = new CompanyDBCredential();
		String companyRWUserName = DBCredentialHelper.generateDBUsername(company, null, false);
		String companyRWUserPassword = DBCredentialHelper.generateDBPassword(8, 128);

		rwCredential.setId(IdGenerator.getIdGenerator().getNextId(CompanyDBCredential.class));
		rwCredential.setCompanyDB(company);
		rwCredential.setUsername(companyRWUserName);
		rwCredential.setPassword(companyRWUserPassword);
		rwCredential.setReadonly(false);
		rwCredential.setLastupdate(new Date(System.currentTimeMillis()));

		// Persist through em when it is an EntityManagerProxy, otherwise
		// through the DAO.
		createLoginAccount(dbserver, company.getName(), rwCredential, commondbName);
		// The record is persisted only after createLoginAccount returns. When that call throws
		// code 807, no record is stored.
		if (em != null && em instanceof EntityManagerProxy) {
			em.persist(rwCredential);
		} else {
			companyDBCredentialDAOImpl.persist(rwCredential);
		}
	}

	/**
	 * Add ROcredential for company, and remove orginal company DB login
	 * accounts.
	 * 
	 * @param company
	 * @param dbserver
	 * @param commondbName
	 * @param em
	 */
	public void addROCompanyDBCredential(CompanyDB company, DBServerInstance dbserver, String commondbName, EntityManager em, CompanyDBCredential credential) {
		// A non-null credential is the RO record being replaced. Its record is removed before the
		// new one is built.
		if (credential != null) {
			beforeAddCompanyDBCredential(company, credential, em);
		}

		CompanyDBCredential roCredential = new CompanyDBCredential();
		String companyROUserName = DBCredentialHelper.generateDBUsername(company, null, true);
		String companyROUserPassword = DBCredentialHelper.generateDBPassword(8, 128);
		roCredential.setId(IdGenerator.getIdGenerator().getNextId(CompanyDBCredential.class));
		roCredential.setCompanyDB(company);
		roCredential.setUsername(companyROUserName);
		roCredential.setPassword(companyROUserPassword);
		roCredential.setReadonly(true);
		roCredential.setLastupdate(new Date(System.currentTimeMillis()));

		// The company name is passed as the database name, so the new user is created in the
		// company's own database.
		createLoginAccount(dbserver, company.getName(), roCredential, commondbName);
		if (em != null && em instanceof EntityManagerProxy) {
			em.persist(roCredential);
		} else {
			companyDBCredentialDAOImpl.persist(roCredential);
		}
	}

	/**
	 * Remove Orginal company db credential account
	 * 
	 * @param company
	 * @param credential
	 * @param em
	 */
	public void beforeAddCompanyDBCredential(CompanyDB company, CompanyDBCredential credential, EntityManager em) {
		if (credential != null) {
			if (em != null && em instanceof EntityManagerProxy) {
				// The entity is reloaded by id so that em.remove receives an instance managed by
				// em rather than the possibly detached object passed in.
				CompanyDBCredential companyDBCredential = em.find(CompanyDBCredential.class, credential.getId());
				em.remove(companyDBCredential);
			} else {
				// Without a proxy, the object passed in is deleted through the DAO as is.
				companyDBCredentialDAOImpl.delete(credential);
			}
		}
	}

	/**
	 * Update the company database credential.
	 * 
	 * @param company
	 * @param dbserver
	 * @param commondbName
	 * @param em
	 */
	public void updateCompanyDBCredential(CompanyDB company, DBServerInstance dbserver, String commondbName, EntityManager em, List<CompanyDBCredential> companyDBCredentialList) {
		CompanyDBCredential roCredential = null;
		CompanyDBCredential rwCredential = null;
		// If the list holds two records of one kind, the later one wins. If a kind is missing, its
		// variable stays null and that kind is created without removing anything. Example: a list
		// with only an RO record gives rwCredential null, so a new RW credential is added and the
		// old RO one is replaced.
		for (CompanyDBCredential obj : companyDBCredentialList) {
			if (obj.getReadonly()) {
				roCredential = obj;
			} else {
				rwCredential = obj;
			}
		}
		addRWCompanyDBCredential(company, dbserver, commondbName, em, rwCredential);
		addROCompanyDBCredential(company, dbserver, commondbName, em, roCredential);
	}

	/**
	 * Create a login and user account for database
	 * 
	 * @param dbserver
	 * @param dbName
	 * @param credential
	 * @param commondbName
	 */
	public void createLoginAccount(DBServerInstance dbserver, String dbName, CompanyDBCredential credential, String commondbName) {
		logger.info("Begin addLogin...");
		Statement stmt = null;
		Connection conn = null;
		PreparedStatement ps1 = null;
		CallableStatement cstmt = null;
		ResultSet rs1 = null;
		StringBuffer sql = null;

		String userName = credential.getUsername();
		String password = credential.getPassword();
		Boolean readonly = credential.getReadonly();

		try {
			// The connection opens on the company database. All statements below, including the
			// use switches, run on this one connection.
			conn = DBConnectionFactory.createConnection(dbserver, dbName, -1);
			stmt = conn.createStatement();
			// Checks for the login at server level, by exact name, before deciding whether to
			// create it.
			ps1 = conn.prepareStatement("Select 1 from  sys.server_principals where name=?");
			ps1.setString(1, userName);
			rs1 = ps1.executeQuery();
			if (rs1.next()) {
				// An existing login keeps its name. Only its password is reset, through a separate
				// connection to master.
				changeDBUserPassword(dbserver, userName, password);
			} else {
				// single quotes in the password literal are doubled
				sql = new StringBuffer("CREATE LOGIN [").append(quoteIdentifier(userName)).append("] WITH PASSWORD = '").append(password == null ? null : password.replace("'", "''")).append("'");
				stmt.executeUpdate(sql.toString());
			}
			// Users are created in the company database first and then in the common database.
			// Each call may switch the connection's current database.
			createUserForDatabase(dbName, dbserver, credential, conn);
			createUserForDatabase(commondbName, dbserver, credential, conn);
			// A login named dbo (compared without case) gets no role grants in either database.
			if (!userName.equalsIgnoreCase("dbo")) {
				if (!readonly) {
					// sp_addrolemember acts on the current database, so the connection is switched
					// before each grant.
					sql = new StringBuffer("use [").append(quoteIdentifier(dbName) + "]");
					stmt.executeUpdate(sql.toString());
					// The RW user becomes db_owner in both the company and the common database,
					// one single-call batch per database.
					cstmt = conn.prepareCall("{call sp_addrolemember(?,?)}");
					cstmt.setString(1, "db_owner");
					cstmt.setString(2, userName);
					cstmt.addBatch();

					cstmt.executeBatch();

					sql = new StringBuffer("use [").append(quoteIdentifier(commondbName) + "]");
					stmt.executeUpdate(sql.toString());
					cstmt = conn.prepareCall("{call sp_addrolemember(?,?)}");
					cstmt.setString(1, "db_owner");
					cstmt.setString(2, userName);
					cstmt.addBatch();

					cstmt.executeBatch();
				} else {
					// The RO user gets reader and deny-writer roles in both databases on the same
					// connection.
					addRoleForROUser(dbName, dbserver, userName, conn);
					addRoleForROUser(commondbName, dbserver, userName, conn);
				}
			}
		} catch (ODataServiceException e) {
			// An ODataServiceException already raised by a helper is passed on as is, so it is not
			// wrapped a second time.
			throw e;
		} catch (Exception e) {
			logger.error("addDBLogin exception:" + e.getMessage(), e);
			// Every other failure, including an SQLException from changeDBUserPassword, becomes
			// code 807 carrying the user name.
			throw new ODataServiceException(807, e, new Object[] { userName });
		} finally {
			// Close failures are ignored so that they never hide the outcome of the work above.
			try {
				if (rs1 != null)
					rs1.close();
			} catch (SQLException e) {
			}
			try {
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
			}
			try {
				if (ps1 != null)
					ps1.close();
			} catch (SQLException e) {
			}
			try {
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
			}
		}
		logger.info("End addLogin");
	}

	/**
	 * Uses the caller's connection and leaves it switched to dbname. Only the statements opened
	 * here are closed, never the connection.
	 */
	public void addRoleForROUser(String dbname, DBServerInstance dbserver, String userName, Connection conn) {
		Statement stmt = null;
		CallableStatement cstmt = null;
		StringBuffer sql = null;

		try {
			stmt = conn.createStatement();
			cstmt = conn.prepareCall("{call sp_addrolemember(?,?)}");

			sql = new StringBuffer("use [").append(quoteIdentifier(dbname) + "]");
			stmt.executeUpdate(sql.toString());

			// Both role grants are queued in one batch and sent by a single executeBatch call. A
			// failure in this method is rethrown as code 807 carrying the user name.
			cstmt = conn.prepareCall("{call sp_addrolemember(?,?)}");
			cstmt.setString(1, "db_datareader");
			cstmt.setString(2, userName);
			cstmt.addBatch();

			// The same callable is reused with new parameters, so the batch holds two calls:
			// db_datareader and db_denydatawriter.
			cstmt.setString(1, "db_denydatawriter");
			cstmt.setString(2, userName);
			cstmt.addBatch();

			cstmt.executeBatch();
		} catch (Exception e) {
			logger.error("addRoleForROUser exception:" + e.getMessage(), e);
			throw new ODataServiceException(807, e, new Object[] { userName });
		} finally {
			try {
				if (stmt != null)
					stmt.close();
				if (cstmt != null)
					cstmt.close();
			} catch (SQLException e) {
				logger.error("Close DB connection exception", e);
			}
		}
	}

	public void createUserForDatabase(String dbname, DBServerInstance dbserver, CompanyDBCredential credential, Connection conn) {
		StringBuffer sql = null;
		PreparedStatement ps2 = null;
		PreparedStatement ps3 = null;
		ResultSet rs2 = null;
		ResultSet rs3 = null;
		Statement stmt = null;
		String userName = credential.getUsername();
		// Built before the checks because two branches below run this same CREATE USER statement.
		sql = new StringBuffer("use [").append(quoteIdentifier(dbname)).append("]").append(";").append("CREATE USER [").append(quoteIdentifier(userName)).append("] FOR LOGIN [").append(quoteIdentifier(userName)).append("]");
		// Any failure while creating the user is rethrown as code 807, so createLoginAccount stops
		// before assigning roles.
		try {
			stmt = conn.createStatement();
			// Looks for any user in dbname whose security id matches the login, whatever that user
			// is called.
			ps2 = conn.prepareStatement("Select u.name from [" + quoteIdentifier(dbname) + "].sys.database_principals u, sys.server_principals l where u.sid = l.sid and l.name = ?");
			ps2.setString(1, userName);
			rs2 = ps2.executeQuery();
			if (rs2.next()) {
				String dbUserForLogin = rs2.getString(1);
				// A mapped user with the login's name, compared without case, needs no change, and
				// nothing is run.
				if (!dbUserForLogin.equalsIgnoreCase(userName)) {
					// A mapped user under another name is dropped and recreated under the login's
					// name. Example: login X mapped to user Y leads to DROP user Y and then CREATE
					// USER X FOR LOGIN X.
					if (!dbUserForLogin.equalsIgnoreCase("dbo")) {
						// Drop the dbuser for login
						String dropsql = new StringBuffer("use [").append(quoteIdentifier(dbname)).append("]").append("; ").append("DROP user [").append(quoteIdentifier(dbUserForLogin)).append("]").toString();
						stmt.executeUpdate(dropsql);
						stmt.executeUpdate(sql.toString());
					} else {
						// detect the database have which login account, and
						// give warning
						logger.warn("Database " + dbname + " already exists another user " + dbUserForLogin + " belonging to login " + userName + ".");
					}
				}
			} else {
				// No user is mapped to the login, but a user with the same name may still exist
				// under a different sid. It is dropped first so that CREATE USER does not clash
				// with it.
				ps3 = conn.prepareStatement("Select 1 from [" + quoteIdentifier(dbname) + "].sys.database_principals u where u.name = ?");
				ps3.setString(1, userName);
				rs3 = ps3.executeQuery();
				if (rs3.next()) {
					String dropsql = new StringBuffer("use [").append(quoteIdentifier(dbname)).append("]").append("; ").append("DROP user [").append(quoteIdentifier(userName)).append("]").toString();
					stmt.executeUpdate(dropsql);
				}
				stmt.executeUpdate(sql.toString());
			}
		} catch (SQLException e) {
			logger.error("createUserForDatabase exception:" + e.getMessage(), e);
			// SQL failures and all other failures are both turned into code 807 with the user
			// name, so createLoginAccount stops before granting roles.
			throw new ODataServiceException(807, e, new Object[] { userName });
		} catch (Exception e) {
			logger.error("createUserForDatabase exception:" + e.getMessage(), e);
			throw new ODataServiceException(807, e, new Object[] { userName });
		} finally {
			try {
				if (rs2 != null)
					rs2.close();
				if (rs3 != null)
					rs3.close();
				if (ps2 != null)
					ps2.close();
				if (ps3 != null)
					ps3.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
				logger.error("Close DB connection exception", e);
			}
		}
	}

	protected void changeDBUserPassword(DBServerInstance dbServerInstance, String username, String password) throws SQLException {
		Connection conn = null;
		PreparedStatement preStmt = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			// Runs on its own connection to master with auto-commit off, so the password change is
			// committed explicitly.
			conn = DBConnectionFactory.createConnection(dbServerInstance, "master", -1);
			conn.setAutoCommit(false);
			// Only logins listed in sys.sql_logins are altered. If no row matches, nothing changes
			// and the empty transaction is still committed.
			preStmt = conn.prepareStatement("SELECT [name] FROM [sys].[sql_logins] WHERE [name]=?");
			conn.setAutoCommit(false);
			preStmt.setString(1, username);
			rs = preStmt.executeQuery();
			if (rs.next()) {
				// The query statement is closed before the ALTER runs. The finally block closes it
				// again.
				preStmt.close();
				stmt = conn.createStatement();
				// single quotes in the password literal are doubled
				stmt.executeUpdate("ALTER LOGIN [" + quoteIdentifier(username) + "] WITH PASSWORD='" + (password == null ? null : password.replace("'", "''")) + "'");
			}
			conn.commit();
		} catch (SQLException e) {
			try {
				// If the rollback itself fails, its exception is thrown in place of the original
				// one.
				conn.rollback();
			} catch (SQLException sqle) {
				throw sqle;
			}
			throw e;
		} catch (Exception e) {
			// Other exceptions are turned into an SQLException that carries the original message
			// and the original exception's cause.
			throw new SQLException(e.getMessage(), e.getCause());
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (preStmt != null)
					preStmt.close();
				if (stmt != null)
					stmt.close();
				if (conn != null)
					conn.close();
			} catch (SQLException sqle) {
				logger.error("Close DB connection exception", sqle);
			}
		}
	}

	/**
	 * Refresh database password
	 * 
	 * @param company
	 * @param dbserver
	 * @param credential
	 * @param commondbName
	 * @param em
	 */
	public void refreshDBPassword(CompanyDB company, DBServerInstance dbserver, CompanyDBCredential credential, String commondbName, EntityManager em) {
		PreparedStatement ps = null;
		Connection conn = null;
		ResultSet rs = null;
		String loginName = credential.getUsername();
		// Any failure in the refresh is logged and rethrown to the caller.
		try {
			conn = DBConnectionFactory.createConnection(dbserver, "master", -1);
			// Reads expiry flags for the credential's login from master. At most one row is
			// expected per name.
			ps = conn.prepareStatement("SELECT name,create_date,modify_date,LOGINPROPERTY(name, 'DaysUntilExpiration') DaysUntilExpiration,LOGINPROPERTY(name, 'PasswordLastSetTime') PasswordLastSetTime,LOGINPROPERTY(name, 'IsExpired') IsExpired,LOGINPROPERTY(name, 'IsMustChange') IsMustChange From sys.sql_logins where name=?");
			ps.setString(1, credential.getUsername());
			rs = ps.executeQuery();
			if (rs != null) {
				while (rs.next()) {
					// An expired or must-change password drops the login and its users, then
					// removes the stored record.
					if (rs.getBoolean("IsExpired") || rs.getBoolean("IsMustChange")) {
						// The company name serves as the database name, and the duplicate flag is
						// false, so the login and both users are dropped.
						removeDBAccount(company.getName(), dbserver, loginName);
						if (em != null && em instanceof EntityManagerProxy) {
							em.remove(credential);
						} else {
							companyDBCredentialDAOImpl.delete(credential);
						}
						// Credentials are re-read after the removal. Both kinds are recreated only
						// when none remain. If the other kind still exists, nothing new is added.
						List<CompanyDBCredential> companyDBCredentialList = companyDBCredentialDAOImpl.credentialsOfCompany(company, em);
						if (CollectionUtils.isEmpty(companyDBCredentialList)) {
							addDBLogin(company, dbserver, commondbName, em);
						}
					}
				}
			}
		} catch (Exception e) {
			logger.error("refreshDBPassword exception:" + e.getMessage(), e);
			// ODataServiceException passes through unchanged. Any other failure is wrapped in
			// IllegalStateException.
			if (e instanceof ODataServiceException) {
				throw (ODataServiceException) e;
			}
			throw new IllegalStateException(e.getMessage(), e);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (ps != null)
					ps.close();
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				logger.error("Close DB connection exception", e);
			}
		}
	}

	/**
	 * Delete the database account
	 * 
	 * @param dbName
	 * @param loginName
	 * @return int
	 */
	public int removeDBAccount(String dbName, DBServerInstance dbserver, String loginName) {
		// Calls the four-argument version with duplicate set to false, so the login is dropped
		// along with both users.
		return removeDBAccount(dbName, dbserver, loginName, false);
	}

	/**
	 * Delete the database account
	 * 
	 * @param dbName
	 * @param dbserver
	 * @param loginName
	 * @param duplicate
	 * @return int
	 */
	public int removeDBAccount(String dbName, DBServerInstance dbserver, String loginName, Boolean duplicate) {
		logger.info("Begin deleteDatabaseLogin...");
		int ret = 0;
		StringBuffer sql = null;
		StringBuffer sql2 = null;
		StringBuffer sql3 = null;
		Connection conn = null;
		Statement stmt = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			conn = DBConnectionFactory.createConnection(dbserver, dbName, -1);
			stmt = conn.createStatement();
			// Existence is checked as a user in dbName's database principals, not as a server
			// login. If no such user exists, nothing is dropped and -1 is returned.
			ps = conn.prepareStatement("Select 1 from [" + quoteIdentifier(dbName) + "].sys.database_principals where name=?");
			ps.setString(1, loginName);
			rs = ps.executeQuery();
			if (rs.next()) {
				// With duplicate set, the login and the common user are dropped only when dbName
				// is SBO-COMMON or master. Otherwise only the user in dbName is removed and the
				// login stays.
				if (duplicate) {
					if (dbName.equals("SBO-COMMON") || dbName.equals("master")) {
						sql = new StringBuffer("DROP LOGIN [").append(quoteIdentifier(loginName)).append("]");
						stmt.executeUpdate(sql.toString());

						sql3 = new StringBuffer("use [SBO-COMMON]; DROP user [").append(quoteIdentifier(loginName)).append("]");
						stmt.executeUpdate(sql3.toString());
					} else {
						sql2 = new StringBuffer("use [" + quoteIdentifier(dbName) + "]; DROP user [").append(quoteIdentifier(loginName)).append("]");
						stmt.executeUpdate(sql2.toString());
					}
				} else {
					// Drop order is login, then common-database user, then company user. A failure
					// at any step skips the remaining drops and raises code 808.
					sql = new StringBuffer("DROP LOGIN [").append(quoteIdentifier(loginName)).append("]");
					stmt.executeUpdate(sql.toString());

					sql3 = new StringBuffer("use [SBO-COMMON]; DROP user [").append(quoteIdentifier(loginName)).append("]");
					stmt.executeUpdate(sql3.toString());

					sql2 = new StringBuffer("use [" + quoteIdentifier(dbName) + "]; DROP user [").append(quoteIdentifier(loginName)).append("]");
					stmt.executeUpdate(sql2.toString());
				}
				logger.info("Drop DB login [" + loginName + "] successfully!");
			} else {
				logger.info("Login(DB user) [" + loginName + "] not exist.");
				ret = -1;
			}
		} catch (Exception e) {
			logger.error("Exception:" + e.getMessage(), e);
			throw new ODataServiceException(808, e, new Object[] { loginName });
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (ps != null)
					ps.close();
				if (stmt != null)
					stmt.close();
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				logger.error("Close DB connection exception", e);
			}
		}
		logger.info("End deleteDatabaseLogin");
		// Returns 0 when the drops ran and -1 when the user was not found.
		return ret;
	}

	/**
	 * Check if the password expired for company related login account
	 * 
	 * @param dbserver
	 * @param credential
	 * @return Boolean
	 */
	public Boolean isPasswordExpired(DBServerInstance dbserver, CompanyDBCredential credential) {
		PreparedStatement ps = null;
		Connection conn = null;
		ResultSet rs = null;
		String loginName = credential.getUsername();
		Boolean isExpired = false;
		Boolean isConfigExpired = false;
		Date today = new Date(System.currentTimeMillis());
		Date lastUpdated = credential.getLastupdate();

		try {
			conn = DBConnectionFactory.createConnection(dbserver, "master", -1);
			// Check if the password is expired for company.
			Integer t = Integer.parseInt(configDao.get(SecurityConfigDAOImpl.ConfigOption.DB_PASSWORD_EXPIRATION_PERIOD).getValue());
			if (t <= 0) {
				t = 30;
			}
			// Age in whole days is the millisecond difference divided by 86,400,000 and truncated.
			// Example: 29.9 days gives 29, which is below 30, so the credential is not expired. 45
			// days, or a null lastupdate, counts as expired.
			if (lastUpdated != null && ((today.getTime() - lastUpdated.getTime()) / (24 * 3600 * 1000)) < t) {
				isConfigExpired = false;
			} else {
				isConfigExpired = true;
			}

			// The login properties are converted to bit so that getBoolean can read the flags
			// directly.
			ps = conn.prepareStatement("SELECT name,create_date,modify_date,CONVERT(varchar(100),LOGINPROPERTY(name, 'DaysUntilExpiration')) DaysUntilExpiration,CONVERT(varchar(100),LOGINPROPERTY(name, 'PasswordLastSetTime')) PasswordLastSetTime, "
					+ "CONVERT(bit,LOGINPROPERTY(name, 'IsExpired')) IsExpired,CONVERT(bit,LOGINPROPERTY(name, 'IsMustChange')) IsMustChange From sys.sql_logins where name=?");
			ps.setString(1, loginName);
			rs = ps.executeQuery();
			if (rs != null) {
				while (rs.next()) {
					// With several rows, the last row decides. With no row, the flag stays false.
					if (rs.getBoolean("IsExpired") || rs.getBoolean("IsMustChange")) {
						isExpired = true;
					} else {
						isExpired = false;
					}
				}
			} else {
				isExpired = false;
			}
			// Checked both the password locked or config defined expiration
			// period
			isExpired = isExpired || isConfigExpired;
		} catch (SQLException e) {
			// Any SQL failure, including a failed connection, is logged and the method returns
			// false.
			logger.error("Close DB connection exception", e);
		} catch (Exception e) {
			logger.error("Exception:" + e.getMessage(), e);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (ps != null)
					ps.close();
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				logger.error("Close DB connection exception", e);
			}
		}
		return isExpired;
	}

	/**
	 * Escape a name for use inside a bracketed SQL Server identifier.
	 */
	private static String quoteIdentifier(String name) {
		// Doubles closing brackets so a name cannot end the bracketed identifier early. Example:
		// a]b becomes a]]b. A null name returns null.
		return name == null ? null : name.replace("]", "]]");
	}

}
