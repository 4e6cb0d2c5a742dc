/*
 * Builds a composite tenant backup: a parent Task recorded against the tenant and one child
 * request for BackupDBProvider, which creates the actual database backup leaf. The tenant is
 * checked first unless the request is a duplicate. The child's parameters are assembled from the
 * tenant or the original database name, the storage and the server instance.
 */
package com.sap.businessone.sld.taskprovider;

import com.sap.businessone.odata4j.enhance.ODataServiceException;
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

public class BackupTenantProvider extends ExecutorTaskProvider {

	public static ExecutorTask create(Map<String, String> parameters, Integer userId) {
		ExecutorTask executorTask = ExecutorTask
				.newInstance(BackupTenantProvider.class.getName(), parameters, userId);
		return executorTask;
	}

	@Override
	public ExecutorTask newExecutorTask(Map<String, String> taskProperties, Integer userId) {
		EntityManager em = getEntityManager();
		int tenantID = Integer.parseInt(taskProperties.get("TenantID"));

		// Boolean.valueOf never returns null here and is true only for "true" in any case; for
		// duplicates the tenant is not loaded, so OriginalCompanyDBName must then be supplied or
		// the name lookup below dereferences null.
		Boolean isDuplicate = Boolean.valueOf(taskProperties.get("IsDuplicate"));
		Tenant tenant = null;
		if (null == isDuplicate || !isDuplicate) {
			tenant = em.find(Tenant.class, tenantID);
			if (tenant == null) {
				throw new ODataServiceException(3009,
						tenantID);
			}

			if (tenant.getCompanyDB() == null) {
				throw new ODataServiceException(3010);
			}
		}

		// TenantsStorageID must name an existing storage, since its URI is read unconditionally.
		String backupRepositoryID = taskProperties.get("TenantsStorageID");
		String dbServerInstanceID = taskProperties.get("DBServerInstanceID");
		Task task1 = new TaskEntityBuilder(em, "BackupTenant", new HashMap<String, String>(), userId)
				.description("Backup Tenant").resourceType("Tenant").resourceID(tenantID).build();
		CompositeExecutorTask executorTask = new CompositeExecutorTask(task1.getId());

		String originalCompanyDBName = taskProperties.get("OriginalCompanyDBName");
		String backupFile;
		Map<String, String> params = new HashMap<String, String>();
		TenantsStorage tenantStorage = em.find(TenantsStorage.class, Integer.parseInt(backupRepositoryID));
		// The backup name prefers OriginalCompanyDBName over the tenant's current company DB name;
		// either one is combined with DBNameSuffix by BackupFileHelper.
		if (originalCompanyDBName != null) {
			backupFile = BackupFileHelper.ComposeBackupRelativeFile(originalCompanyDBName,
					taskProperties.get("DBNameSuffix"));
			params.put("DBName", originalCompanyDBName);
		} else {
			String companyDBName = tenant.getCompanyDB().getName();
			backupFile = BackupFileHelper.ComposeBackupRelativeFile(companyDBName, taskProperties.get("DBNameSuffix"));
			params.put("DBName", companyDBName);
		}

		params.put("BackupFile", backupFile);
		params.put("DBServerInstanceID", dbServerInstanceID);
		params.put("StorageURI", tenantStorage.getUri());
		// The mount point is optional and passed on only when set.
		if (tenantStorage.getMountPoint() != null) {
			params.put("StorageMountPoint", tenantStorage.getMountPoint());
		}
		params.put("IsTenantDB", "true");
		// The child receives DBServerInstanceID and DBName, which BackupDBProvider uses to choose
		// the operation class and word the description.
		executorTask.addExecutorTask(ExecutorTask.newInstance(BackupDBProvider.class.getName(), params, userId));
		return executorTask;
	}

}
