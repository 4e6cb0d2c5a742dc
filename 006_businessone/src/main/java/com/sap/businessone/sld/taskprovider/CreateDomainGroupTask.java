/*
 * Schedules creation of a domain group. create only records the parameters against this provider's
 * class name. newExecutorTask then builds a Task running CreateDomainGroupOperation with those
 * properties, marks it internal with fail mode Continue, persists it, and returns its id as a
 * leaf.
 */
package com.sap.businessone.sld.taskprovider;

import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.core.LeafExecutorTask;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;
import com.sap.businessone.sld.taskoperation.CreateDomainGroupOperation;

import java.util.Map;

import javax.persistence.EntityManager;

public class CreateDomainGroupTask extends ExecutorTaskProvider {
	public static ExecutorTask create(Map<String, String> parameters, Integer userId) {
		return ExecutorTask.newInstance(CreateDomainGroupTask.class.getName(), parameters, userId);
	}

	@Override
	public ExecutorTask newExecutorTask(Map<String, String> taskProperties, Integer userId) {
		EntityManager em = getEntityManager();
		// create main task
		Task createDomainGroup = new TaskEntityBuilder(em, "CreateDomainGroup", taskProperties, userId)
				.description("Create Domain Group").taskOperationName(CreateDomainGroupOperation.class.getName())
				.build();
		createDomainGroup.setFailMode("Continue");
		createDomainGroup.setExecuteType("InternalOperationType");
		em.persist(createDomainGroup);
		return new LeafExecutorTask(createDomainGroup.getId());
	}
}
