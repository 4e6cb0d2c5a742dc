/*
 * Provides the leaf task that adds a database login for a company database: create only queues a
 * request naming this provider, and newExecutorTask later builds, configures and persists the Task
 * run by AddDatabaseLogin.
 */
package com.sap.businessone.sld.taskprovider;

import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.core.LeafExecutorTask;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;
import com.sap.businessone.sld.taskoperation.AddDatabaseLogin;

import java.util.Map;

import javax.persistence.EntityManager;

public class AddDatabaseLoginTask extends ExecutorTaskProvider {

	/**
	 * Records just the provider class name, parameters and user; no entity exists until
	 * newExecutorTask runs.
	 */
	public static ExecutorTask create(Map<String, String> parameters, Integer userId) {
		return ExecutorTask.newInstance(AddDatabaseLoginTask.class.getName(), parameters, userId);
	}

	@Override
	public ExecutorTask newExecutorTask(Map<String, String> taskProperties, Integer userId) {
		EntityManager em = getEntityManager();
		Task addDatabaseLogin = new TaskEntityBuilder(em, "AddDatabaseLogin", taskProperties, userId)
				.description("Add Database Login").taskOperationName(AddDatabaseLogin.class.getName()).build();

		addDatabaseLogin.setResourceType("CompanyDB");
		// CompanyDBID is required and must be an integer, or Integer.parseInt throws
		// NumberFormatException.
		addDatabaseLogin.setResourceID(Integer.parseInt(taskProperties.get("CompanyDBID")));
		addDatabaseLogin.setFailMode("FailAll");
		addDatabaseLogin.setExecuteType("InternalOperationType");
		em.persist(addDatabaseLogin);
		// The entity is persisted before its ID is handed to the leaf.
		return new LeafExecutorTask(addDatabaseLogin.getId());
	}
}
