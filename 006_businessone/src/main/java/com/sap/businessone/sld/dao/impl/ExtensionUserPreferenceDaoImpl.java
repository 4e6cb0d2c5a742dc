/*
 * Saves a user's extension startup preference and, for add-on extensions on older common
 * databases, mirrors it into the company database's add-on assignment table. merge validates the
 * preference, decides whether the mirror is needed, writes the company row in its own transaction,
 * and only then hands the preference to the generic DAO. Every company write opens a new entity
 * manager for that company database and closes it before returning.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.extension.ExtensionType;
import com.sap.businessone.extension.entity.UserPreferenceInfo;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sbo.entitymanager.SBOEntityManagerFactory;
import com.sap.businessone.sbo.entitymanager.SBOEntityProfile;
import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.Extension;
import com.sap.businessone.sld.model.ExtensionAssignment;
import com.sap.businessone.sld.model.ExtensionUserPreference;
import com.sap.businessone.sld.utils.LogUtils;
import com.sap.businessone.sld.utils.VersionUtility;
import com.sap.odataframework.dao.GenericDAOImpl;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

@Repository("ExtensionUserPreferenceDAO")
public class ExtensionUserPreferenceDaoImpl extends GenericDAOImpl<ExtensionUserPreference> {
    private static final Logger logger = LoggerFactory.getLogger(ExtensionUserPreferenceDaoImpl.class);

    @Override
    public ExtensionUserPreference merge(ExtensionUserPreference o) {
        if (logger.isDebugEnabled())
            logger.debug("Merge " + o.toString());

        // An invalid preference fails with 9105 before either database is touched.
        if (!o.validate()) {
            throw new ODataServiceException(9105);
        }

        // The company row is written before super.merge, so if it fails the RuntimeException stops
        // the preference from being saved. A startup mode of "Default" removes the company row
        // instead of storing it.
        if (isNeedCompanyDatabaseUpdating(o.getExtensionAssignment())) {
            final String startupMode = o.getStartupMode();
            boolean isDelete = false;
            if ("Default".equals(startupMode)) {
                isDelete = true;
            }
            // update it in the company database
            mergeAddOnAssignment(o, isDelete);
        }

        super.merge(o);
        // Returns the argument itself, not the instance returned by super.merge.
        return o;
    }

    /**
     * Finds the row by user code and add-on id, building a new one when none exists, then removes,
     * persists or merges it. On any failure it rolls back an active transaction, logs the row and
     * rethrows it wrapped in a RuntimeException. The finally block closes the entity manager that
     * getEm created for this call.
     */
    private void mergeAddOnAssignment(ExtensionUserPreference userPref, boolean isDelete) {
        EntityManager em = getEm(userPref.getExtensionAssignment());
        UserPreferenceInfo.AddOnAssignmentId addOnAssignId = getAddOnAssignId(userPref);
        UserPreferenceInfo ari1 = em.find(UserPreferenceInfo.class, addOnAssignId);
        boolean isNew = false;
        if (ari1 == null) {
            ari1 = new UserPreferenceInfo(addOnAssignId.getUserCode(), addOnAssignId.getAddOnId());
            isNew = true;
        }
        ari1.setAddOnType(getARI1StartupMode(userPref.getStartupMode()));

        EntityTransaction tran = em.getTransaction();
        try {
            tran.begin();
            if (isDelete)
                em.remove(ari1);
            else if (isNew)
                em.persist(ari1);
            else
                em.merge(ari1);
            tran.commit();
        } catch (Exception e) {
            if (tran.isActive()) {
                tran.rollback();
            }
            logger.error(LogUtils.getCurMethod() + "Failed to " + (isDelete ? "delete " : "persist ") + ari1.toString(), e);
            throw new RuntimeException(e);
        } finally {
            em.close();
        }
    }

    /**
     * Keeps only the first letter of the mode, so "Default" gives "D"; null also maps to "D".
     */
    private String getARI1StartupMode(String startupMode) {
        return startupMode == null ? "D" : startupMode.substring(0, 1);
    }

    /**
     * The key pairs the B1 user name of the user binding with the deployment's SariId.
     */
    private UserPreferenceInfo.AddOnAssignmentId getAddOnAssignId(ExtensionUserPreference userPref) {
        int extId = userPref.getExtensionAssignment().getExtensionDeployment().getSariId();
        String userCode = userPref.getUserBinding().getB1UserName();
        return UserPreferenceInfo.createAddOnAssignmentId(userCode, extId);
    }

    /**
     * Connects through the company profile to the company database's server instance, opening the
     * database named by the assignment.
     */
    private EntityManager getEm(ExtensionAssignment assignment) {
        final CompanyDB companyDB = assignment.getCompanyDatabase();
        String databaseName = companyDB.getName();
        String password = companyDB.getDbSvrInstance().getPassword();
        boolean isTrust = companyDB.getDbSvrInstance().getIsTrustedConnection();

        return SBOEntityManagerFactory.createEntityManager(SBOEntityProfile.CompanyEntityProfile, companyDB.getDbSvrInstance(), databaseName);
    }

    /**
     * True only when the extension is an ADD_ON and VersionUtility.compareVersion ranks the common
     * database version below "882.072.09".
     */
    private boolean isNeedCompanyDatabaseUpdating(ExtensionAssignment assignment) {
        final Extension ext = assignment.getExtensionDeployment().getExtension();
        final String version = assignment.getExtensionDeployment().getCommonDatabase().getVersion();

        if (ExtensionType.ADD_ON == ext.getExtensionType() && VersionUtility.compareVersion(version, "882.072.09") < 0) {
            return true;
        }

        return false;
    }
}
