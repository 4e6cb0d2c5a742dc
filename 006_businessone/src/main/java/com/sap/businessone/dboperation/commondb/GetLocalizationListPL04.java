/*
 * Returns the list of localizations stored in the common database, through a client opened for
 * this one call and disconnected in finally. The CommonDB given to setCommonDB supplies both the
 * server instance and the database name.
 */
package com.sap.businessone.dboperation.commondb;

import com.sap.businessone.dbconnection.CommonDBClient;
import com.sap.businessone.dbconnection.CommonDBClientFactory;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.model.CommonDB;

import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class GetLocalizationListPL04 implements GetLocalizationList {

    private final Logger logger = LoggerFactory.getLogger(GetLocalizationListPL04.class);
    private CommonDB commonDB;

    @Override
    public void setCommonDB(CommonDB commonDB) {
        this.commonDB = commonDB;
    }

    @Override
    public List<String> getLocalizationList() {
        CommonDBClient client = null;
        try {
            client = CommonDBClientFactory.createCommonDBClient(commonDB.getDbSvrInstance(),
                commonDB.getName());
            return client.getLocalizationList();
        } catch (SQLException e) {
            logger.error("::GetLocalizationListPL04::getLocalizationList::" + "::createCommonDBClient failed", e);
            throw new ODataServiceException(7101,
                    new Object[] {commonDB.getName(), commonDB.getDbSvrInstance().getName(), e});
        } finally {
            // A failed disconnect is logged, not thrown, so the list or the code 7101 error
            // reaches the caller unchanged.
            if (null != client) {
                try {
                    client.disconnect();
                } catch (SQLException e) {
                    logger.error("::GetLocalizationListPL04::getLocalizationList::" + "::Error disconnecting to database", e);
                }
            }
        }
    }
}
