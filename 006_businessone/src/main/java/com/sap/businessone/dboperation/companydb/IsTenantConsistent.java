/*
 * Asks a company database whether its tenant is consistent. It builds the client from the whole
 * CompanyDB object and disconnects in finally. setCompanyDB must be called beforehand.
 */
package com.sap.businessone.dboperation.companydb;

import com.sap.businessone.dbconnection.CompanyDBClient;
import com.sap.businessone.dbconnection.CompanyDBClientFactory;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.model.CompanyDB;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class IsTenantConsistent implements IsTenantConsistentInterface
{
    private final Logger logger = LoggerFactory.getLogger(IsTenantConsistent.class);
    private CompanyDB companyDB;

    @Override
    public void setCompanyDB(CompanyDB companyDB)
    {
        this.companyDB = companyDB;
    }
    
    @Override
    public boolean isTenantConsistent()
    {
        CompanyDBClient client = null;
        
        try
        {
            // This overload receives the whole company, unlike most operations here, which pass
            // the server instance and database name.
            client = CompanyDBClientFactory.createCompanyDBClient(companyDB);
            return client.isTenantConsistent();
        }
        catch(SQLException e)
        {
            logger.error("::IsTenantConsistent::isTenantConsistent::::", e);
            // Error 819 is raised with the company name and its server's name as message
            // arguments, replacing the checked SQLException.
            throw new ODataServiceException(819,
                    new Object[] {companyDB.getName(),companyDB.getDbSvrInstance().getName()});
        }
        finally
        {
            if (null != client)
            {
                try {
                    // Disconnect errors are logged and swallowed, so the consistency result or the
                    // 819 error reaches the caller unchanged.
                    client.disconnect();
                } catch (SQLException e) {
                    logger.error("::IsTenantConsistent::isTenantConsistent::::Client disconnect failed", e);
                }
            }
        }
    }

}
