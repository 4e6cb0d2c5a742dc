/*
 * Opens SQL Server connections through the Microsoft JDBC driver, selecting the database by name
 * in the URL. For a trusted connection it uses integrated security and passes no credentials, so
 * the base retry logic calls DriverManager with the URL alone. Otherwise it sends the server's
 * user name and password. A blank database name falls back to master.
 */
package com.sap.businessone.dbconnection;

import com.sap.businessone.sld.model.DBServerInstance;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBConnectionMSSQLCreator extends DBConnectionGenericCreator {

    private static final Logger logger = LoggerFactory.getLogger(DBConnectionMSSQLCreator.class);

    static {
        try {
            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
        } catch (Exception e) {
            logger.error("Erro on loading JDBC driver for MS SQLServer", e);
        }
    }

    @Override
    protected String getDefaultSchema() {
        return "master";
    }

    @Override
    public Connection createConnection(DBServerInstance dbserver, String dbname, int timeout)
            throws SQLException {
        // Unlike the HANA creator, an empty or whitespace-only name also falls back to master.
        if (StringUtils.isBlank(dbname)) {
            dbname = getDefaultSchema();
        }

        // This sets the same JVM-wide DriverManager timeout that the HANA creator sets.
        DriverManager.setLoginTimeout(timeout);
        Connection conn = null;
        if (dbserver.getIsTrustedConnection()) {
            connUrl = String.format("jdbc:sqlserver://%s; DatabaseName=%s; integratedSecurity=true;",
                    DBConnectionFactory.normalizeHostname(dbserver.getName()), dbname);
            conn = createConnection(connUrl, null, null);
        } else {
            connUrl = String.format("jdbc:sqlserver://%s; DatabaseName=%s;",
                    DBConnectionFactory.normalizeHostname(dbserver.getName()), dbname);
            conn = createConnection(connUrl, dbserver.getUserName(), dbserver.getPassword());
        }

        logger.info("Connect to DB Successfully!");

        return conn;
    }
}
