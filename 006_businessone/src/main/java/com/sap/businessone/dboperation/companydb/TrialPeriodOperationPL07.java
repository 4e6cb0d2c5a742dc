/*
 * Reads and changes the trial period of the company database held in companyDB, opening and
 * disconnecting a client per call. Setting and extending share the same 1 to 93 range check;
 * setters report SQL failures as false, while the two getters turn them into an
 * ODataServiceException naming the database.
 */
package com.sap.businessone.dboperation.companydb;

import com.sap.businessone.dbconnection.CompanyDBClient;
import com.sap.businessone.dbconnection.CompanyDBClientFactory;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.model.CompanyDB;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class TrialPeriodOperationPL07 implements TrialPeriodOperation {

    private final Logger logger = LoggerFactory.getLogger(TrialPeriodOperationPL07.class);

    /**
     * Target of every call; each method passes it to the client factory.
     */
    private CompanyDB companyDB;

    @Override
    public void setCompanyDB(CompanyDB companyDB) {
        this.companyDB = companyDB;
    }

    @Override
    public boolean setTrialPeriod(int trialPeriod) {
        logger.info("setTrialPeriod. trialPeriod=" + trialPeriod);
        // The range is checked before connecting; 0 or 94 throws with the rejected value as the
        // message argument, while 1 and 93 pass.
        if (trialPeriod < 1 || trialPeriod > 93)
            throw new ODataServiceException(3136,
                    new Object[] { trialPeriod });

        CompanyDBClient client = null;
        try {
            client = CompanyDBClientFactory.createCompanyDBClient(companyDB);
            return client.setTrialPeriod(trialPeriod);
        } catch (SQLException e) {
            logger.warn("::TrialPeriodOperationPL07::setTrialPeriod::trialPeriod:{}::", trialPeriod, e);
            return false;
        } finally {
            if (null != client) {
                try {
                    client.disconnect();
                } catch (SQLException e) {
                    logger.warn("::TrialPeriodOperationPL07::setTrialPeriod::trialPeriod:{}::Client disconnect failed", trialPeriod, e);
                }
            }
        }
    }

    @Override
    public boolean extendTrialPeriod(int extendTrialPeriod) {
        logger.info("extendTrialPeriod. extendTrialPeriod=" + extendTrialPeriod);

        CompanyDBClient client = null;
        try {
            client = CompanyDBClientFactory.createCompanyDBClient(companyDB);
            // The new period is the stored one plus the delta, so a negative delta shortens it;
            // with 30 stored, 20 gives 50, but 70 gives 100 and is rejected.
            int trialPeriod = client.getTrialPeriod() + extendTrialPeriod;

            // Thrown inside the try, so finally still disconnects the client before the exception
            // leaves the method.
            if (trialPeriod < 1 || trialPeriod > 93)
                throw new ODataServiceException(3136,
                        new Object[] { trialPeriod });

            // The same client reads and writes, so both steps use one connection.
            return client.setTrialPeriod(trialPeriod);
        } catch (SQLException e) {
            logger.warn("::TrialPeriodOperationPL07::extendTrialPeriod::extendTrialPeriod:{}::", extendTrialPeriod, e);
            return false;
        } finally {
            if (null != client) {
                try {
                    client.disconnect();
                } catch (SQLException e) {
                    logger.warn("::TrialPeriodOperationPL07::extendTrialPeriod::extendTrialPeriod:{}::Client disconnect failed", extendTrialPeriod, e);
                }
            }
        }
    }

    @Override
    public int getTrialPeriod() {
        logger.info("setTrialPeriod.");

        CompanyDBClient client = null;
        try {
            client = CompanyDBClientFactory.createCompanyDBClient(companyDB);
            // Unlike the setters, there is no false to return here, so a SQL failure is rethrown
            // as an ODataServiceException carrying the database name.
            return client.getTrialPeriod();
        } catch (SQLException e) {
            logger.warn("::TrialPeriodOperationPL07::getTrialPeriod::::", e);
            throw new ODataServiceException(2300, new Object[] { companyDB.getName() });
        } finally {
            if (null != client) {
                try {
                    client.disconnect();
                } catch (SQLException e) {
                    logger.warn("::TrialPeriodOperationPL07::getTrialPeriod::::Client disconnect failed", e);
                }
            }
        }
    }

    @Override
    public int getRemainingDays() {
        logger.info("getRemainDays.");

        CompanyDBClient client = null;
        try {
            client = CompanyDBClientFactory.createCompanyDBClient(companyDB);
            // Same error mapping as getTrialPeriod; the remaining-days value is returned exactly
            // as the client computes it.
            return client.getRemainingDays();
        } catch (SQLException e) {
            logger.warn("::TrialPeriodOperationPL07::getRemainingDays::::", e);
            throw new ODataServiceException(2300, new Object[] { companyDB.getName() });
        } finally {
            if (null != client) {
                try {
                    client.disconnect();
                } catch (SQLException e) {
                    logger.warn("::TrialPeriodOperationPL07::getRemainingDays::::Client disconnect failed", e);
                }
            }
        }
    }

}
