/*
 * Routes every connection request to a creator chosen by the server's type string, building one
 * creator per type lazily and caching it in a concurrent map that all callers share. The HANA type
 * gets the HANA creator. Every other type, including unmatched strings that resolve to NONE, gets
 * the SQL Server creator. Host names are also normalized here for URL building.
 */
package com.sap.businessone.dbconnection;

import com.sap.businessone.sld.model.DBServerInstance;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DBConnectionFactory {
    public static final int DEFAULT_TIMEOUT = 15; // seconds
    /**
     * Keyed by resolved type, so all servers of one type share a single creator instance.
     */
    private static Map<DBMServerType, DBConnectionCreator> creators = new ConcurrentHashMap<>();

    public static void cleanupConnection(DBServerInstance dbserver) {
        DBConnectionCreator creator = getCreator(dbserver);
        creator.cleanupConnection(dbserver);
    }

    public static Connection createConnection(DBServerInstance dbserver, String dbname, int timeout)
            throws SQLException {
        // Zero or negative timeouts fall back to 15 seconds.
        if (timeout <= 0) {
            timeout = DEFAULT_TIMEOUT;
        }

        DBConnectionCreator creator = getCreator(dbserver);
        return creator.createConnection(dbserver, dbname, timeout);
    }

    public static boolean testConnection(DBServerInstance dbserver) {
        DBConnectionCreator creator = getCreator(dbserver);
        // Tests always use a fixed 5-second timeout, whatever the caller passes.
        return creator.testConnection(dbserver, 5);
    }

    public static String normalizeHostname(String name) {
        String escape = name;
        if (name.equals(".")) {
            escape = "localhost";
        }
        // Examples: "." becomes "localhost", "srv,1433" becomes "srv:1433", and "(local),30015"
        // becomes "localhost:30015".
        escape = escape.replace(',', ':').replace("(local)", "localhost");
        return escape;
    }

    private static DBConnectionCreator getCreator(DBServerInstance dbserver) {
        DBMServerType type = DBMServerType.get(dbserver.getServerType());
        return creators.computeIfAbsent(type, (serverType) -> {
            switch (serverType) {
            case HANA:
                return new DBConnectionHANACreator();
            // Covers NONE and every SQL Server version constant, plus DB2, SYBASE and MAXDB.
            default:
                return new DBConnectionMSSQLCreator();
            }
        });

    }

}
