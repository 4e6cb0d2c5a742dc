/*
 * Expands a tenant move into a persisted root Task and a composite whose children are added in a
 * fixed order: take the tenant offline, back it up from the source unit, restore it to the target
 * unit, attach it to the target, and optionally delete a database. The source unit comes from
 * FromServiceUnitID or else from the tenant's hosting unit. Backup and restore share that unit's
 * tenants storage and one database name suffix, so both steps address the same backup. An upgrade
 * simulation skips the offline and attach steps.
 */
package com.sap.businessone.sld.taskprovider;

import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.model.SUnit;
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

public class MoveTenantTask extends ExecutorTaskProvider {

	public MoveTenantTask() {
	}

	@Override
	public ExecutorTask newExecutorTask(Map<String, String> taskProperties,
			Integer userId) {
		EntityManager em = getEntityManager();

		String newCompanyDBName = taskProperties.get("NewCompanyDBName");
		String originalCompanyDBName = taskProperties.get("OriginalCompanyDBName");
		int targetSUID = Integer.parseInt(taskProperties
				.get("TargetServiceUnitID"));
		// TargetServiceUnitID is required. The target unit's name goes into the root description,
		// and its database server instance goes into the restore step.
		SUnit targetSU = em.find(SUnit.class, targetSUID);

		Task tenantUpgrade = new TaskEntityBuilder(em, "MigrateTenant",
				new HashMap<String, String>(), userId).description(
				"Migrate tenant to Service Unit: " + targetSU.getName()).unmanagedTransaction().build();
		tenantUpgrade.setResourceType("Tenant");
		int tenantID = Integer.parseInt(taskProperties.get("TenantID"));
		tenantUpgrade.setResourceID(tenantID);
		em.persist(tenantUpgrade);
		em.flush();
		CompositeExecutorTask ptask = new CompositeExecutorTask(
				tenantUpgrade.getId());
		
		// Boolean.valueOf never returns null, so isDuplicate is true only for "true" in any case
		// and false otherwise, including when the key is absent. The null checks below therefore
		// always pass, and IsDuplicate is always forwarded.
		Boolean isDuplicate = Boolean.valueOf(taskProperties.get("IsDuplicate"));
		
		
		String upgradeSimulation = taskProperties.get("UpgradeSimulation");
		// With the same parsing, a missing UpgradeSimulation counts as false, so the offline and
		// attach steps are added.
		Boolean isUpgradeSimulation = Boolean.valueOf(upgradeSimulation);
		String fromSUID = taskProperties.get("FromServiceUnitID");
		SUnit fromSU = null;
		if (fromSUID == null) {
			// No source given: use the unit currently hosting the tenant
			Tenant tenant = em.find(Tenant.class, tenantID);
			fromSU = tenant.getHostingUnit();
		} else {
			fromSU = em.find(SUnit.class, Integer.parseInt(fromSUID));
		}
		if (!isUpgradeSimulation) {
			Map<String, String> setTenantOffline = new HashMap<String, String>();
			setTenantOffline.put("TenantID", "" + tenantID);
			ptask.addExecutorTask(ExecutorTask.newInstance(
					SetTenantOfflineTask.class.getName(), setTenantOffline,
					userId));
		}

		// The backup reads from the source unit's common database server instance, while the
		// restore below writes to the target unit's.
		String dbInstanceIDTenant = fromSU.getCommonDB().getDbSvrInstance()
				.getId().toString();
		String dbNameSuffix = taskProperties.get("DBNameSuffix");
		// Without a given suffix, one is derived from the source instance and then reused for both
		// backup and restore.
		if (dbNameSuffix == null) {
			dbNameSuffix = BackupFileHelper.CreateDBNameSuffix(fromSU
					.getCommonDB().getDbSvrInstance());
		}
		TenantsStorage storage = fromSU.getTenantsStorage();
		// A source unit with no tenants storage has nowhere to hold the backup, so the method
		// stops with error 3316 after the root is persisted.
		if (storage == null) {
			throw new ODataServiceException(3316);
		}

		String backupRepositoryID = storage.getId().toString();
		Map<String, String> backupTenant = new HashMap<String, String>();
		backupTenant.put("TenantID", String.valueOf(tenantID));
		backupTenant.put("TenantsStorageID", backupRepositoryID);
		backupTenant.put("DBServerInstanceID", dbInstanceIDTenant);
		backupTenant.put("DBNameSuffix", dbNameSuffix);
		if(originalCompanyDBName!=null){
			backupTenant.put("OriginalCompanyDBName", originalCompanyDBName);
		}
		if(null != isDuplicate){
			backupTenant.put("IsDuplicate", isDuplicate.toString());
		}
		ptask.addExecutorTask(ExecutorTask.newInstance(
				BackupTenantProvider.class.getName(), backupTenant, userId));

		Map<String, String> restoreToTarget = new HashMap<String, String>();
		restoreToTarget.put("TenantID", String.valueOf(tenantID));
		restoreToTarget.put("TenantsStorageID", backupRepositoryID);
		restoreToTarget.put("DBServerInstanceID", targetSU.getCommonDB()
				.getDbSvrInstance().getId().toString());
		restoreToTarget.put("DBNameSuffix", dbNameSuffix);
		if(originalCompanyDBName!=null){
			restoreToTarget.put("OriginalCompanyDBName", originalCompanyDBName);
		}
		if(newCompanyDBName!=null){
			restoreToTarget.put("NewCompanyDBName", newCompanyDBName);
		}
		if(null != isDuplicate){
			restoreToTarget.put("IsDuplicate", isDuplicate.toString());
		}
		// The raw string is forwarded rather than the parsed flag, and only when the key was
		// given.
		if (upgradeSimulation != null) {
			restoreToTarget.put("UpgradeSimulation", upgradeSimulation);
		}
		if(storage.getMountPoint()!=null){
			restoreToTarget.put("StorageMountPoint", storage.getMountPoint());
		}
		restoreToTarget.put("StorageURI", storage.getUri());
		ptask.addExecutorTask(ExecutorTask.newInstance(
				RestoreTenantTask.class.getName(), restoreToTarget, userId));

		// For example, with UpgradeSimulation "true" and no DeleteDatabase, the composite ends
		// with exactly two children: backup, then restore.
		if (!isUpgradeSimulation) {
			Map<String, String> attachToTarget = new HashMap<String, String>();
			attachToTarget.put("TenantID", String.valueOf(tenantID));
			attachToTarget.put("TargetServiceUnitID", String.valueOf(targetSUID));
			if(newCompanyDBName!=null){
				attachToTarget.put("NewCompanyDBName", newCompanyDBName);
			}
			ptask.addExecutorTask(ExecutorTask.newInstance(
					AttachTenantToTargetTask.class.getName(), attachToTarget,
					userId));
		}

		// Deletion is requested only by DeleteDatabase equal to "true" in any case. The instance
		// and name are taken as given from the incoming properties, not from either service unit.
		if ("true".equalsIgnoreCase(taskProperties.get("DeleteDatabase"))) {
			Map<String, String> deleteDatabase = new HashMap<String, String>();
			deleteDatabase.put("DBServerInstanceID",
					taskProperties.get("DBServerInstanceID"));
			deleteDatabase.put("DBName", taskProperties.get("DBName"));
			ptask.addExecutorTask(ExecutorTask.newInstance(
					DeleteDatabaseTask.class.getName(), deleteDatabase, userId));
		}

		return ptask;
	}
}
