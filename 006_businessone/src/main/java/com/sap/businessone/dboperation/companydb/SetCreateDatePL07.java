/*
 * Stamps the creation date on the company database held in companyDB, through one short-lived
 * client that is disconnected in finally. A SQL failure while connecting or updating is logged and
 * reported as false rather than thrown.
 */
package com.sap.businessone.dboperation.companydb;

import com.sap.businessone.dbconnection.CompanyDBClient;
import com.sap.businessone.dbconnection.CompanyDBClientFactory;
import com.sap.businessone.sld.model.CompanyDB;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SetCreateDatePL07 implements SetCreateDate {

    private final Logger logger = LoggerFactory.getLogger(SetCreateDatePL07.class);

    private CompanyDB companyDB;

    @Override
    public void setCompanyDB(CompanyDB companyDB) {
        this.companyDB = companyDB;
    }

    @Override
    public boolean setCreateDate() {
        logger.info("setCreateDate. ");
        CompanyDBClient client = null;
        try {
            client = CompanyDBClientFactory.createCompanyDBClient(companyDB);
            return client.setCreateDate();
        } catch (SQLException e) {
            logger.warn("::SetCreateDatePL07::setCreateDate::::", e);
            return false;
        } finally {
            // client is still null when the factory threw; a failed disconnect is only logged and
            // leaves the returned value as it was.
            if (null != client) {
                try {
                    client.disconnect();
                } catch (SQLException e) {
                    logger.warn("::SetCreateDatePL07::setCreateDate::::Client disconnect failed", e);
                }
            }
        }
    }

}
