/*
 * Manages SQL Server logins, database users and role memberships through the inherited JDBC
 * connection, where each schema argument names a database. Statements are built as text with names
 * in square brackets and passwords inside single-quoted literals, while lookups bind names as
 * parameters. Several methods first run use [database], which changes the connection's current
 * database for every later call. createDbLogin moves it to master, and isDbLoginExisting checks
 * users of whichever database is current. A login must exist before the grant methods run, since
 * they create a database user for that login.
 */
package com.sap.businessone.dbconnection;

import com.sap.businessone.sld.utils.JDBCUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ExternalDatabaseClient MSSQL implementation
 */
public class ExternalDBClientMSSQLImpl extends ExternalDBClientGenericImpl {
	
	private static final Logger logger = LoggerFactory.getLogger(ExternalDBClientMSSQLImpl.class);
	
	public ExternalDBClientMSSQLImpl(int timeout) {
		super();
		this.TIMEOUT = timeout;
    }

	@Override
	protected String getSQL4ServerVersion() {
		return "select convert(varchar(100), SERVERPROPERTY('ProductVersion'))";
	}

	/**
	 * Maps the major version, the text before the first dot, to a type name. For example,
	 * 13.0.5026 gives 13 and so MSSQL2016, while 15.0.2000, a null or an empty version gives null.
	 */
	@Override
	public String getServerType(String version) throws SQLException {
		// version is like: 12.0.2340
		if(version == null || version.isEmpty()){
			return null;
		}
		else {
			String bigVersion = version.split("[.]")[0];
			if (bigVersion.equals("14")) {
				return "MSSQL2017";
			}
			else if (bigVersion.equals("13")) {
				return "MSSQL2016";
			}
			else if (bigVersion.equals("12")) {
				return "MSSQL2014";
			}
			else if (bigVersion.equals("11")) {
				return "MSSQL2012";
			}
			else if (bigVersion.equals("10")) {
				return "MSSQL2008";
			}
			else if (bigVersion.equals("9")) {
				return "MSSQL2005";
			}
			else {
				return null;
			}
		}
		
	}
	
	/**
	 * Switches the connection to the target database, drops any existing user of the same name
	 * there, then recreates it mapped to the login. Dropping first clears role memberships left
	 * from an earlier grant, so a read-only grant after a read-write one does not keep db_owner.
	 */
	private void grantLoginAccessOnSchema(String username, String schema) throws SQLException {
		if(logger.isDebugEnabled()) {
			logger.debug(String.format("Grant login access for DB user %s on Schema %s", username, schema));
		}
		
		String sql = new StringBuilder().append("use [").append(schema).append("]")
				.toString();
        logger.debug(sql);
		Statement defaultSth = null;
        try {
            defaultSth = connection.createStatement();
			defaultSth.executeUpdate(sql);
			
			// This check runs after the use statement, so it looks in the target database rather
			// than the one current on entry.
			if(isDbLoginExisting(username)) {
				sql = new StringBuilder().append("drop user [").append(username).append("]")
						.toString();
		        logger.debug(sql);
				defaultSth.executeUpdate(sql);
			}
			
            // create user in this schema for username
            sql = new StringBuffer().append("create user [").append(username).append("]")
                    .append(" for login [").append(username).append("]").toString();
            logger.debug(sql);
            defaultSth.executeUpdate(sql);

        } finally {
        	JDBCUtils.close(defaultSth);
        }
	}

    /**
     * Adds the freshly recreated user to db_owner, giving it full control of the database.
     */
    @Override
    public void grantRWAccessOnSchema(String username, String schema) throws SQLException {
		if(logger.isDebugEnabled()) {
			logger.debug(String.format("Grant RW access for DB user %s on Schema %s", username, schema));
		}
		
		// grant login on db
		grantLoginAccessOnSchema(username, schema);

        // grant db_owner to user
		PreparedStatement sth = null;
        try {
        	sth = connection.prepareCall("{call sp_addrolemember(?,?)}");
            sth.setString(1, "db_owner");
            sth.setString(2, username);
            if(logger.isDebugEnabled()){
                logger.debug(String.format("{call sp_addrolemember(%s,%s)}", "db_owner", username));
            }
            sth.execute();
        } finally {
			JDBCUtils.close(sth);
        }
    }

    /**
     * Adds the user to db_datareader and then db_denydatawriter, so it can read every table while
     * inserts, updates and deletes are denied.
     */
    @Override
    public void grantROAccessOnSchema(String username, String schema) throws SQLException {
		if(logger.isDebugEnabled()) {
			logger.debug(String.format("Grant RO access for DB user %s on Schema %s", username, schema));
		}
		

		grantLoginAccessOnSchema(username, schema);
		
		PreparedStatement sth = null;
        try {
			// grant db_datareader to user
			sth = connection.prepareCall("{call sp_addrolemember(?,?)}");
            sth.setString(1, "db_datareader");
            sth.setString(2, username);
            if(logger.isDebugEnabled()){
                logger.debug(String.format("{call sp_addrolemember(%s,%s)}", "db_datareader", username));
            }
			sth.execute();
			
			// deny db_datawriter to user
			sth.setString(1, "db_denydatawriter");
            sth.setString(2, username);
            if(logger.isDebugEnabled()){
                logger.debug(String.format("{call sp_addrolemember(%s,%s)}", "db_denydatawriter", username));
            }
            sth.execute();
        } finally {
			JDBCUtils.close(sth);
        }
    }

    // escape single quotes for use inside a SQL string literal
    private String escapeLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Switches to master, looks the name up in sys.server_principals, and either resets the
     * password of an existing SQL login (type S) or creates a new login. Any other principal type
     * with that name raises SQLException. Password policy and expiration checks are turned off in
     * both statements. The statement text is complete before prepareStatement, so no parameters
     * are bound.
     */
    @Override
	public void createDbLogin(String username, String password) throws SQLException {
		// switch to master for login creation
        String sql = new StringBuilder().append("use [").append("master").append("]")
        .toString();
        logger.debug(sql);
        
        Statement stmt = null;
		PreparedStatement sth1 = null;
        PreparedStatement sth2 = null;
		ResultSet rs1 = null;
        try {
            stmt = connection.createStatement();
			stmt.execute(sql);

            // create login for username, or reset its password if it exists
			sth1 = connection.prepareStatement("select type from sys.server_principals where name=?");
			sth1.setString(1, username);
			rs1 = sth1.executeQuery();

            sql = null;
			if (rs1.next()) {
				String type = rs1.getString("type");
				if(type.equals("S")){
					sql = new StringBuilder().append("ALTER LOGIN [").append(username).append("] WITH PASSWORD='").append(escapeLiteral(password)).append("',CHECK_POLICY=OFF,CHECK_EXPIRATION=OFF").toString();
					sth2 = connection.prepareStatement(sql);
				}else{
					//NT user etc
					logger.warn(String.format("Another principal with same username[%s] but different types exist", username));
					throw new SQLException("Another principal with same username " + username + " but different type exists");
				}
            } else {
                sql = new StringBuilder().append("CREATE LOGIN [").append(username).append("] WITH PASSWORD='").append(escapeLiteral(password))
						.append("',CHECK_POLICY=OFF,CHECK_EXPIRATION=OFF").toString();
				sth2 = connection.prepareStatement(sql);			
			}

            // Only the username is logged, never the statement text that holds the password.
            if(logger.isDebugEnabled()){
                logger.debug(String.format("SQL for creating DB login: %s", username));
            }

			sth2.execute();

        } finally {
			JDBCUtils.close(stmt);
			JDBCUtils.close(sth1, rs1);
			JDBCUtils.close(sth2);
        }
    }

    /**
     * Reads IsExpired and IsMustChange from LOGINPROPERTY for the SQL login. getBoolean treats any
     * non-zero int as true, so IsExpired 0 with IsMustChange 1 returns true. A missing login
     * raises SQLException.
     */
    @Override
    public boolean isDbLoginPasswordChangeNeeded(String username) throws SQLException {
    	String sql = "SELECT convert(int,LOGINPROPERTY(name, 'IsExpired')) IsExpired,convert(int,LOGINPROPERTY(name, 'IsMustChange')) IsMustChange From sys.sql_logins where name=?";

        PreparedStatement sth = null;
        ResultSet rs = null;
        try {
            sth = connection.prepareStatement(sql);
			sth.setString(1, username);
            sth.execute();

            rs = sth.getResultSet();
            if (rs == null || rs.next() == false) {
                throw new SQLException("Login " + username + " does not exist");
            }

			if(rs.getBoolean("IsExpired") || rs.getBoolean("IsMustChange")) {
				return true;
			}

            return false;
        } finally {
            JDBCUtils.close(sth, rs);
        }
    }

    /**
     * Drops the server login only; database users mapped to it in each database are left for
     * revokeAccessOnSchema to remove.
     */
    @Override
    public void removeDbLogin(String username) throws SQLException {
        String sql = new StringBuilder().append("DROP LOGIN [").append(username).append("]").toString();
    	logger.debug(sql);
    	Statement defaultSth = null;
        try {
            defaultSth = connection.createStatement();
            defaultSth.execute(sql);
		} finally {
			JDBCUtils.close(defaultSth);
        }
    }
    
    /**
     * Unlike the HANA client, access is revoked by dropping the database user outright, which
     * removes all its permissions and role memberships there. Nothing happens when no such user
     * exists.
     */
    @Override
    public void revokeAccessOnSchema(String username, String schema) throws SQLException {
		String sql = new StringBuilder().append("use [").append(schema).append("]")
				.toString();
        logger.debug(sql);
		
		Statement defaultSth = null;
		try {
			defaultSth = connection.createStatement();
			defaultSth.executeUpdate(sql);
			
			if(isDbLoginExisting(username)) {
				sql = new StringBuilder().append("DROP user [").append(username).append("]")
						.toString();
				logger.debug(sql);
				defaultSth.execute(sql);
			}
			
		} finally {
			JDBCUtils.close(defaultSth);
		}
	}

	/**
	 * Searches sys.database_principals of the current database, so the answer depends on the last
	 * use statement and concerns database users, not server logins.
	 */
	@Override
	public boolean isDbLoginExisting(String username) throws SQLException {
		String sql = "select u.name from sys.database_principals u where u.name = ?";
		if(logger.isDebugEnabled()){
			logger.debug(sql + " ; binding: " + username);
		}
		
		PreparedStatement sth = null;
		ResultSet rs = null;
		try {
			sth = connection.prepareStatement(sql);
			sth.setString(1, username);
			sth.execute();
			
			rs = sth.getResultSet();
			if (rs.next() == false) {
				return false;
			}
			
			return true;
		} finally {
			JDBCUtils.close(sth, rs);
		}
	}
	
	/**
	 * Looks in sys.databases; COUNT(1) always returns one row, so only the count decides.
	 */
	@Override
	public boolean schemaExists(String schemaName) throws SQLException {
		String sql = "SELECT COUNT(1) FROM sys.databases WHERE name=?";
		if(logger.isDebugEnabled()){
			logger.debug(sql + " ; binding: " + schemaName);
		}
		
		PreparedStatement sth = null;
		ResultSet rs = null;
		try {
			sth = connection.prepareStatement(sql);
			sth.setString(1, schemaName);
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

	@Override
	public void deleteSchema(String schemaName) throws SQLException {
		String sql = "DROP DATABASE ["+ schemaName + "]";
		logger.debug(sql);
		Statement stmt = null;
		try{
			stmt = connection.createStatement();
			stmt.executeUpdate(sql);
		}finally{
			JDBCUtils.close(stmt);
		}
	}
	
    /**
     * WITH ROLLBACK IMMEDIATE rolls back the open transactions of other sessions and disconnects
     * them, so the database switches to single-user at once. setMultiUser reverses this.
     */
    @Override
    public void setSingleUser(String schemaName) throws SQLException {
        String sql = "ALTER DATABASE ["+ schemaName + "] SET SINGLE_USER WITH ROLLBACK IMMEDIATE";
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
    public void setMultiUser(String schemaName) throws SQLException {
        String sql = "ALTER DATABASE ["+ schemaName + "] SET MULTI_USER";
        logger.debug(sql);
        Statement stmt = null;
        try{
            stmt = connection.createStatement();
            stmt.executeUpdate(sql);
        }finally{
            JDBCUtils.close(stmt);
        }
    }
}
