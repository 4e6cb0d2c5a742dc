/*
 * Grants PAL execution rights on a database server instance by creating the PAL_ROLE role with the
 * AFL grants and assigning it to database users. Both entry points connect as SYSTEM with
 * autocommit off and check three system views for the AFLPAL area. They then pass each user to the
 * connection-level assignPALPermissions, which creates the role if it is missing and grants it if
 * the user lacks it. enablePALPermission covers the registration user plus every credential of
 * every company on the server in one transaction. The public two-argument method covers a single
 * user. The hasAFLInstalled field is instance state written by the entry points and read by the
 * connection-level helper.
 */
package com.sap.businessone.sld.function;

import com.sap.businessone.dbconnection.DBConnectionFactory;
import com.sap.businessone.odata4j.annotation.WebInvoke;
import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.dao.impl.CompanyDBCredentialDAOImpl;
import com.sap.businessone.sld.dao.impl.CompanyDBDaoImpl;
import com.sap.businessone.sld.dao.impl.DBServerInstanceDaoImpl;
import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.CompanyDBCredential;
import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.businessone.sld.utils.JDBCUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

@Service
public class PALPermissionService {
	private static Logger logger = LoggerFactory.getLogger(PALPermissionService.class);
	private static final String PAL_ROLE_NAME = "PAL_ROLE";
	/**
	 * Set to true by the entry points after a passing AFL check and never set back to false. The
	 * connection-level helper reads it as its guard.
	 */
	private boolean hasAFLInstalled = false;

	@Autowired
	private DBServerInstanceDaoImpl dbserverDAO;
	@Autowired
	private CompanyDBCredentialDAOImpl comDBCredDao;
	@Autowired
	private CompanyDBDaoImpl companyDBDao;
	
	/**
	 * Enable PAL permission on target DB server instance, for the specified users.
	 * @param serverName - server name of the target DB server instance
	 */
	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "EnablePALPermission", parameters = { "DBInstance" })
	public void enablePALPermission(String serverName) {
		if (StringUtils.isEmpty(serverName)) {
			throw new ODataServiceException(502, "DB instance is missing");
		}
		
		// The server name is the DAO key; an unknown name gives 801 with the name as its argument.
		DBServerInstance dbServer = dbserverDAO.get(serverName);
		if (dbServer == null) {
			throw new ODataServiceException(801, "", new Object[]{serverName});
		}

		try {
			assignPALPermissions(dbServer);
		} catch(ODataServiceException e) {
			String errMsg = "Failure on PAL permsision assignment for DB instance " + serverName;
			logger.error(errMsg, e);
			throw e;
		}catch (Exception e) {
			throw new ODataServiceException(801, "", new Object[]{serverName});
		}
	}

	/**
	 * All three queries run on one statement, and any exception is logged and reported as false,
	 * so a failed check looks the same as a missing installation.
	 */
	private boolean isAFLInstalled(Connection dbConn) {
		//there are three system views used for PAL installation query
		//AFL/PAL is regarded as installed only if none of them reports a zero count
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = dbConn.createStatement();
			rs = stmt.executeQuery("SELECT count(*) FROM \"SYS\".\"AFL_AREAS\" WHERE AREA_NAME = 'AFLPAL'");
			while (rs.next()) {
				if(rs.getInt(1) <= 0 ) {
					return false;
				}
			}
			// The previous result set is closed before the statement is reused for the next count
			// query.
			JDBCUtils.close(rs);

			rs = stmt.executeQuery("SELECT count(*) FROM \"SYS\".\"AFL_PACKAGES\" WHERE AREA_NAME = 'AFLPAL'");
			while (rs.next()) {
				if(rs.getInt(1) <= 0 ) {
					return false;
				}
			}
			JDBCUtils.close(rs);

			rs = stmt.executeQuery("SELECT count(*) FROM \"SYS\".\"AFL_FUNCTIONS\" WHERE AREA_NAME = 'AFLPAL'");
			while (rs.next()) {
				if(rs.getInt(1) <= 0 ) {
					return false;
				}
			}
			return true;
		}catch(Exception e) {
			logger.error("Failure on checking AFL installation", e);
		}finally {
			JDBCUtils.close(stmt, rs);
		}
		return false;
	}
	
	/**
	 * Counts matching rows in SYS.ROLES using a bound parameter. When the count is zero, it
	 * creates PAL_ROLE and grants it the two AFLPAL execute roles plus EXECUTE on the two SYSTEM
	 * wrapper procedures. If the role already exists it is left as is, and its grants are not
	 * re-checked.
	 */
	private void createRoleIfNotExists(Connection dbConn, String roleName) throws SQLException {
		Statement stmt = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = dbConn.prepareStatement("select count(*) from \"SYS\".\"ROLES\" where ROLE_NAME = ? ");
			pstmt.setString(1, roleName);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				if (rs.getInt(1) <= 0) {
					stmt = dbConn.createStatement();
					stmt.executeUpdate("create role " + PAL_ROLE_NAME);
					stmt.executeUpdate("GRANT AFL__SYS_AFL_AFLPAL_EXECUTE" + " TO " + PAL_ROLE_NAME);
					stmt.executeUpdate("GRANT AFL__SYS_AFL_AFLPAL_EXECUTE_WITH_GRANT_OPTION" + " TO " + PAL_ROLE_NAME);
					stmt.executeUpdate("GRANT EXECUTE on SYSTEM.afl_wrapper_generator" + " TO " + PAL_ROLE_NAME);
					stmt.executeUpdate("GRANT EXECUTE on SYSTEM.afl_wrapper_eraser" + " TO " + PAL_ROLE_NAME);

				}
			}
		} finally {
			JDBCUtils.close(stmt);
			JDBCUtils.close(pstmt,rs);
		}
	}

	private void assignPALPermissions(DBServerInstance dbServer) {
		Connection dbConn = null;
		try {
			dbConn = DBConnectionFactory.createConnection(dbServer, "SYSTEM", -1);
			// With autocommit off, role creation and every grant below commit together at the end,
			// or are all undone by the rollback in the catch.
			dbConn.setAutoCommit(false);
			if (!isAFLInstalled(dbConn)) {
				logger.warn("AFL is not installed; ignore PAL permission assignment");
				// A missing AFL aborts with 320 after a warning. The catch below rolls back and
				// rethrows it unchanged.
				throw new ODataServiceException(320, "", new Object[]{dbServer.getName()});
			}
			hasAFLInstalled = true;
			String DBUserName4Registration = dbServer.getUserName();
			if(logger.isDebugEnabled())
			{
				logger.debug("The DB user used when registering into SLD is: " + DBUserName4Registration);
			}
			
			// The user that registered the server in SLD is handled first, then each company
			// credential.
			assignPALPermissions(dbConn, DBUserName4Registration);
			
			List<CompanyDB> companyDBList = companyDBDao.companiesOnDB(dbServer);
			// A null company list commits the registration user's grant and returns. An empty list
			// falls through the loop to the same commit.
			if (companyDBList == null) {
				logger.warn("There is NO company for " + dbServer.getName());
				dbConn.commit();
				return;
			}

			for (CompanyDB comDB : companyDBList) {
				List<CompanyDBCredential> comDBCredList = comDBCredDao.credentialsOfCompany(comDB, null);
				// Companies without credentials are skipped with a warning instead of failing the
				// whole run.
				if(comDBCredList == null || comDBCredList.isEmpty()){
					logger.warn(String.format("There is No DB credential for company DB[ id: %s, name: %s]", comDB.getId(), comDB.getName()));
					continue;
				}
				
				for(CompanyDBCredential comCred:comDBCredList){
					assignPALPermissions(dbConn, comCred.getUsername());
				}
			}
			dbConn.commit();
		}catch(Exception e) {
			JDBCUtils.rollback(dbConn);
			logger.error(e.getMessage(), e);
			// Service errors keep their type for the caller. Any other failure is wrapped in
			// IllegalStateException, which enablePALPermission turns into 801.
			if (e instanceof ODataServiceException) {
				throw (ODataServiceException) e;
			}
			throw new IllegalStateException(e);
		}finally {
			JDBCUtils.close(dbConn);
		}
	}
	
	/**
	 * Assign PAL permission for specified DB user on target DB.
	 * @param dbServer - target DB server instance to assign PAL permission
	 * @param userName - the name of target DB user
	 */
	public void assignPALPermissions(DBServerInstance dbServer, String userName) {
		Assert.notNull(dbServer);
		
		Connection dbConn = null;
		try {
			dbConn = DBConnectionFactory.createConnection(dbServer, "SYSTEM", -1);
			dbConn.setAutoCommit(false);
			if (!isAFLInstalled(dbConn)) {
				logger.warn("AFL is not installed; ignore PAL permission assignment");
				throw new ODataServiceException(320, "", new Object[]{dbServer.getName()});
			}
			hasAFLInstalled = true;
			assignPALPermissions(dbConn, userName);
			dbConn.commit();
		}catch(Exception e) {
			logger.error("Failure on assigning PAL to " + userName, e);
			JDBCUtils.rollback(dbConn);
		}finally {
			JDBCUtils.close(dbConn);
		}
	}

	/**
	 * Reads every role granted to the user from SYS.GRANTED_ROLES and compares each name with
	 * PAL_ROLE, ignoring case. The grant is issued only when none of them matches, so repeated
	 * runs do not grant twice.
	 */
	private void assignRoleIfNotExists(Connection dbConn, String roleName, String userName) throws SQLException {
		Statement stmt4RoleAssign = null;
		ResultSet rs = null;
		PreparedStatement stmt4RoleQuery = null;
		boolean hasRole = false;
		try {
			stmt4RoleQuery = dbConn.prepareStatement("SELECT \"ROLE_NAME\" FROM \"SYS\".\"GRANTED_ROLES\" where \"GRANTEE\"=?");
			stmt4RoleQuery.setString(1, userName);
			rs=stmt4RoleQuery.executeQuery();
			while(rs.next()){
				if(rs.getString("ROLE_NAME").equalsIgnoreCase(PAL_ROLE_NAME)){
					hasRole = true;
					break;
				}
			}
			
			if(hasRole){
				if(logger.isDebugEnabled()){
					logger.debug(String.format("Role %s had already been assigned to user %s", roleName, userName));
				}
			}else{
				if(logger.isDebugEnabled()){
					logger.debug(String.format("Start to assign Role %s to user %s", roleName, userName));
				}
				stmt4RoleAssign = dbConn.createStatement();
				// The user name goes through quoteIdentifier, so a name that is not a plain
				// identifier is double-quoted in the GRANT.
				stmt4RoleAssign.executeUpdate("grant " + PAL_ROLE_NAME + " to " + quoteIdentifier(userName));	
			}
		} catch (SQLException e) {
			logger.error(String.format("Failure on assign role %s to DB user %s", roleName, userName), e);
			throw e;
		}finally {
			JDBCUtils.close(stmt4RoleQuery);
			JDBCUtils.close(stmt4RoleAssign, rs);
		}
	}

	/**
	 * A name that starts with a letter or underscore, followed by letters, digits, _, # or $, is
	 * returned bare, e.g. SBO_USER. Any other name is wrapped in double quotes with inner quotes
	 * doubled, so a-b becomes "a-b" and a"b becomes "a""b". Null passes through unchanged.
	 */
	private static String quoteIdentifier(String name) {
		if (name == null || name.matches("[A-Za-z_][A-Za-z0-9_#$]*")) {
			return name;
		}
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Always returns true. When the shared flag is false it only logs and grants nothing.
	 */
	private boolean assignPALPermissions(Connection dbConn, String userName) throws SQLException {
		if (!hasAFLInstalled) {
			if (logger.isInfoEnabled()) {
				logger.info("AFL is not installed; ignore PAL permission assignment");
			}
			return true;
		}

		// The role must exist before it can be granted, hence creation comes first.
		createRoleIfNotExists(dbConn, PAL_ROLE_NAME);
		assignRoleIfNotExists(dbConn, PAL_ROLE_NAME, userName);

		return true;
	}
}
