/*
 * Checks trial license status through a template method. A subclass's doInit fills installNo,
 * compRawData and commonRawData, and isTrialLicense then decodes the two raw values from Base64.
 * It passes them to DataConvJNI.isInTrail together with the on-demand flag, TRIAL_PERIOD and the
 * current time.
 */
package com.sap.businessone.sld.function;

import com.sap.businessone.dboperation.DataConvJNI;
import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.system.SystemGlobalSetting;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CompanyTrialLicenseBaseHandler {

    private final Logger logger = LoggerFactory.getLogger(CompanyTrialLicenseBaseHandler.class);

    private static final int TRIAL_PERIOD = 31;

    protected CompanyDB companyDB;

    protected String installNo = null;
    protected String compRawData = null;
    protected String commonRawData = null;

    protected abstract void doInit();

    /**
     * doInit runs again on every call, so the values are re-read each time. Whatever doInit leaves
     * in the fields is passed on unchanged, and any exception from the check comes back wrapped in
     * a RuntimeException.
     */
    public boolean isTrialLicense() {
        doInit();
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("installNo: %s, compRawData: %s, commonRawData: %s", installNo, compRawData, commonRawData));
        }
        boolean isOD = SystemGlobalSetting.isOnDemand();
        try {
            return new DataConvJNI().isInTrail(installNo, isOD, Base64.decodeBase64(compRawData),
                    Base64.decodeBase64(commonRawData),
                    TRIAL_PERIOD, System.currentTimeMillis());
        } catch (Exception e) {
            throw new RuntimeException("Failed on checking trial license", e);
        }
    }
}
