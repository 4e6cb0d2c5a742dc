/*
 * Applies a new company name to the database held in companyDB. setCompanyDB must be called first;
 * setCompanyName then checks the name, opens a client, delegates the update and disconnects any
 * client it opened. Database errors are logged and turned into false.
 */
package com.sap.businessone.dboperation.companydb;

import com.sap.businessone.dbconnection.CompanyDBClient;
import com.sap.businessone.dbconnection.CompanyDBClientFactory;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.constants.ErrorConstant;
import com.sap.businessone.sld.model.CompanyDB;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SetCompanyNamePL04 implements SetCompanyName {

    private final Logger logger = LoggerFactory.getLogger(SetCompanyNamePL04.class);

    private CompanyDB companyDB;

    @Override
    public void setCompanyDB(CompanyDB companyDB) {
        this.companyDB = companyDB;
    }

    @Override
    public boolean setCompanyName(String name) {
        logger.info("setCompanyName. name=" + name);
        // Blank input fails fast with an exception before any connection is made, while a database
        // error only yields false.
        if (name == null || name.isEmpty()) {
            throw new ODataServiceException(ErrorConstant.ParameterNotFound);
        }

        CompanyDBClient client = null;
        try {
            // The client is built from the server instance and database name, so a null companyDB
            // fails here with a NullPointerException.
            client = CompanyDBClientFactory
                    .createCompanyDBClient(companyDB.getDbSvrInstance(), companyDB.getName());
            return client.setCompanyName(name);
        } catch (SQLException e) {
            logger.warn("::SetCompanyNamePL04::setCompanyName::name:{}::", name, e);
            return false;
        } finally {
            if (null != client) {
                try {
                    client.disconnect();
                } catch (SQLException e) {
                    logger.warn("::SetCompanyNamePL04::setCompanyName::name:{}::Client disconnect failed", name, e);
                }
            }
        }
    }

}
