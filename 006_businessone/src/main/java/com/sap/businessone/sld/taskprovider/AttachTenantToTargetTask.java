/*
 * Builds the leaf task that attaches a tenant to a target, run by AttachTenantToTarget and
 * recorded against the tenant as its resource.
 */
package com.sap.businessone.sld.taskprovider;

import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.core.LeafExecutorTask;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;
import com.sap.businessone.sld.taskoperation.AttachTenantToTarget;

import java.util.Map;

import javax.persistence.EntityManager;

public class AttachTenantToTargetTask extends ExecutorTaskProvider {

	/**
	 * Reads only TenantID itself; all properties go to the builder unchanged.
	 */
	@Override
	public ExecutorTask newExecutorTask(Map<String, String> taskProperties, Integer userId) {
		EntityManager em = getEntityManager();
		Task attachTenantToTarget = new TaskEntityBuilder(em, "AttachTenantToTarget", taskProperties, userId)
				.description("Attach Tenant to Target SUnit").taskOperationName(AttachTenantToTarget.class.getName())
				.build();

		attachTenantToTarget.setResourceType("Tenant");
		// TenantID is required and must parse as an integer, otherwise NumberFormatException is
		// thrown.
		attachTenantToTarget.setResourceID(Integer.parseInt(taskProperties.get("TenantID")));
		attachTenantToTarget.setFailMode("FailAll");
		attachTenantToTarget.setExecuteType("InternalOperationType");
		// The entity is persisted before its ID is handed to the leaf.
		em.persist(attachTenantToTarget);
		return new LeafExecutorTask(attachTenantToTarget.getId());
	}
}
