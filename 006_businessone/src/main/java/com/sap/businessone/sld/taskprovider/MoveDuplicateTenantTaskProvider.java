/*
 * Creates one persisted Task entity that moves a duplicated tenant's data into a target tenant,
 * run by MoveDuplicateTenantToTargetOperation, and wraps its id as a leaf executor task. create
 * only passes the parameters to ExecutorTask.newInstance under this provider's class name.
 */
package com.sap.businessone.sld.taskprovider;

import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.core.LeafExecutorTask;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;
import com.sap.businessone.sld.taskoperation.MoveDuplicateTenantToTargetOperation;

import java.util.Map;

import javax.persistence.EntityManager;

public class MoveDuplicateTenantTaskProvider extends ExecutorTaskProvider {

	public static ExecutorTask create(Map<String, String> parameters,Integer userId) {
		return ExecutorTask.newInstance(MoveDuplicateTenantTaskProvider.class.getName(), parameters, userId);
	}
	
	@Override
	public ExecutorTask newExecutorTask(final Map<String, String> taskProperties,
			Integer userId) {
		EntityManager em = getEntityManager();
		Task moveDuplicateTenantToTarget = new TaskEntityBuilder(em,
				"MoveDuplicateTenantToTarget", taskProperties, userId)
				.description("Move Tenant Data To Target Tenant")
				.taskOperationName(MoveDuplicateTenantToTargetOperation.class.getName()).build();
		moveDuplicateTenantToTarget.setResourceType("Tenant");
		// The resource is the source tenant, so SourceTenantID must be present and numeric, or
		// parseInt throws before anything is persisted.
		moveDuplicateTenantToTarget.setResourceID(Integer.parseInt(taskProperties.get("SourceTenantID")));
		moveDuplicateTenantToTarget.setFailMode("FailAll");
		moveDuplicateTenantToTarget.setExecuteType("InternalOperationType");
		em.persist(moveDuplicateTenantToTarget);
		return new LeafExecutorTask(moveDuplicateTenantToTarget.getId());
	}

}
