/*
 * Chooses the trial license handler from the server type: HANA server instances get the HANA
 * handler, and every other type gets the MSSQL handler.
 */
package com.sap.businessone.sld.function;

import com.sap.businessone.sld.model.CompanyDB;

public class CompanyTrialLicenseHandlerBuilder {

    public static CompanyTrialLicenseBaseHandler getTrialLicenseHandler(CompanyDB compDB) {
        if (compDB.getDbSvrInstance().isHANAServerType())
            return new CompanyTrialLicenseHANAHandler(compDB);

        return new CompanyTrialLicenseMSSQLHandler(compDB);
    }
}
