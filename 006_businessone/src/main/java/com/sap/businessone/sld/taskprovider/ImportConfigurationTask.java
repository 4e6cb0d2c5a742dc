/*
 * Turns import-configuration parameters into one persisted Task entity for the
 * ImportConfigurations operation and wraps its id as a leaf executor task. create only forwards
 * the map and user to ExecutorTask.newInstance under this provider's class name.
 */
package com.sap.businessone.sld.taskprovider;

import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.core.LeafExecutorTask;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;
import com.sap.businessone.sld.taskoperation.ImportConfigurations;

import java.util.Map;

import javax.persistence.EntityManager;

public class ImportConfigurationTask extends ExecutorTaskProvider  {

	public static ExecutorTask create(Map<String, String> parameters, Integer userId) {
		return ExecutorTask.newInstance(ImportConfigurationTask.class.getName(), parameters, userId);
	}
	
	@Override
	public ExecutorTask newExecutorTask(final Map<String, String> taskProperties,
			Integer userId) {
		EntityManager em = getEntityManager();
		Task importConfig = new TaskEntityBuilder(em,
				"ImportConfigurations", taskProperties, userId)
				.description("Import Configurations")
				.taskOperationName(ImportConfigurations.class.getName()).build();
		importConfig.setResourceType("ServiceUnit");
		// ServiceUnitID is required and must be an integer. A missing or non-numeric value makes
		// parseInt throw before the entity is persisted.
		importConfig.setResourceID(Integer.parseInt(taskProperties.get("ServiceUnitID")));
		importConfig.setFailMode("Continue");
		importConfig.setExecuteType("InternalOperationType");
		em.persist(importConfig);
		return new LeafExecutorTask(importConfig.getId());
	}

}
