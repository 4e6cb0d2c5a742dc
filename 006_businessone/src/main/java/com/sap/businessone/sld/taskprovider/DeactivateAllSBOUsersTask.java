/*
 * Builds the single database-operation task that runs the DeactivateAllSBOUsers operation against
 * one company database. The static create only packages the class name, parameters and user into
 * an ExecutorTask and does not touch the EntityManager. newExecutorTask later builds, configures
 * and persists the Task entity, then returns a leaf that wraps its id.
 */
package com.sap.businessone.sld.taskprovider;

import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.core.LeafExecutorTask;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;
import com.sap.businessone.sld.taskoperation.DeactivateAllSBOUsers;

import java.util.Map;

import javax.persistence.EntityManager;

public class DeactivateAllSBOUsersTask extends ExecutorTaskProvider {
	public static ExecutorTask create(Map<String, String> parameters,
			Integer userId) {
		ExecutorTask executorTask = ExecutorTask.newInstance(DeactivateAllSBOUsersTask.class.getName(),
				parameters, userId);
		return executorTask;
	}

	@Override
	public ExecutorTask newExecutorTask(Map<String, String> taskProperties,
			Integer userId) {
		EntityManager em = getEntityManager();
		
		Task deactivateAllSBOUsers = new TaskEntityBuilder(em,
				"DeactivateAllSBOUsers", taskProperties, userId)
				.description("Deactivate All SBO Users")
				.taskOperationName(DeactivateAllSBOUsers.class.getName()).build();
		deactivateAllSBOUsers.setResourceType("CompanyDB");
		// CompanyDBID must hold a decimal integer. A missing key passes null to Integer.parseInt,
		// which throws NumberFormatException before anything is persisted.
		deactivateAllSBOUsers.setResourceID(Integer.parseInt(taskProperties.get("CompanyDBID")));
		deactivateAllSBOUsers.setFailMode("FailAll");
		deactivateAllSBOUsers.setExecuteType("DBOperationType");
		em.persist(deactivateAllSBOUsers);
		
		return new LeafExecutorTask(deactivateAllSBOUsers.getId());	

	}

}
