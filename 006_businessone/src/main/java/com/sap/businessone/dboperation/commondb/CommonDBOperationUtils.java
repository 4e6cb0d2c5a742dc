/*
 * Opens a JDBC connection to the common database described by a CommonDB record, after checking
 * that the record names a server instance and that the server reports an Online status. Each
 * failure is raised as an ODataServiceException with a numeric code and the database or server
 * name as its argument.
 */
package com.sap.businessone.dboperation.commondb;

import com.sap.businessone.dbconnection.DBConnectionFactory;
import com.sap.businessone.dboperation.ExternalDBOperation;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.model.CommonDB;
import com.sap.businessone.sld.model.DBServerInstance;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class CommonDBOperationUtils implements ExternalDBOperation {

    private static final Logger LOGGER = LoggerFactory.getLogger(CommonDBOperationUtils.class);

    /**
     * A record with no server instance is rejected here, so the private overload can read the
     * server without its own null check.
     */
    public static Connection getDBConnection(CommonDB commonDB) {
        if (commonDB.getDbSvrInstance() == null)
            throw new ODataServiceException(7100, new Object[] {commonDB.getName()});

        return getDBConnection(commonDB.getName(), commonDB.getDbSvrInstance());
    }

    private static Connection getDBConnection(String dbName, DBServerInstance dbServer) {
        // The status comparison ignores case, and a null status is not equal to "Online", so it
        // fails too.
        if (!"Online".equalsIgnoreCase(dbServer.getStatus())) {
            throw new ODataServiceException(814,
                    new Object[] {dbServer.getName()});
        }

        // Any exception from the factory is logged with both names and rethrown as code 806 with
        // only the database name; the cause survives only in the log.
        try {
            return DBConnectionFactory.createConnection(dbServer, dbName, 0);
        } catch (Exception e) {
            LOGGER.error("::CommonDBOperationUtils::getDBConnection::dbName:" + dbName + ";dbServer:{}::createConnection failed", dbServer.getName(), e);
            throw new ODataServiceException(806, new Object[] {dbName});
        }
    }
}
