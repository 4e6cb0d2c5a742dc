/*
 * Builds and stores one remote, fail-all task that upgrades the company database given by
 * CompanyDBID, and returns it as a leaf executor task. The UpgradeSimulation property decides
 * whether CompanyDBName stays in the map given to the builder; the name only feeds the description
 * otherwise.
 */
package com.sap.businessone.sld.taskprovider;

import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.core.LeafExecutorTask;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;
import com.sap.businessone.sld.taskoperation.UpgradeCompanyDB;

import java.util.Map;

import javax.persistence.EntityManager;

public class UpgradeCompanyTask extends ExecutorTaskProvider {
	@Override
	public ExecutorTask newExecutorTask(Map<String, String> taskProperties,
			Integer userId) {
		EntityManager em = getEntityManager();

		// CompanyDBID is required: a missing or non-numeric value makes Integer.parseInt throw
		// NumberFormatException before any task is built.
		int companyDBID = Integer.parseInt(taskProperties.get("CompanyDBID"));
		String companyName;
		
		String upgradeSimulation = taskProperties.get("UpgradeSimulation");
		// Boolean.valueOf ignores case, so "TRUE" also counts; in simulation the name is read but
		// kept in the map, otherwise remove takes it out before the builder sees the properties.
		if(upgradeSimulation != null && Boolean.valueOf(upgradeSimulation)) {
			companyName = taskProperties.get("CompanyDBName");
		} else {
			companyName = taskProperties.remove("CompanyDBName");			
		}
		// With a null name the description is just "Upgrade company"; with "ACME" it is "Upgrade
		// company ACME".
		Task upgreadeCompany = new TaskEntityBuilder(em,
				"UpgradeCompany", taskProperties, userId).description(
						"Upgrade company" + (companyName == null ? "" : " " + companyName)).
				taskOperationName(UpgradeCompanyDB.class.getName()).build();

		upgreadeCompany.setResourceType("CompanyDB");
		upgreadeCompany.setResourceID(companyDBID);
		upgreadeCompany.setFailMode("FailAll");
		upgreadeCompany.setExecuteType("RemoteOperationType");
		upgreadeCompany.setRemote(true);

		em.persist(upgreadeCompany);

		return new LeafExecutorTask(upgreadeCompany.getId());
	}

}
