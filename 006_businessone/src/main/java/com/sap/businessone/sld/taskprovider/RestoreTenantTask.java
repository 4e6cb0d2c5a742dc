/*
 * Builds a composite task that restores a tenant's company database from a backup, with one
 * restore-DB child. It works out which database name forms the backup file name and which name the
 * restore targets. It also resolves the storage mount point and URI, falling back to the
 * TenantsStorage record when they are missing. The parent Task is created with an empty property
 * map and tagged with the tenant as its resource.
 */
package com.sap.businessone.sld.taskprovider;

import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.Tenant;
import com.sap.businessone.sld.model.TenantsStorage;
import com.sap.businessone.sld.taskframework.core.CompositeExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;
import com.sap.businessone.sld.utils.BackupFileHelper;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;

import org.apache.commons.lang.StringUtils;

public class RestoreTenantTask extends ExecutorTaskProvider {

	@Override
	public ExecutorTask newExecutorTask(Map<String, String> taskProperties, Integer userId) {
		EntityManager em = getEntityManager();
		String newCompanyDBName = taskProperties.get("NewCompanyDBName");
		int tenantID = Integer.parseInt(taskProperties.get("TenantID"));
		CompanyDB companyDb = null;
		// Boolean.valueOf is true only for "true" in any letter case, so every other value, null
		// included, loads the tenant's company DB. For duplicates companyDb stays null, so the
		// caller must then supply both OriginalCompanyDBName and NewCompanyDBName.
		Boolean isDuplicate = Boolean.valueOf(taskProperties.get("IsDuplicate"));
		if (null == isDuplicate || !isDuplicate) {
			Tenant tenant = em.find(Tenant.class, tenantID);
			companyDb = tenant.getCompanyDB();
		}
		String backupRepositoryID = taskProperties.get("TenantsStorageID");
		String dbServerInstanceID = taskProperties.get("DBServerInstanceID");
		Task ptask = new TaskEntityBuilder(em, "RestoreTenant", new HashMap<String, String>(), userId).description("Restore Tenant").build();
		ptask.setResourceType("Tenant");
		ptask.setResourceID(tenantID);
		CompositeExecutorTask executorTask = new CompositeExecutorTask(ptask.getId());
		String originalCompanyDBName = taskProperties.get("OriginalCompanyDBName");

		Map<String, String> params = new HashMap<String, String>();

		String backupFile = null;

		// OriginalCompanyDBName, when given, decides the backup file name; otherwise the tenant's
		// current DB name is used. Both are combined with DBNameSuffix.
		if (originalCompanyDBName != null) {
			backupFile = BackupFileHelper.ComposeBackupRelativeFile(originalCompanyDBName, taskProperties.get("DBNameSuffix"));
			params.put("DBName", originalCompanyDBName);

		} else {

			String companyDBName = companyDb.getName();

			backupFile = BackupFileHelper.ComposeBackupRelativeFile(companyDBName, taskProperties.get("DBNameSuffix"));
			params.put("DBName", companyDBName);
		}
		params.put("BackupFile", backupFile);
		params.put("DBServerInstanceID", dbServerInstanceID);
		// The DBName put above is always replaced here. With a new name the restore targets a new
		// DB without Overwrite; without one it targets the tenant's current DB with
		// Overwrite=true.
		if (newCompanyDBName != null) {
			params.put("DBName", newCompanyDBName);
		} else {
			params.put("DBName", companyDb.getName());
			params.put("Overwrite", "true");
		}
		String storageMountPoint = taskProperties.get("StorageMountPoint");
		String storageURI = taskProperties.get("StorageURI");
		// The TenantsStorage record is read only when either value is empty, and then
		// TenantsStorageID must be numeric. Each value is filled separately, so a given mount
		// point with an empty URI takes only the URI from the record.
		if (StringUtils.isEmpty(storageMountPoint) || StringUtils.isEmpty(storageURI)) {
			TenantsStorage tenantStorage = em.find(TenantsStorage.class, Integer.parseInt(backupRepositoryID));
			if (StringUtils.isEmpty(storageMountPoint)) {
				storageMountPoint = tenantStorage.getMountPoint();
			}
			if (StringUtils.isEmpty(storageURI)) {
				storageURI = tenantStorage.getUri();
			}
		}
		// The mount point is added only when non-null, while StorageURI is always put, possibly as
		// null.
		if (storageMountPoint != null)
			params.put("StorageMountPoint", storageMountPoint);
		params.put("StorageURI", storageURI);
		String UpgradeSimulation = taskProperties.get("UpgradeSimulation");
		Boolean isUpgradeSimulation = Boolean.valueOf(UpgradeSimulation);
		// DropIfFailed is added only when UpgradeSimulation is "true" in any letter case.
		if (isUpgradeSimulation) {
			params.put("DropIfFailed", "true");
		}
		executorTask.addExecutorTask(ExecutorTask.newInstance(RestoreDBProvider.class.getName(), params, userId));
		return executorTask;
	}
}
