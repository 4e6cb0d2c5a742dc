/*
 * Creates one internal task that synchronizes extension files from the incoming folder into an
 * extension repository and returns it as a leaf. The repository id comes from the built task's own
 * properties rather than directly from the input map.
 */
package com.sap.businessone.sld.taskprovider;

import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.TaskProperty;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.core.LeafExecutorTask;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;
import com.sap.businessone.sld.taskframework.util.TaskUtil;
import com.sap.businessone.sld.taskoperation.SynchronizeExtensionRepository;

import java.util.Map;

import javax.persistence.EntityManager;

public class SynchronizeExtensionRepositoryTask extends ExecutorTaskProvider {

	@Override
	public ExecutorTask newExecutorTask(Map<String, String> taskProperties, Integer userId) {
		EntityManager em = getEntityManager();
		Task transferExtensionRepository = new TaskEntityBuilder(em, "SynchronizeExtensionRepository", taskProperties, userId)
				.description("Synchronize extension files from Incoming folder")
				.taskOperationName(SynchronizeExtensionRepository.class.getName()).build();
		transferExtensionRepository.setResourceType("ExtensionRepository");
		// The ExtensionRepositoryId property is looked up on the task after the build. Its value
		// must be numeric, because Integer.parseInt turns it into the resource id.
		TaskProperty repositoryIdProp = TaskUtil.findTaskProperty(transferExtensionRepository, "ExtensionRepositoryId");
        transferExtensionRepository.setResourceID(Integer.parseInt(repositoryIdProp.getValue()));
        // The fail mode FailAll and the internal execute type are set after the build, so the
        // entity is persisted afterwards to save them.
        transferExtensionRepository.setFailMode("FailAll");
        transferExtensionRepository.setExecuteType("InternalOperationType");
		em.persist(transferExtensionRepository);
		return new LeafExecutorTask(transferExtensionRepository.getId());
	}

}
