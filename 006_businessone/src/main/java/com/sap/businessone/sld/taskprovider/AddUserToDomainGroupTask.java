/*
 * Provides the leaf task that adds one user to a domain group; create queues a request naming this
 * provider, and newExecutorTask turns its properties (UserName, DomainGroup, optional Domain and
 * credentials) into a persisted Task run by AddUserToDomainGroupOperation.
 */
package com.sap.businessone.sld.taskprovider;

import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.core.LeafExecutorTask;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;
import com.sap.businessone.sld.taskoperation.AddUserToDomainGroupOperation;

import java.util.Map;

import javax.persistence.EntityManager;

public class AddUserToDomainGroupTask extends ExecutorTaskProvider {

	public static ExecutorTask create(Map<String, String> parameters, Integer userId) {
		ExecutorTask executorTask = ExecutorTask.newInstance(AddUserToDomainGroupTask.class.getName(), parameters,
				userId);
		return executorTask;
	}

	@Override
	public ExecutorTask newExecutorTask(Map<String, String> taskProperties, Integer userId) {
		EntityManager em = getEntityManager();
		Task addUserToDomainGroup = new TaskEntityBuilder(em, "AddUserToDomainGroup", taskProperties, userId)
				.description("Add User To Domain Group").taskOperationName(AddUserToDomainGroupOperation.class.getName())
				.build();
		// Fail mode Continue, unlike the FailAll used by the other leaf providers here, and no
		// resource type or ID is set.
		addUserToDomainGroup.setFailMode("Continue");
		addUserToDomainGroup.setExecuteType("InternalOperationType");
		em.persist(addUserToDomainGroup);
		return new LeafExecutorTask(addUserToDomainGroup.getId());
	}

}
