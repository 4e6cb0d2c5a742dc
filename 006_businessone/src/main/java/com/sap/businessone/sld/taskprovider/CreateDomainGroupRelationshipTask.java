/*
 * Schedules creation of a domain group relationship. create wraps the parameters in a task that
 * names this provider. newExecutorTask later builds a Task with the same properties and
 * CreateDomainGroupRelationshipOperation, sets it to internal with fail mode Continue, persists
 * it, and returns its id as a leaf.
 */
package com.sap.businessone.sld.taskprovider;

import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.core.LeafExecutorTask;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;
import com.sap.businessone.sld.taskoperation.CreateDomainGroupRelationshipOperation;

import java.util.Map;

import javax.persistence.EntityManager;

public class CreateDomainGroupRelationshipTask extends ExecutorTaskProvider {
	public static ExecutorTask create(Map<String, String> parameters, Integer userId) {
		return ExecutorTask.newInstance(CreateDomainGroupRelationshipTask.class.getName(), parameters, userId);
	}

	@Override
	public ExecutorTask newExecutorTask(Map<String, String> taskProperties, Integer userId) {
		EntityManager em = getEntityManager();
		// create main task
		Task createDomainGroupRelationship = new TaskEntityBuilder(em, "CreateDomainGroupRelationshipTask",
				taskProperties, userId).description("Create Domain Group Relationship")
						.taskOperationName(CreateDomainGroupRelationshipOperation.class.getName()).build();
		// Continue is used here as in the other domain group steps, while company creation uses
		// FailAll.
		createDomainGroupRelationship.setFailMode("Continue");
		createDomainGroupRelationship.setExecuteType("InternalOperationType");
		em.persist(createDomainGroupRelationship);
		return new LeafExecutorTask(createDomainGroupRelationship.getId());
	}
}
