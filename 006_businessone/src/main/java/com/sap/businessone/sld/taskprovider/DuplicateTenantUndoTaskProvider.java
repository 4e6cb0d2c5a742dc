/*
 * Builds a single internal-operation task that runs DuplicateTenantUndoOperation for one tenant.
 * The static create only wraps the provider class name, parameters and user for later expansion.
 * newExecutorTask builds and persists the UndoTenant entity and returns it as a leaf.
 */
package com.sap.businessone.sld.taskprovider;

import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.core.LeafExecutorTask;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;
import com.sap.businessone.sld.taskoperation.DuplicateTenantUndoOperation;

import java.util.Map;

import javax.persistence.EntityManager;

public class DuplicateTenantUndoTaskProvider extends ExecutorTaskProvider {
	public static ExecutorTask create(Map<String, String> parameters,
			Integer userId) {
		ExecutorTask executorTask = ExecutorTask.newInstance(
				DuplicateTenantUndoTaskProvider.class.getName(),
				parameters, userId);
		return executorTask;
	}

	@Override
	public ExecutorTask newExecutorTask(Map<String, String> taskProperties,
			Integer userId) {
		EntityManager em = getEntityManager();
		Task undoTenant = new TaskEntityBuilder(em,
				"UndoTenant", taskProperties, userId)
				.description("Undo Duplicate Tenant")
				.taskOperationName(DuplicateTenantUndoOperation.class.getName())
				.build();
		undoTenant.setResourceType("TenantID");
		// TenantID must parse as an integer. For example "15" sets resource id 15, while a missing
		// key throws NumberFormatException.
		undoTenant.setResourceID(Integer.parseInt(taskProperties
				.get("TenantID")));
		// The fail mode is Continue, the same value DeleteDatabaseTask uses.
		undoTenant.setFailMode("Continue");
		undoTenant.setExecuteType("InternalOperationType");
		em.persist(undoTenant);

		return new LeafExecutorTask(undoTenant.getId());
	}
}
