/*
 * Asks the common database for the number of trial days remaining, opening a client for this
 * single query and disconnecting it in finally. setCommonDB must be called first.
 */
package com.sap.businessone.dboperation.commondb;

import com.sap.businessone.dbconnection.CommonDBClient;
import com.sap.businessone.dbconnection.CommonDBClientFactory;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.model.CommonDB;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class TrialPeriodOperationPL04 implements TrialPeriodOperation {

    private final Logger logger = LoggerFactory.getLogger(TrialPeriodOperationPL04.class);

    private CommonDB commonDB;

    @Override
    public void setCommonDB(CommonDB commonDB) {
        this.commonDB = commonDB;
    }

    @Override
    public int getRemainingDays() {
        CommonDBClient client = null;
        try {
            client = CommonDBClientFactory.createCommonDBClient(commonDB.getDbSvrInstance(), commonDB
                    .getName());
            // The count is returned exactly as the client reports it, with no range check here.
            return client.getRemainingDays();
        } catch (SQLException e) {
            logger.error("::TrialPeriodOperationPL04::getRemainingDays::::", e);
            throw new ODataServiceException(3358,
                    new Object[] {commonDB.getName()});
        } finally {
            if (null != client) {
                // A disconnect failure is only logged, so it neither replaces the count nor hides
                // the 3358 error.
                try {
                    client.disconnect();
                } catch (SQLException e) {
                    logger.error("::TrialPeriodOperationPL04::getRemainingDays::::" +
                            "Error disconnecting client", e);
                }
            }
        }
    }
}
