/*
 * Creates one internal task that takes a tenant offline and returns it as a leaf. TenantID must be
 * numeric, because it becomes the task's resource id.
 */
package com.sap.businessone.sld.taskprovider;

import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.core.LeafExecutorTask;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;
import com.sap.businessone.sld.taskoperation.SetTenantOffline;

import java.util.Map;

import javax.persistence.EntityManager;

public class SetTenantOfflineTask extends ExecutorTaskProvider {

	@Override
	public ExecutorTask newExecutorTask(Map<String, String> taskProperties, Integer userId) {
		EntityManager em = getEntityManager();
		Task setTenantOffline = new TaskEntityBuilder(em, "SetTenantOffline", taskProperties, userId)
				.description("Set Tenant Offline")
				.taskOperationName(SetTenantOffline.class.getName()).build();
		// The resource, the fail mode FailAll and the execute type are all set after the build, so
		// the entity is persisted afterwards to save them.
		setTenantOffline.setResourceType("Tenant");
        setTenantOffline.setResourceID(Integer.parseInt(taskProperties.get("TenantID")));
        setTenantOffline.setFailMode("FailAll");
        setTenantOffline.setExecuteType("InternalOperationType");
		em.persist(setTenantOffline);
		return new LeafExecutorTask(setTenantOffline.getId());	
	}

}
