package com.sap.businessone.dataconnection;

import com.sap.businessone.config.CommonConfig;
import com.sap.businessone.config.CompanyConfig;
import com.sap.businessone.config.SourceDBConfig;
import com.sap.businessone.config.SystemConfig;
import com.sap.businessone.jdbc.JDBCUtil;
import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;
import com.sap.businessone.util.Assert;
import com.sap.businessone.util.StringUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

/**
 * The DataSourceManager provides some ways to get/create the data source for
 * the connection with SAP BusinessOne database or SQLServer.
 *
 */
public class DataSourceManager {

    private static final Log logger = LogFactory.getLogger(DataSourceManager.class);

    /**
     * Schema set on IMCE connections when the caller gives none.
     * getIMCEServerConnectionWithOutPool also uses it.
     */
    private static final String NGDB_DEFAULT_SCHEMA = "SYSTEM";
    /**
     * Database that SQL Server connections open when no company database is given.
     */
    private static final String SQLSERVER_DEFAULT_SCHEMA = "SBO-COMMON";

    private static final CommonConfig commonConfig = new CommonConfig();

    private static final SourceDBConfig srcDBConfig = new SourceDBConfig();

    private static PropertiesObject propertiesObject = PropertiesObject.getInstance();

    static {
        // Loading both driver classes registers them with DriverManager before any getConnection
        // call. A missing driver is only logged, so the failure appears later, when a connection
        // is opened.
        try {
            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
            Class.forName("com.sap.db.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            logger.error("Can not found driver class.", e);
        }
    }

    private DataSourceManager() {

    }

    public static Connection getIMCEServerConnection() throws SQLException {
        return getIMCEServerConnection(NGDB_DEFAULT_SCHEMA);
    }

    /**
     * For the test convenient, test here.
     *
     * @param args
     */
    public static void main(String[] args) {
        try {
            getSQLServerConnection(1);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * A hybrid solution reads from SQL Server, where the schema is looked up as a company and its
     * name becomes the database. Otherwise the IMCE server is used with the schema set by SET
     * SCHEMA.
     */
    public static Connection getSrcDBConnection(String schema) throws SQLException {
        if (isHybridSolution()) {
            return getSQLServerConnection(schema);
        } else {
            return getIMCEServerConnection(schema);
        }
    }

    /**
     * Create a connection to IMCE server, and then set the schema by the given
     * schema name.
     *
     * @param schemaName The schema name that will be set to.
     * @return The connection to IMCE server.
     * @throws SQLException
     *             When any database access error occur.
     */
    public static Connection getIMCEServerConnection(String schemaName) throws SQLException {
        Connection conn = null;
        Statement stmt = null;
        try {
            // On the first call this may block while the pool waits for the database, up to 180
            // checks 5 s apart (900 s, 15 minutes).
            conn = IMCEserverDataSource.getDataSourceInstance().getConnection();
            stmt = conn.createStatement();
            // Double any quote so the name stays a single quoted identifier
            stmt.execute("SET SCHEMA \"" + String.valueOf(schemaName).replace("\"", "\"\"") + "\"");
        } catch (SQLException e) {
            // The connection is closed before rethrowing, so the caller owns it only on success.
            // The original error is kept as the cause of the new SQLException.
            if (conn != null) {
                conn.close();
            }
            throw new SQLException(e);
        } finally {
            JDBCUtil.close(stmt);
        }

        return conn;

    }

    /**
     * Check whether or not the connection is lost
     *
     * @param conn The connection which needs to be checked
     * @return Whether or not the connection is lost
     */
    public static boolean isConnLost(Connection conn) {
        try {
            // A timeout of 0 means the check has no time limit. If the check itself throws, the
            // connection is reported as not lost.
            return !conn.isValid(0);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Create a connection to SQLServer, and use the default database name
     * SBO-COMMON.
     *
     * @param sid The ID of the SQLServer configuration.
     * @return The connection to SQLServer.
     * @throws SQLException
     *             When any database access error occur.
     */
    public static Connection getSQLServerConnection(int sid) throws SQLException {
        return getSQLServerConnection(sid, SQLSERVER_DEFAULT_SCHEMA);
    }

    /**
     * Create a connection to SQLServer for the company configured with the
     * given schema name.
     *
     * @param targetSchemaName The schema name of the company.
     * @return The connection to SQLServer, or null if no company is found.
     * @throws SQLException
     *             When any database access error occur.
     */
    public static Connection getSQLServerConnection(String targetSchemaName) throws SQLException {
        // Returns null instead of throwing when no company has this schema, so callers must check
        // the result.
        CompanyConfig compConfig = new CompanyConfig();
        Map<String, String> compInfo = compConfig.getCompanyInfoBySchema(targetSchemaName);
        String value = compInfo.get(CompanyConfig.COMP_CONFIG_COLUMN.SID.name());
        Connection con = null;
        if (value != null) {
            // A SID that is not numeric makes Integer.valueOf throw NumberFormatException.
            int sid = Integer.valueOf(value);
            String companyName = compInfo.get(CompanyConfig.COMP_CONFIG_COLUMN.COMPANYNAME.name());
            // The company name is used as the database name on that server.
            con = getSQLServerConnection(sid, companyName);
        } else {
            logger.error("Can not found the company : " + targetSchemaName);
        }
        return con;
    }

    /**
     * Create a connection to SQLServer with the specified databaseName.
     *
     * @param sid The ID of the SQLServer configuration.
     * @param sourceCompanyDB The database name.
     * @return The connection to the SQLServer.
     * @throws SQLException
     *             When any database access error occur.
     */
    public static Connection getSQLServerConnection(int sid, String sourceCompanyDB) throws SQLException {
        // The password is stored encrypted in the configuration and is decrypted here just before
        // connecting.
        return openSQLServerConnection(
                srcDBConfig.getSrvName(sid),
                srcDBConfig.getSrvPort(sid),
                srcDBConfig.getUser(sid),
                propertiesObject.getDesString(srcDBConfig.getPasswd(sid)),
                sourceCompanyDB);
    }

    /**
     * Get sql server connection to the default database with the given
     * connection data.
     *
     * @param SQLServerIP database address
     * @param port database port
     * @param userName database user
     * @param password user's password
     * @return SQL Server JDBC connection object
     * @throws SQLException
     *             database connection fail
     */
    public static Connection getSQLServerConnection(String SQLServerIP, String port, String userName, String password) throws SQLException {
        // This always opens the SBO-COMMON database.
        return openSQLServerConnection(SQLServerIP, StringUtil.parseInt(port), userName, password, SQLSERVER_DEFAULT_SCHEMA);
    }

    /**
     * Connect SQLServer
     *
     * @param serverAddress
     *            database ip
     * @param port
     *            database port
     * @param dbUser
     *            database user
     * @param dbUserPass
     *            user's password
     * @param defaultDB
     *            connect to the specified database
     * @return SQL Server JDBC connection object
     * @throws SQLException
     *             database connection fail
     */
    private static Connection openSQLServerConnection(
            String serverAddress, int port, String dbUser, String dbUserPass, String defaultDB) throws SQLException {

        // Address, user and password are checked before any connection attempt. Port and database
        // name are not checked here.
        Assert.hasLength(serverAddress, "Database address is NULL");

        Assert.hasLength(dbUser, "Database user should be specified");

        Assert.hasLength(dbUserPass, "The password of database user should be specified");

        return DriverManager.getConnection(StringUtil.getSQLServerJDBCUrl(serverAddress, port, defaultDB),
                dbUser, dbUserPass);
    }

    /**
     * Get the instance name, address and port of the IMCE server.
     *
     * @return The IMCEServerInfomation.
     * @throws SQLException
     *             When any database access error occur.
     */
    public static IMCEServerInformation getIMCEServerInfo() throws SQLException {
        IMCEServerInformation information = new IMCEServerInformation();

        information.setInstanceName(commonConfig.getValue(CommonConfig.COMM_CONFIG_KEY.INST_NAME));
        String[] mixString = propertiesObject.getIMCE_URL().split("//")[1].split(":");

        information.setIP(mixString[0]);
        information.setPort(mixString[1]);
        return information;

    }

    /**
     * Opens a direct connection outside the pool, and the caller must close it. Returns null only
     * when the driver class is missing; SQL errors propagate.
     */
    public static Connection getIMCEServerConnectionWithOutPool() throws SQLException {
        Connection conn = null;
        Statement stmt = null;
        final String NGDB_JDBC_DRIVER = "com.sap.db.jdbc.Driver";
        try {
            Class.forName(NGDB_JDBC_DRIVER);
            PropertiesObject propertiesObject = PropertiesObject.getInstance();
            conn = DriverManager.getConnection(propertiesObject.getIMCE_URL(),
                    propertiesObject.getIMCE_USER(),
                    propertiesObject.getIMCE_PSSWORD());

            stmt = conn.createStatement();
            stmt.execute("SET SCHEMA \"" + NGDB_DEFAULT_SCHEMA + "\"");
        } catch (ClassNotFoundException e) {
            return null;
        } finally {
            JDBCUtil.close(stmt);
        }

        return conn;

    }

    /**
     * A stored solution type takes precedence, and SystemConfig decides only when none is stored.
     * The match is case-sensitive, so only the exact text hybrid counts.
     */
    public static boolean isHybridSolution() throws SQLException {
        CommonConfig commConfig = new CommonConfig();
        String type = commConfig.getValue(CommonConfig.COMM_CONFIG_KEY.SOLUTION_TYPE);
        if (type == null) {
            return SystemConfig.isHybridSolution();
        } else {
            return type.equals("hybrid");
        }
    }

}
