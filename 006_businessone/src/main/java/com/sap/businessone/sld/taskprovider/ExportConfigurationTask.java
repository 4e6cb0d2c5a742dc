/*
 * Builds one remote task that runs ExportConfigurations for a service unit and returns it as a
 * leaf. The static create only packages the class name, parameters and user, without touching the
 * EntityManager.
 */
package com.sap.businessone.sld.taskprovider;

import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.core.LeafExecutorTask;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;
import com.sap.businessone.sld.taskoperation.ExportConfigurations;

import java.util.Map;

import javax.persistence.EntityManager;

public class ExportConfigurationTask extends ExecutorTaskProvider {

	public static ExecutorTask create(Map<String, String> parameters,
			Integer userId) {
		ExecutorTask executorTask = ExecutorTask.newInstance(
				ExportConfigurationTask.class.getName(), parameters, userId);
		return executorTask;
	}

	@Override
	public ExecutorTask newExecutorTask(Map<String, String> taskProperties,
			Integer userId) {
		EntityManager em = getEntityManager();
		
		Task exportConfig = new TaskEntityBuilder(em,
				"ExportConfigurations", taskProperties, userId)
				.description("Export Configurations").taskOperationName(
						ExportConfigurations.class.getName()).build();
		exportConfig.setResourceType("ServiceUnit");
		// ServiceUnitID must parse as an integer, otherwise Integer.parseInt throws
		// NumberFormatException and nothing is persisted.
		exportConfig.setResourceID(Integer.parseInt(taskProperties
				.get("ServiceUnitID")));
		// The fail mode is Continue, and the execute type marks the task as a remote operation
		// alongside setRemote(true).
		exportConfig.setFailMode("Continue");
		exportConfig.setExecuteType("RemoteOperationType");
		exportConfig.setRemote(true);
		em.persist(exportConfig);
		return new LeafExecutorTask(exportConfig.getId());
	}
}
