/*
 * Expands one presentation server's registration into a persisted parent task with two children:
 * the server registration leaf and a DeploySBOClientRootTask. The static create only wraps the
 * parameters in a deferred ExecutorTask. The tree is built later, when newExecutorTask is called
 * with those properties.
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

public class RegisterPresentationServerRootTask extends ExecutorTaskProvider {

	/**
	 * The parameters are not checked here; ServiceUnitID must be numeric by the time
	 * newExecutorTask runs.
	 */
	public static ExecutorTask create(Map<String, String> parameters,
			Integer userId) {
		ExecutorTask executorTask = ExecutorTask.newInstance(
				RegisterPresentationServerRootTask.class.getName(), parameters,
				userId);
		return executorTask;

	}

	@Override
	public ExecutorTask newExecutorTask(Map<String, String> taskProperties,
			Integer userId) {
		EntityManager em = getEntityManager();

		String serviceUnitId = taskProperties.get("ServiceUnitID");
		// remove, not get, takes the server id out of the shared map, so the deploy child below
		// receives the remaining keys. From RegisterMultiPresentationServers those are
		// ServiceUnitID and MachineID.
		String applicationServerId = taskProperties
				.remove("PresentationServerID");

		Integer suId = Integer.parseInt(serviceUnitId);
		// Register =================================================================================================
		Task register = new TaskEntityBuilder(em,
				"RegisterPresentationServerRoot", new HashMap<String, String>(),
				userId).description("Register Presentation Server to Service Unit")
				.unmanagedTransaction().build();
		register.setResourceType("ServiceUnit");
		register.setResourceID(suId);
		register.setFailMode("Continue");
		em.persist(register);
		// Flushing makes the root's id available to the composite task.
		em.flush();
		CompositeExecutorTask ptask = new CompositeExecutorTask(
				register.getId());

		// Register Presentation Server =================================================================================================
		Map<String, String> properties = new HashMap<>();
		properties.put("PresentationServerID", applicationServerId);
		properties.put("ServiceUnitID", serviceUnitId);
		ExecutorTask psetTask = ExecutorTask.newInstance(
				RegisterPresentationServerTask.class.getName(), properties, userId);
		// Registration is added before deployment, so it comes first among the composite's
		// children.
		ptask.addExecutorTask(psetTask);

		// Deploy SBO Client =================================================================================================
		ExecutorTask sboClientTask = ExecutorTask.newInstance(
				DeploySBOClientRootTask.class.getName(), taskProperties, userId);
		ptask.addExecutorTask(sboClientTask);

		return ptask;
	}

}
