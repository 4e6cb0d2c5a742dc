/*
 * Builds the root of a tenant migration as a persisted Task entity for the tenant, wrapped in a
 * composite. Two children are added in this order: a MoveTenantTask that receives all incoming
 * properties, and an UpdateExtensionAssignmentTask for the same tenant.
 */
package com.sap.businessone.sld.taskprovider;

import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.core.CompositeExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;

public class MigrateTenantTask extends ExecutorTaskProvider {

	public MigrateTenantTask() {
	}

	@Override
	public ExecutorTask newExecutorTask(Map<String, String> taskProperties,
			Integer userId) {
		EntityManager em = getEntityManager();
		Task tenantMigrate = new TaskEntityBuilder(em, "MigrateTenant",
				new HashMap<String, String>(), userId).description(
				"Migrate Tenant Root task").build();
		tenantMigrate.setResourceType("Tenant");
		int tenantID = Integer.parseInt(taskProperties.get("TenantID"));
		tenantMigrate.setResourceID(tenantID);
		em.persist(tenantMigrate);
		// Flushing writes the root row before its id is passed to the composite.
		em.flush();
		CompositeExecutorTask ptask = new CompositeExecutorTask(
				tenantMigrate.getId());
		ptask.addExecutorTask(ExecutorTask.newInstance(MoveTenantTask.class
				.getName(), taskProperties, userId));
		// The extension-assignment child receives only TenantID, rebuilt from the parsed integer.
		Map<String, String> updateExtensionAssignment = new HashMap<String, String>();
		updateExtensionAssignment.put("TenantID", String.valueOf(tenantID));
		ptask.addExecutorTask(ExecutorTask.newInstance(
				UpdateExtensionAssignmentTask.class.getName(),
				updateExtensionAssignment, userId));
		return ptask;
	}

}
