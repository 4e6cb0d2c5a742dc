/*
 * Manages HANA users and their schema privileges over the JDBC connection inherited from the
 * generic base client, building SQL text from quoted names. User names are upper-cased wherever
 * they are quoted or bound, so the catalog lookups and the generated statements agree on one
 * spelling. createDbLogin creates or resets a user and then assigns PAL permissions; each grant
 * method runs one schema GRANT followed by grantB1APrivilige. Failures propagate as SQLException,
 * except inside grantB1APrivilige, which logs, rolls back and returns.
 */
package com.sap.businessone.dbconnection;

import com.sap.businessone.sld.function.PALPermissionHandler;
import com.sap.businessone.sld.utils.JDBCUtils;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ExternalDatabaseClient HANA implementation
 */
public class ExternalDBClientHANAImpl extends ExternalDBClientGenericImpl {
	
	private static final Logger logger = LoggerFactory.getLogger(ExternalDBClientHANAImpl.class);
	
	/**
	 * Stores the timeout in the inherited TIMEOUT field; the factory passes 15.
	 */
	public ExternalDBClientHANAImpl(int timeout) {
		super();
		this.TIMEOUT = timeout;
    }

	@Override
	protected String getSQL4ServerVersion() {
		return "select version from m_database";
	}
	

	/**
	 * Ignores the version argument and always reports the HANA type.
	 */
	@Override
	public String getServerType(String version) throws SQLException {
		return DBMServerType.HANA.getServerType();
	}

    
	/**
	 * Resets the password when the user already exists and creates the user otherwise, since
	 * CREATE USER fails on an existing name. It then disables password lifetime so the password
	 * does not expire, and finally grants PAL permissions. The password is quoted but not
	 * upper-cased, so its case is kept, and only the statement without the password is sent to the
	 * debug log.
	 */
	@Override
    public void createDbLogin(String username, String password)
            throws SQLException {
        Statement defaultSth = null;
        String sql = null;
        try {
            defaultSth = connection.createStatement();

            if (isDbLoginExisting(username)) {
            	sql = new StringBuilder().append("ALTER USER ").append(quotedUser(username))
            			.append(" PASSWORD ").append(quotedValue(password)).toString();
                defaultSth.execute(sql);
            } else {
                sql = new StringBuilder().append("CREATE USER ").append(quotedUser(username))
                        .append(" PASSWORD ").append(quotedValue(password)).toString();
                defaultSth.execute(sql);
            }

            sql = new StringBuilder().append("ALTER USER ").append(quotedUser(username))
                    .append(" DISABLE PASSWORD LIFETIME").toString();
            logger.debug(sql);
            defaultSth.execute(sql);
            
            // Grant PAL permissions to the user.
            PALPermissionHandler palHandler = new PALPermissionHandler();
            palHandler.assignPALPermissions(defaultSth.getConnection(), username);
        } finally {
			JDBCUtils.close(defaultSth);
        }
    }
    
	/**
	 * Wraps the value in double quotes and doubles each embedded double quote, keeping it one
	 * quoted token whose case is preserved; for example, a"b becomes "a""b".
	 */
	private String quotedValue(String value) {
		return "\"" + value.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Upper-cases first because HANA stores unquoted user names in upper case while quoted names
	 * keep their case; for example, dev"x becomes "DEV""X", the same spelling isDbLoginExisting
	 * binds.
	 */
	private String quotedUser(String username) {
		return quotedValue(username.toUpperCase());
	}

    /**
     * The schema name is quoted as given rather than upper-cased, so it must match the catalog
     * spelling exactly, unlike schemaExists and deleteSchema, which upper-case it.
     */
    @Override
    public void grantRWAccessOnSchema(String username, String schema) throws SQLException {
    	String sql = new StringBuffer(
                "grant create any,alter, delete, drop, execute, index, insert, select, "
                        + "trigger, update on schema ").append(quotedValue(schema)).append(" to ")
                .append(quotedUser(username)).append(" WITH GRANT OPTION").toString();
    	
        logger.debug(sql);
        Statement defaultSth = null;
        try {
            defaultSth = connection.createStatement();
            defaultSth.execute(sql);
            // Failures inside this call are logged and rolled back, not thrown, so the method
            // returns normally once the schema GRANT above has succeeded.
            grantB1APrivilige(username, schema);

        } finally {
            JDBCUtils.close(defaultSth);
        }
    }

    @Override
    public void grantROAccessOnSchema(String username, String schema) throws SQLException {
        String sql = new StringBuilder("grant select on schema ").append(quotedValue(schema)).append(" to ")
                .append(quotedUser(username)).append(" WITH GRANT OPTION").toString();
        logger.debug(sql);
        Statement defaultSth = null;
        try {
            defaultSth = connection.createStatement();
            defaultSth.execute(sql);
            grantB1APrivilige(username, schema);
        } finally {
            JDBCUtils.close(defaultSth);
        }
    }

    /**
     * Looks the user up by upper-cased name and returns PASSWORD_CHANGE_NEEDED; a missing user
     * raises SQLException rather than returning false.
     */
    @Override
    public boolean isDbLoginPasswordChangeNeeded(String username)
            throws SQLException {
        String sql = "SELECT PASSWORD_CHANGE_NEEDED FROM PUBLIC.USERS WHERE USER_NAME=? ";
        if(logger.isDebugEnabled()){
           logger.debug(sql + " ;binding: " + username.toUpperCase());
        }
        PreparedStatement sth = null;
        ResultSet rs = null;
        try {
            sth = connection.prepareStatement(sql);
            sth.setString(1, username.toUpperCase());
            sth.execute();

            rs = sth.getResultSet();
            if (rs.next() == false) {
                throw new SQLException("Login " + username + " does not exist");
            }

            return rs.getBoolean("PASSWORD_CHANGE_NEEDED");
        } finally {
			JDBCUtils.close(sth, rs);
        }
    }

    @Override
    public void removeDbLogin(String username) throws SQLException {
    	String sql = new StringBuilder().append("DROP USER ").append(quotedUser(username)).toString();
        logger.debug(sql);
        Statement sth = null;
        try {
            sth = connection.createStatement();
            sth.executeUpdate(sql);
        } finally {
                       JDBCUtils.close(sth);
        }
    }

    /**
     * Revokes the privilege list granted by grantRWAccessOnSchema and does nothing when the user
     * does not exist.
     */
    @Override
    public void revokeAccessOnSchema(String username, String schema) throws SQLException {
        if (isDbLoginExisting(username)) {
        	Statement defaultSth = connection.createStatement();

	        String sql = new StringBuilder(
	                "revoke create any,alter, delete, drop, execute, index, insert, select, " + "trigger, update on schema ")
	                .append(quotedValue(schema)).append(" from ").append(quotedUser(username)).toString();
	        logger.debug(sql);
			defaultSth.execute(sql);
        }
    }
    /**
     * Switches the current schema to SYSTEM so the unqualified procedure names resolve there, then
     * grants repository and analytic rights through two procedures and three direct GRANTs. The
     * switch is not undone, so later unqualified statements on the inherited connection resolve
     * against SYSTEM. The first procedure is executed twice with rebound parameters before it is
     * closed and replaced by the second.
     */
    private void grantB1APrivilige(String username, String dbName) {

        Statement stmt = null;
        CallableStatement callStmt = null;
        try {

            stmt = connection.createStatement();
            
            stmt.execute("SET SCHEMA \"SYSTEM\"");

            callStmt = connection.prepareCall("{call GRANT_SCHEMA_PRIVILEGE_ON_ACTIVATED_CONTENT(?, ?, ?)}");
            callStmt.setString(1, "SELECT");
            callStmt.setString(2, "_SYS_BI");
            callStmt.setString(3, username);
            callStmt.execute();

            callStmt.setString(1, "CREATE ANY");
            callStmt.setString(2, "_SYS_BIC");
            callStmt.setString(3, username);
            callStmt.execute();

            callStmt.close();

            callStmt = connection.prepareCall("{call GRANT_ACTIVATED_ANALYTICAL_PRIVILEGE(?, ?)}");

            callStmt.setString(1, "_SYS_BI_CP_ALL");
            callStmt.setString(2, username);
            callStmt.execute();

            stmt.execute("GRANT SELECT ON SCHEMA " + quotedValue(dbName) + " TO " + quotedUser(username) + " WITH GRANT OPTION");
            
            stmt.execute("GRANT EXECUTE on SYS.REPOSITORY_REST to " + quotedUser(username));
            
            stmt.execute("GRANT SELECT ON _SYS_REPO.ACTIVE_OBJECT TO " + quotedUser(username));
        } catch (Exception e) {
            try {
                logger.warn("::HANAExternalDatabaseClientImpl::grantB1APrivilige::user:" + username + ";db:" + dbName
                        + "::" + e.getMessage(), e);
                connection.rollback();
            } catch (SQLException e1) {
                logger.warn("::HANAExternalDatabaseClientImpl::grantB1APrivilige::user:" + username + ";db:" + dbName
                        + "::rollback failed", e);
            }
        }
    }
	@Override
	public boolean isDbLoginExisting(String username) throws SQLException {
        String sql = "SELECT 1 FROM PUBLIC.USERS WHERE USER_NAME=?";
        
        PreparedStatement sth = null;
        ResultSet rs = null;
        try {
            sth = connection.prepareStatement(sql);
            sth.setString(1, username.toUpperCase());
            sth.execute();

            rs = sth.getResultSet();
            if (rs.next()) {
                return true;
            }

            return false;
        } finally {
            JDBCUtils.close(sth, rs);
        }
    }
	
	/**
	 * COUNT(1) always yields one row, so the count alone decides; the name is upper-cased before
	 * binding, so only schemas stored in upper case are found.
	 */
	@Override
	public boolean schemaExists(String schemaName) throws SQLException {
        String sql = "select COUNT(1) from schemas where schema_name =?";

        PreparedStatement sth = null;
        ResultSet rs = null;
        try {
            sth = connection.prepareStatement(sql);
            sth.setString(1, schemaName.toUpperCase());
            sth.execute();

            rs = sth.getResultSet();
            if (rs.next() == false) {
                return false;
            }

            return rs.getInt(1) > 0;
        } finally {
            JDBCUtils.close(sth, rs);
        }
    }
	
	/**
	 * Upper-cases and quotes the name, then drops with CASCADE, removing every object in the
	 * schema as well.
	 */
	@Override
	  public void deleteSchema(String schemaName) throws SQLException
	  {
	    String sql = new StringBuilder().append("drop schema ").append(quotedValue(schemaName.toUpperCase())).append(" cascade").toString();

	    logger.debug(sql);
	    Statement stmt = null;
	    try{
	      stmt = connection.createStatement();
	      stmt.executeUpdate(sql);
	    }finally{
	      JDBCUtils.close(stmt);
	    }
	  }

	@Override
	public void setSingleUser(String schemaName) throws SQLException {
		// No-op for HANA
		return;
	}

	@Override
	public void setMultiUser(String schemaName) throws SQLException {
		// No-op for HANA
		return;
	}

}
