/*
 * Assembles a composite tenant upgrade: a parent task holding no properties, then child tasks that
 * refresh the company list, upgrade the company database and, on request, delete a database. It
 * first settles which database to upgrade, either from the DBID and DBName properties of a
 * duplicate or from the stored tenant, then picks the hosting service unit. That unit supplies the
 * repository, database server instance and optional affinity group ids shared by the child
 * parameter maps.
 */
package com.sap.businessone.sld.taskprovider;

import com.sap.businessone.sld.model.SUnit;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.Tenant;
import com.sap.businessone.sld.taskframework.core.CompositeExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;
import com.sap.businessone.sld.utils.BackupFileHelper;
import com.sap.businessone.sld.utils.PathUtil;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;

public class UpgradeTenantTask extends ExecutorTaskProvider {
	@Override
	public ExecutorTask newExecutorTask(Map<String, String> taskProperties,
			Integer userId) {
		EntityManager em = getEntityManager();

		int tenantID = Integer.parseInt(taskProperties.get("TenantID"));
		Boolean isDuplicate = Boolean.valueOf(taskProperties.get("IsDuplicate"));
		String upgradeSimulation = taskProperties.get("UpgradeSimulation");
		Boolean isUpgradeSimulation= Boolean.valueOf(upgradeSimulation);
		Tenant tenant=null;
		Integer companyDBID = null;
		String companyDBName = null;
		SUnit sourceSU = null;
		// For a duplicate the tenant is not loaded, so tenant and sourceSU stay null and the
		// database comes only from DBID and DBName.
		if(null != isDuplicate && isDuplicate) {
			companyDBID = Integer.parseInt(taskProperties.get("DBID"));
			companyDBName = taskProperties.get("DBName");
		} else {
			tenant = em.find(Tenant.class, tenantID);
			sourceSU = tenant.getHostingUnit();
			companyDBID = tenant.getCompanyDB().getId();
			
			String newCompanyDBName = taskProperties.get("NewCompanyDBName");
			
			// A non-empty NewCompanyDBName overrides the tenant's company database name; null or
			// "" falls back to the stored name.
			if(newCompanyDBName != null && !newCompanyDBName.isEmpty()) {
				companyDBName = newCompanyDBName;
			} else {
				companyDBName = tenant.getCompanyDB().getName();
			}
		}	
		
		// The parent task gets an empty property map; each child receives its own map.
		Task upgrade = new TaskEntityBuilder(em, "UpgradeTenant", new HashMap(), userId)
				.description("Upgrade Tenant").build();
		upgrade.setResourceType("Tenant");
		upgrade.setResourceID(tenantID);

		CompositeExecutorTask ptask = new CompositeExecutorTask(upgrade.getId());

		String serviceUnitIDstr = taskProperties.get("ServiceUnitID");
		SUnit hosting;
		// Without ServiceUnitID the tenant's own hosting unit is used; a given id is parsed and
		// looked up instead.
		if (serviceUnitIDstr == null) {
			hosting = tenant.getHostingUnit();
		} else {
			hosting = em.find(SUnit.class, Integer.parseInt(serviceUnitIDstr));
		}
		String ipr = hosting.getInstallationPackageRepository().getId().toString();
		String dbid = hosting.getCommonDB().getDbSvrInstance().getId().toString();
		String affinityGroupId = null;
		// AffinityGroupID is only set when the server instance has a logical machine and that
		// machine has an affinity group.
		if(hosting.getCommonDB().getDbSvrInstance().getLogicalMachine() != null && hosting.getCommonDB().getDbSvrInstance().getLogicalMachine().getAffinityGroup() != null) {
			affinityGroupId = hosting.getCommonDB().getDbSvrInstance().getLogicalMachine().getAffinityGroup().getId().toString();
		}
		
		Map<String, String> refreshParams = new HashMap<String, String>();

		refreshParams.put("DBServerInstanceID", dbid);
		
		if(affinityGroupId != null)
			refreshParams.put("AffinityGroupID", affinityGroupId);
		
		ptask.addExecutorTask(ExecutorTask.newInstance(
				RefreshCompanyListTask.class.getName(),
				refreshParams, userId));

		Map<String, String> params = new HashMap<String, String>();
		params.put("CompanyDBID", companyDBID.toString());
		params.put("CompanyDBName", companyDBName);
		params.put("B1InstallationPackageRepositoryID", ipr);
		params.put("DBServerInstanceID", dbid);
		if(affinityGroupId !=null)
			params.put("AffinityGroupID", affinityGroupId);
		// The raw simulation flag is passed on only when present, so UpgradeCompanyTask can decide
		// whether CompanyDBName stays a task property.
		if(upgradeSimulation != null)
			params.put("UpgradeSimulation", upgradeSimulation);

		ptask.addExecutorTask(ExecutorTask.newInstance(
				UpgradeCompanyTask.class.getName(), params, userId));
		
		// Deletion runs only when DeleteDatabase equals "true" ignoring case; any other value or
		// absence adds no third child.
		if("true".equalsIgnoreCase(taskProperties.get("DeleteDatabase"))) {
			Map<String, String> deleteDatabase = new HashMap<String, String>();
			// In simulation the database deleted is the one just upgraded on the hosting server,
			// plus the backup file under the source unit's tenant storage when a tenant was
			// loaded; otherwise the caller's DBServerInstanceID and DBName name the target.
			if(isUpgradeSimulation) {
				deleteDatabase.put("DBServerInstanceID", dbid);
				deleteDatabase.put("DBName", companyDBName);
				if(sourceSU != null) {
					deleteDatabase.put("BackupFileToDelete", PathUtil.join(sourceSU.getTenantsStorage().getUri(), BackupFileHelper.ComposeBackupRelativeFile(taskProperties.get("DBName"), taskProperties.get("DBNameSuffix"))));
				}
			} else {
				deleteDatabase.put("DBServerInstanceID", taskProperties.get("DBServerInstanceID"));
				deleteDatabase.put("DBName", taskProperties.get("DBName"));
			}
			ptask.addExecutorTask(ExecutorTask.newInstance(DeleteDatabaseTask.class.getName(), deleteDatabase, userId));
		}

		return ptask;
	}

}
