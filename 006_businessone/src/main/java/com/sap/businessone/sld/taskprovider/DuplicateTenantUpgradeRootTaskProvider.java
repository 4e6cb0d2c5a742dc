/*
 * Expands a tenant upgrade into a parent task with up to three ordered children. Without a
 * StagingServiceUnitID, only an UpgradeTenantTask runs, directly in the target service unit. With
 * a staging unit, the tenant is first moved from the target to the staging unit under a
 * time-stamped database name, then upgraded there, then moved back to the target under its
 * original name. In that case the target unit's database server instance is also passed to the
 * upgrade step for a database delete.
 */
package com.sap.businessone.sld.taskprovider;

import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.businessone.sld.model.SUnit;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.core.CompositeExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;

public class DuplicateTenantUpgradeRootTaskProvider extends
		ExecutorTaskProvider {

	public static ExecutorTask create(Map<String, String> parameters,
			Integer userId) {
		ExecutorTask executorTask = ExecutorTask.newInstance(
				DuplicateTenantUpgradeRootTaskProvider.class.getName(),
				parameters, userId);
		return executorTask;
	}

	@Override
	public ExecutorTask newExecutorTask(Map<String, String> taskProperties,
			Integer userId) {
		EntityManager em = getEntityManager();

		Task tenantUpgrade = new TaskEntityBuilder(em,
				"DuplicateTenantUpgrade", new HashMap<String, String>(), userId)
				.description("Upgrade Tenant")
				.unmanagedTransaction().build();
		tenantUpgrade.setResourceType("Tenant");
		// TenantID is parsed once and reused as a string in every child map. A missing key throws
		// NumberFormatException before the parent is persisted.
		int tenantID = Integer.parseInt(taskProperties.get("TenantID"));
		tenantUpgrade.setResourceID(tenantID);
		em.persist(tenantUpgrade);

		// Flushes the parent insert before its id is given to the composite task.
		em.flush();
		CompositeExecutorTask ptask = new CompositeExecutorTask(
				tenantUpgrade.getId());

		String targetSUID = taskProperties.get("TargetServiceUnitID");
		String stagingSUID = taskProperties.get("StagingServiceUnitID");
		String companyDBID = taskProperties.get("DBID");
		String companyDBName = taskProperties.get("DBName");
		// The staging name is DBName plus the current millisecond count. For example "Sales" with
		// 1234 gives "Sales1234", so repeated runs get different names. A missing DBName yields
		// "null1234".
		String stagingDBName = companyDBName + System.currentTimeMillis();
		// Boolean.valueOf gives false for a missing key or for any text other than "true",
		// ignoring case.
		Boolean isDuplicate = Boolean.valueOf(taskProperties.get("IsDuplicate"));
		
		Map<String, String> moveTenantToStaging = new HashMap<String, String>();
		moveTenantToStaging.put("TenantID", String.valueOf(tenantID));
			
		if (stagingSUID != null) {
			// first move the duplicated tenant to staging service unit
			moveTenantToStaging.put("TargetServiceUnitID", stagingSUID);
			// rename new company db
			moveTenantToStaging.put("NewCompanyDBName", stagingDBName);
			// rename original company db
			moveTenantToStaging.put("OriginalCompanyDBName", companyDBName);
			// from target service unit
			moveTenantToStaging.put("FromServiceUnitID", targetSUID);
			if (null != isDuplicate) {
				moveTenantToStaging.put("IsDuplicate", isDuplicate.toString());
			}
			ptask.addExecutorTask(ExecutorTask.newInstance(
					MoveTenantTask.class.getName(), moveTenantToStaging, userId));
		}
		
		// then upgrade the duplicated tenant in staging service unit
		Map<String, String> upgradeTeanant = new HashMap<String, String>();
		upgradeTeanant.put("TenantID", String.valueOf(tenantID));
		// String.valueOf on a missing DBID yields the text "null" rather than null.
		upgradeTeanant.put("DBID", String.valueOf(companyDBID));
		upgradeTeanant.put("DBName", companyDBName);
		// The upgrade runs in the staging unit when one is given, otherwise directly in the target
		// unit.
		upgradeTeanant.put("ServiceUnitID", stagingSUID == null ? targetSUID : stagingSUID);
		if (null != isDuplicate) {
			upgradeTeanant.put("IsDuplicate", isDuplicate.toString());
			if (null != stagingSUID) {
				//need delete target SU tenant db
				SUnit targetSU = em.find(SUnit.class, Integer.valueOf(Integer.parseInt(targetSUID)));
				upgradeTeanant.put("DeleteDatabase", String.valueOf(true));
				
				DBServerInstance dbInstance = targetSU.getCommonDB().getDbSvrInstance();
				upgradeTeanant.put("DBServerInstanceID",String.valueOf(dbInstance.getId()));
				if (dbInstance.getLogicalMachine() != null
						&& dbInstance.getLogicalMachine().getAffinityGroup() != null) {
					// AffinityGroupID is written into the caller's taskProperties, not into the
					// upgrade map. It is written only when the instance has both a logical machine
					// and an affinity group.
					taskProperties
							.put(
									"AffinityGroupID",
									dbInstance.getLogicalMachine()
											.getAffinityGroup().getId()
											.toString());
				}
			}
		}
		ptask.addExecutorTask(ExecutorTask.newInstance(
				UpgradeTenantTask.class.getName(), upgradeTeanant, userId));

		// if staging is not empty, move the upgraded from staging to
		// target service sunit
		if (stagingSUID != null) {
			// The return move swaps the names used on the way out. The staging copy's name becomes
			// OriginalCompanyDBName and the original DBName becomes NewCompanyDBName, and the From
			// and Target units are reversed.
			Map<String, String> moveTenantToTarget = new HashMap<String, String>();
			moveTenantToTarget.put("TenantID", String.valueOf(tenantID));
			// staging service unit
			moveTenantToTarget.put("FromServiceUnitID", stagingSUID);
			// target service unit
			moveTenantToTarget.put("TargetServiceUnitID", targetSUID);

			// rename original company db to staging db name
			moveTenantToTarget.put("OriginalCompanyDBName", stagingDBName);
			// rename new company db to old name
			moveTenantToTarget.put("NewCompanyDBName", companyDBName);
			if (null != isDuplicate) {
				moveTenantToTarget.put("IsDuplicate", isDuplicate.toString());
			}
			ptask.addExecutorTask(ExecutorTask.newInstance(
					MoveTenantTask.class.getName(), moveTenantToTarget,
					userId));
		}

		return ptask;
	}

}
