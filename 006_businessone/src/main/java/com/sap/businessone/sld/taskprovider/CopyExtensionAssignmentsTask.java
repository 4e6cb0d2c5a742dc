/*
 * Creates and persists one leaf task on a tenant running CopyExtensionAssignmentOperation with
 * internal execution type; CopyExtensionAssignmentsRootTask adds it as its last child. TenantID
 * must be numeric, or Integer.parseInt throws before anything is persisted.
 */
package com.sap.businessone.sld.taskprovider;

import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.core.LeafExecutorTask;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;
import com.sap.businessone.sld.taskoperation.CopyExtensionAssignmentOperation;

import java.util.Map;

import javax.persistence.EntityManager;

public class CopyExtensionAssignmentsTask extends ExecutorTaskProvider {

	@Override
	public ExecutorTask newExecutorTask(Map<String, String> taskProperties, Integer userId) {
		EntityManager em = getEntityManager();
		Task copyExtensionAssignment =
			new TaskEntityBuilder(em, "CopyExtensionAssignment", taskProperties, userId)
				.description("Copy extension assignment for duplicate tenant")
				.taskOperationName(CopyExtensionAssignmentOperation.class.getName()).build();
		copyExtensionAssignment.setResourceType("Tenant");
		copyExtensionAssignment.setResourceID(Integer.parseInt(taskProperties.get("TenantID")));
		// FailAll here, whereas the root composite that contains this leaf uses Continue.
		copyExtensionAssignment.setFailMode("FailAll");
		copyExtensionAssignment.setExecuteType("InternalOperationType");
		em.persist(copyExtensionAssignment);

		return new LeafExecutorTask(copyExtensionAssignment.getId());
	}
}
