/*
 * Schedules deletion of a domain group relationship. create wraps the caller's parameters in a
 * task that names this provider. newExecutorTask later builds a Task that carries those same
 * properties and CreateDomainGroupDeleteRelationshipOperation. It marks the Task internal with
 * fail mode Continue, persists it, and returns its id as a leaf task.
 */
package com.sap.businessone.sld.taskprovider;

import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.core.LeafExecutorTask;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;
import com.sap.businessone.sld.taskoperation.CreateDomainGroupDeleteRelationshipOperation;

import java.util.Map;

import javax.persistence.EntityManager;

public class CreateDomainGroupDeleteRelationshipTask extends ExecutorTaskProvider {
	public static ExecutorTask create(Map<String, String> parameters, Integer userId) {
		ExecutorTask executorTask = ExecutorTask.newInstance(CreateDomainGroupDeleteRelationshipTask.class.getName(), parameters,
				userId);
		return executorTask;
	}

	@Override
	public ExecutorTask newExecutorTask(Map<String, String> taskProperties, Integer userId) {
		EntityManager em = getEntityManager();
		// create main task
		Task createDomainGroupDeleteRelationship = new TaskEntityBuilder(em, "CreateDomainGroupDeleteRelationshipTask",
				taskProperties, userId).description("Delete Domain Group Relationship")
						.taskOperationName(CreateDomainGroupDeleteRelationshipOperation.class.getName()).build();
		// No resource type or resource ID is set on this task, unlike the company and cache-folder
		// steps.
		createDomainGroupDeleteRelationship.setFailMode("Continue");
		createDomainGroupDeleteRelationship.setExecuteType("InternalOperationType");
		em.persist(createDomainGroupDeleteRelationship);
		return new LeafExecutorTask(createDomainGroupDeleteRelationship.getId());
	}
}
