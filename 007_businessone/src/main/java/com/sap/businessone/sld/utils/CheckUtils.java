/*
 * Opens JDBC connections to a named database on a described server instance, choosing trusted or
 * credentialed login, and checks whether a host answers a ping through SSOServer.
 */
package com.sap.businessone.sld.utils;

import com.sap.businessone.dbconnection.ExternalDBConnection;
import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.businessone.sso.api.SSOServer;

import java.sql.Connection;

public class CheckUtils {
    private static SSOServer ssoServer;

    public static Connection getConnection(String dbName, DBServerInstance dbServerInstance) throws Exception {
        Connection conn = null;
        ExternalDBConnection edbc = null;
        // A trusted connection uses only the server name and database name; otherwise the
        // instance's stored user name and password are passed as well.
        if (dbServerInstance.getIsTrustedConnection()) {
            edbc = new ExternalDBConnection(dbServerInstance.getName(), dbName);
            conn = edbc.connectTrustedDB();
        } else {
            edbc = new ExternalDBConnection(dbServerInstance.getName(), dbName,
                    dbServerInstance.getUserName(), dbServerInstance.getPassword());
            conn = edbc.connectDB();
        }

        return conn;
    }

    /**
     * Returns the result of the static SSOServer.Ping for the host; the first call also creates an
     * SSOServer kept in the static field.
     */
    public static boolean isMachineReachable(String hostname){
        if (ssoServer == null)
            ssoServer = new SSOServer();
        return SSOServer.Ping(hostname);
    }
}
