/*
 * Loads trial license inputs for a company database on a HANA server. It takes InstallNo and
 * AliasUpd from the company's CINF table into installNo and compRawData, and AliasUpd from
 * SBOCOMMON.SLIC into commonRawData.
 */
package com.sap.businessone.sld.function;

import com.sap.businessone.dbconnection.DBConnectionFactory;
import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.businessone.sld.utils.JDBCUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompanyTrialLicenseHANAHandler extends CompanyTrialLicenseBaseHandler {

    private final Logger logger = LoggerFactory.getLogger(CompanyTrialLicenseHANAHandler.class);

    public CompanyTrialLicenseHANAHandler(CompanyDB companyDB) {
        this.companyDB = companyDB;
    }

    @Override
    protected void doInit() {
        DBServerInstance dbserver = companyDB.getDbSvrInstance();
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            conn = DBConnectionFactory.createConnection(dbserver, companyDB.getName(), -1);
            stmt = conn.createStatement();
            rs = stmt.executeQuery("SELECT \"InstallNo\", \"AliasUpd\" FROM \"CINF\"");
            // When there are several rows, the last one wins. With no rows, the fields keep their
            // earlier values.
            while (rs.next()) {
                installNo = rs.getString("InstallNo");
                compRawData = rs.getString("AliasUpd");
            }
            // The first statement and result set are closed here because their variables are
            // reused, and the finally block closes only the last pair.
            JDBCUtils.close(stmt, rs);
            stmt = conn.createStatement();
            rs = stmt.executeQuery("SELECT \"AliasUpd\" FROM \"SBOCOMMON\".\"SLIC\"");
            while (rs.next()) {
                commonRawData = rs.getString("AliasUpd");
            }
        } catch (Exception e) {
            // A failure is only logged. The fields keep whatever was read so far, and
            // isTrialLicense goes on with those values.
            logger.error("Error on retrieving trial license related info from DB", e);
        } finally {
            JDBCUtils.close(conn, stmt, rs);
        }
    }
}
