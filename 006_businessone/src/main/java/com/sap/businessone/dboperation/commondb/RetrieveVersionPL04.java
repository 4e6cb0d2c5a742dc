/*
 * Reads the common database's version string through a client opened for each call and closed in
 * finally, where a failed disconnect is logged instead of thrown. The two methods map errors
 * differently. retrieveVersion turns any SQLException into code 805. retrieveVersionWithoutCheck
 * first requires a server instance (7100), maps any failure to create the client to 806, and maps
 * an SQL error while reading to 3003.
 */
package com.sap.businessone.dboperation.commondb;

import com.sap.businessone.dbconnection.CommonDBClient;
import com.sap.businessone.dbconnection.CommonDBClientFactory;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.model.CommonDB;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RetrieveVersionPL04 implements RetrieveVersion {

    private final Logger logger = LoggerFactory.getLogger(RetrieveVersionPL04.class);
    private CommonDB commonDB;

    @Override
    public void setCommonDB(CommonDB commonDB) {
        this.commonDB = commonDB;
    }

    @Override
    public String retrieveVersion() {
        logger.info("retrieveVersion.");

        // Stays null, and is returned as null, if the client reports no version.
        String commonVersion = null;
        CommonDBClient client = null;
        try {
            client = CommonDBClientFactory.createCommonDBClient(commonDB.getDbSvrInstance(),
                    commonDB.getName());
            commonVersion = client.retrieveCommonVersion();
        } catch (SQLException e) {
            logger.error("::RetrieveVersionPL04::retrieveVersion::::", e);
            throw new ODataServiceException(805);
        } finally {
            if (client != null) {
                try {
                    client.disconnect();
                } catch (SQLException e) {
                    logger.error("::RetrieveVersionPL04::retrieveVersion::::" +
                            "Error disconnecting to CommonDBClient", e);
                }
            }
        }
        return commonVersion;
    }

    @Override
    public String retrieveVersionWithoutCheck() {
        logger.info("retrieveVersionWithoutCheck.");

        String commonVersion = null;
        CommonDBClient client = null;

        // The server instance is checked before any client is built, so a record without one fails
        // with code 7100.
        if (commonDB.getDbSvrInstance() == null) {
            throw new ODataServiceException(7100,
                    new Object[] {commonDB.getName()});
        }

        try {
            // The inner try separates a failed client creation from a failed read, so each gets
            // its own code. The 806 exception is not an SQLException, so it passes through the
            // outer catch unchanged.
            try {
                client =
                        CommonDBClientFactory.createCommonDBClient(commonDB.getDbSvrInstance(),
                                commonDB.getName());
            } catch (Exception e) {
                logger.warn("::RetrieveVersionPL04::retrieveVersionWithoutCheck::::" +
                        "Error createCommonDBClient", e);
                throw new ODataServiceException(806,
                        new Object[] {commonDB.getName()});
            }

            commonVersion = client.retrieveCommonVersion();
        } catch (SQLException e) {
            logger.error("::RetrieveVersionPL04::retrieveVersionWithoutCheck::::", e);
            throw new ODataServiceException(3003);
        } finally {
            // client is still null when creation failed, so no disconnect is attempted in that
            // case.
            if (client != null) {
                try {
                    client.disconnect();
                } catch (SQLException e) {
                    logger.error("::RetrieveVersionPL04::retrieveVersionWithoutCheck::::" +
                            "Error disconnecting to CommonDBClient", e);
                }
            }
        }
        return commonVersion;
    }
}
