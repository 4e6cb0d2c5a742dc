/*
 * Creates and stores one task that moves extension files between repositories, then wraps its id
 * in a leaf executor task. The builder turns the given properties into a task that runs
 * UpdateExtensionRepository; the code then marks the task as an internal, fail-all operation on
 * the repository named by its ExtensionRepositoryId property.
 */
package com.sap.businessone.sld.taskprovider;

import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.TaskProperty;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.core.LeafExecutorTask;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;
import com.sap.businessone.sld.taskframework.util.TaskUtil;
import com.sap.businessone.sld.taskoperation.UpdateExtensionRepository;

import java.util.Map;

import javax.persistence.EntityManager;

public class UpdateExtensionRepositoryTask extends ExecutorTaskProvider {
	@Override
	public ExecutorTask newExecutorTask(Map<String, String> taskProperties,
			Integer userId) {
		EntityManager em = getEntityManager();
		Task transferExtensionRepository = new TaskEntityBuilder(em, "UpdateExtensionRepository",
				taskProperties, userId).description(
				"Transfer extension files from one repository to another").taskOperationName(
				UpdateExtensionRepository.class.getName()).build();
		transferExtensionRepository.setResourceType("ExtensionRepository");
		TaskProperty repositoryIdProp = TaskUtil.findTaskProperty(transferExtensionRepository, "ExtensionRepositoryId");
		// The repository id comes from the built task's ExtensionRepositoryId property, so the
		// value must parse as an int or Integer.parseInt throws NumberFormatException and nothing
		// is persisted.
		transferExtensionRepository.setResourceID(Integer.parseInt(repositoryIdProp.getValue()));
		transferExtensionRepository.setFailMode("FailAll");
		transferExtensionRepository.setExecuteType("InternalOperationType");
		// The task is persisted before its id is read for the leaf task.
		em.persist(transferExtensionRepository);
		return new LeafExecutorTask(transferExtensionRepository.getId());
	}

}
