/*
 * Holds database connection settings and opens JDBC connections to either HANA or SQL Server.
 * newConnection builds a URL through toConnectionUrl, connects through DriverManager with the
 * stored user and password, and on HANA then switches the session schema. The type string given to
 * the constructor decides the URL format and the driver class. Setters fill host, port,
 * credentials and schema, and they must be called before newConnection.
 */
package com.sap.businessone.licenseProxy.service.impl;

import com.sap.businessone.config.CommonConstant;
import com.sap.businessone.licenseProxy.service.DataSource;
import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;
import com.sap.businessone.util.Assert;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class B1DataSource implements DataSource {

    private Log logger = LogFactory.getLogger(B1DataSource.class);

    private String host;
    private int port;
    private String userName;
    private String password;
    private String schema;
    private String dbType;
    /**
     * Only stored and reported; newConnection does not use it.
     */
    private boolean readOnly;

    /**
     * Exact, case-sensitive match on "HANADB"; the assertion fails if no type was given.
     */
    private boolean isHANADB() {
        Assert.notNull(dbType);
        if (dbType.equals("HANADB")) {
            return true;
        }
        return false;
    }

    /**
     * Requires type, user and password to be set; host, port and schema are not checked and go
     * straight into the URL.
     */
    public Connection newConnection() throws SQLException {
        Assert.notNull(dbType);
        Assert.notNull(userName);
        Assert.notNull(password);

        String jdbcUrl = toConnectionUrl();
        Connection conn = DriverManager.getConnection(jdbcUrl, userName, password);

        // On HANA the schema is not part of the URL, so it is applied to the session instead,
        // upper-cased and quoted; e.g. schema "sbodemo" runs SET SCHEMA "SBODEMO".
        if (isHANADB() && schema != null) {
            Statement statement = null;
            try {
                statement = conn.createStatement();
                statement.execute("SET SCHEMA \"" + schema.toUpperCase() + "\"");
            } finally {
                if (statement != null) {
                    try {
                        statement.close();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return conn;
    }

    /**
     * The type is fixed here and has no setter, so one instance always targets one database kind.
     */
    public B1DataSource(String dbType) {
        this.dbType = dbType;
    }

    public String getDbType() {
        return dbType;
    }

    @Override
    public String getDriver() {
        // Any type beginning with MSSQL maps to the SQL Server driver, while HANA needs the exact
        // name; every other type yields null.
        if (dbType.startsWith("MSSQL")) {
            return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
        } else if (dbType.equals("HANADB")) {
            return "com.sap.db.jdbc.Driver";
        }
        return null;
    }

    @Override
    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    @Override
    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    @Override
    public String toConnectionUrl() {
        String result = generateJDBCURL();
        if (logger.isDebugEnabled()) {
            logger.debug("Generated JDBC URL: " + result);
        }
        return result;
    }

    /**
     * HANA URLs always carry host and port only; the schema is applied after connecting.
     */
    private String generateJDBCURL() {
        if (dbType.equals("HANADB")) {
            return String.format("jdbc:sap://%s:%d", host, port);
        }

        // For SQL Server, a port of zero or less leaves the port out and a null schema leaves the
        // database out, which gives four formats; e.g. port 0 with schema "X" uses the
        // without-port format filled with host and X.
        if (port <= 0) {
            if (schema == null) {
                return String.format(CommonConstant.SQL_SERVER_JDBCURL_FMT_ADDRESSONLY, host);
            } else {
                return String.format(CommonConstant.SQL_SERVER_JDBCURL_FMT_WITHOUT_PORT, host, schema);
            }
        } else {
            if (schema == null) {
                return String.format(CommonConstant.SQL_SERVER_JDBCURL_FMT_NO_DATABASE, host, port);
            } else {
                return String.format(CommonConstant.SQL_SERVER_JDBCURL_FMT, host, port, schema);
            }
        }
    }

    @Override
    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

}
