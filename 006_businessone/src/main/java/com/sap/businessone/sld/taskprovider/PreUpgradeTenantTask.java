/*
 * Builds the task tree for a tenant's pre-upgrade. The static create only wraps the parameters in
 * an executor task that names this provider, and newExecutorTask expands it later. The expansion
 * persists a parent task on the tenant and attaches two children to a composite, in this order: a
 * company-list refresh on the database instance, then the company pre-upgrade. The instance,
 * company database and affinity group are read from the properties in the duplicate case, or else
 * from the tenant's stored company database.
 */
package com.sap.businessone.sld.taskprovider;

import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.Tenant;
import com.sap.businessone.sld.taskframework.core.CompositeExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;

public class PreUpgradeTenantTask extends ExecutorTaskProvider {

	public static ExecutorTask create(Map<String, String> parameters,
			Integer userId) {
		ExecutorTask executorTask = ExecutorTask.newInstance(
				PreUpgradeTenantTask.class.getName(), parameters, userId);
		return executorTask;
	}

	@Override
	public ExecutorTask newExecutorTask(Map<String, String> taskProperties,
			Integer userId) {
		EntityManager em = getEntityManager();
		Task preUpgradeTenant = new TaskEntityBuilder(em, "PreUpgradeTenant",
				new HashMap<String, String>(), userId).description(
				"Pre-Upgrade Tenant").unmanagedTransaction().build();
		preUpgradeTenant.setResourceType("Tenant");
		// TenantID must parse as a decimal integer, or NumberFormatException is thrown before the
		// parent is persisted.
		int tenantID = Integer.parseInt(taskProperties.get("TenantID"));
		preUpgradeTenant.setResourceID(tenantID);
		preUpgradeTenant.setFailMode("FailAll");

		em.persist(preUpgradeTenant);

		CompositeExecutorTask ptask = new CompositeExecutorTask(
				preUpgradeTenant.getId());

		Integer dbInstanceId = null;
		Integer companyDBId = null;
		String affinityGroupId = null;

		// Boolean.valueOf(String) never returns null and yields true only for "true" in any case,
		// so a missing flag means false and takes the tenant lookup branch.
		Boolean isDuplicate = Boolean.valueOf(taskProperties.get("IsDuplicate"));
		if (null != isDuplicate && isDuplicate) {
			dbInstanceId = Integer.valueOf(taskProperties
					.get("DBServerInstanceID"));
			companyDBId = Integer.valueOf(taskProperties.get("CompanyDBID"));
			affinityGroupId = taskProperties.get("AffinityGroupID");
		} else {
			// Here the affinity group ID is set only when the instance has a logical machine with
			// an affinity group; otherwise it stays null and is left out of both child parameter
			// maps.
			Tenant tenant = em.find(Tenant.class, tenantID);
			CompanyDB company = tenant.getCompanyDB();
			dbInstanceId = company.getDbSvrInstance().getId();
			companyDBId = company.getId();
			if (null != company.getDbSvrInstance().getLogicalMachine() &&
					null != company.getDbSvrInstance().getLogicalMachine().getAffinityGroup()){
				affinityGroupId = company.getDbSvrInstance()
						.getLogicalMachine().getAffinityGroup().getId().toString();
			}
		}

		// add refresh common db task group
		Map<String, String> params5 = new HashMap<>();
		// In the duplicate branch, a missing DBServerInstanceID or CompanyDBID has already thrown
		// NumberFormatException, so both IDs are non-null here.
		params5.put("DBServerInstanceID", dbInstanceId.toString());
		if (affinityGroupId != null) {
			params5.put("AffinityGroupID", affinityGroupId);
		}
		ptask.addExecutorTask(ExecutorTask.newInstance(
				RefreshCompanyListTask.class.getName(), params5, userId));

		// add upgrade company task group
		Map<String, String> params = new HashMap<>();
		params.put("B1InstallationPackageRepositoryID",
			taskProperties.get("B1InstallationPackageRepositoryID"));
		params.put("CompanyDBID", companyDBId.toString());
		
		// Because isDuplicate is never null, this block always runs, so the company task always
		// receives DBServerInstanceID and IsDuplicate ("true" or "false").
		if (null != isDuplicate) {
			params.put("DBServerInstanceID", dbInstanceId.toString());
			if (affinityGroupId != null) {
				params.put("AffinityGroupID", affinityGroupId);
			}
			params.put("IsDuplicate", String.valueOf(isDuplicate));
		}

		String upgradeSimulation = taskProperties.get("UpgradeSimulation");
		// An empty UpgradeSimulation is treated the same as an absent one and is not passed on.
		if (upgradeSimulation != null && !upgradeSimulation.isEmpty()) {
			params.put("UpgradeSimulation",  upgradeSimulation);
		}
		
		ExecutorTask subtask = ExecutorTask.newInstance(
				PreUpgradeCompanyTask.class.getName(), params, userId);
		ptask.addExecutorTask(subtask);

		return ptask;
	}

}
