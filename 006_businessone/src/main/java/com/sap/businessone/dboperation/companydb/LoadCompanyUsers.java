/*
 * Reads the company database's user list as B1UserBinding entries through a client opened for the
 * call and disconnected in finally; setCompanyDB must be called first. SQL failures are raised as
 * service error 819 naming the company and its server, the same code the tenant consistency check
 * uses.
 */
package com.sap.businessone.dboperation.companydb;

import com.sap.businessone.dbconnection.CompanyDBClient;
import com.sap.businessone.dbconnection.CompanyDBClientFactory;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.model.B1UserBinding;
import com.sap.businessone.sld.model.CompanyDB;

import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class LoadCompanyUsers implements LoadCompanyUsersInterface
{
    private final Logger logger = LoggerFactory.getLogger(LoadCompanyUsers.class);
    private CompanyDB companyDB;

    @Override
    public void setCompanyDB(CompanyDB companyDB)
    {
        this.companyDB = companyDB;
    }
    
    @Override
    public List<B1UserBinding> loadCompanyUsers()
    {
        CompanyDBClient client = null;
        
        try
        {
            client = CompanyDBClientFactory.createCompanyDBClient(companyDB.getDbSvrInstance(), companyDB.getName());
            // Whatever list retrieveUserList builds is returned as is; no filtering or copying
            // happens here.
            return client.retrieveUserList();
        }
        catch(SQLException e)
        {
            logger.error("::LoadCompanyUsers::loadCompanyUsers:::", e);
            throw new ODataServiceException(819,
                    new Object[] {companyDB.getName(),companyDB.getDbSvrInstance().getName()});
        }
        finally
        {
            // A disconnect failure is only logged, so the loaded list or the 819 error still
            // propagates.
            if (null != client)
            {
                try {
                    client.disconnect();
                } catch (SQLException e) {
                    logger.error("::LoadCompanyUsers::loadCompanyUsers::::Client disconnect failed", e);
                }
            }
        }
    }
}
