/*
 * Builds the command line for a remote upgrade of a common database. It reads the installation
 * package repository id and the common database id from the task properties, and loads both
 * entities. It adds the package to the command and refuses to continue unless the package version
 * is strictly newer than the common database version. It then appends the database server settings
 * and the switch for the Common component. Missing properties or entities and a version that is
 * not newer are reported as ODataServiceException codes.
 */
package com.sap.businessone.sld.taskoperation;

import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.model.B1InstallationPackageRepository;
import com.sap.businessone.sld.model.CommonDB;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.TaskProperty;
import com.sap.businessone.sld.taskframework.core.RemoteOperation;
import com.sap.businessone.sld.taskframework.util.TaskUtil;
import com.sap.businessone.sld.utils.VersionHelper;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpgradeCommonDB extends RemoteOperation {
    private static final Logger logger = LoggerFactory.getLogger(UpgradeCommonDB.class);

    @Override
    protected void getCommand(StringBuffer command) throws ODataServiceException {
        EntityManager em = getTaskEntityManager();
        Task task = em.find(Task.class, getTaskId());
        TaskProperty tp = TaskUtil.findTaskProperty(task, "B1InstallationPackageRepositoryID");
        if (tp == null) {
            logger.error("No B1InstallationPackageRepositoryID property");
            throw new ODataServiceException(8100);
        }
        B1InstallationPackageRepository ipr = getBOEntityManager().find(
                B1InstallationPackageRepository.class, Integer.valueOf(tp.getValue()));
        // The package is appended before the common database checks, so a later exception leaves
        // only part of the command in the buffer.
        addInstallationPackage(ipr, command);

        tp = TaskUtil.findTaskProperty(task, "CommonDBID");
        if (tp == null) {
            logger.error("No CommonDBID property");
            throw new ODataServiceException(8124);
        }
        CommonDB common = getBOEntityManager().find(CommonDB.class, Integer.valueOf(tp.getValue()));
        if (common == null) {
            throw new ODataServiceException(8125, new Object[] { tp.getValue() });
        }

        // An equal version is rejected as well; for example, a package at 1.0 against a common
        // database at 1.0 throws 8016.
        if (VersionHelper.compare(ipr.getVersion(), common.getVersion()) <= 0) {
            throw new ODataServiceException(8016);
        }

        getDBServerString(command);

        command.append(" -UpgradeComponent Common");
    }
}
