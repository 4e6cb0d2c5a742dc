/*
 * Fetches the chart-of-accounts names for one localization from the common database named by the
 * stored CommonDB. A client is opened for each call and disconnected afterwards, and setCommonDB
 * must come first.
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

class GetChartOfAccountListPL04 implements GetChartOfAccountList {

    private final Logger logger = LoggerFactory.getLogger(GetChartOfAccountListPL04.class);
    private CommonDB commonDB;

    @Override
    public void setCommonDB(CommonDB commonDB) {
        this.commonDB = commonDB;
    }

    @Override
    public List<String> getChartOfAccountList(String localization) {
        CommonDBClient client = null;
        try {
            client = CommonDBClientFactory.createCommonDBClient(commonDB.getDbSvrInstance(),
                commonDB.getName());
            return client.getChartOfAccountList(localization);
        } catch (SQLException e) {
            logger.error("::ExtractSBOClientInstallerPL04::getChartOfAccountList::localization:{}::", localization, e);
            throw new ODataServiceException(534, e);
        } finally {
            // Disconnect runs on both success and failure. Its own SQLException is only logged, so
            // it neither replaces the returned list nor the error already being thrown.
            if (null != client) {
                try {
                    client.disconnect();
                } catch (SQLException e) {
                    logger.error("::ExtractSBOClientInstallerPL04::getChartOfAccountList::localization:{}::Error disconnecting to database", localization, e);
                }
            }
        }
    }
}
