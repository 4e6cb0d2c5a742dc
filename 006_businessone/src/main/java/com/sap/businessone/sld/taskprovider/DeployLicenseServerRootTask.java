/*
 * Creates a parent task for deploying a license server and hangs one child under it, which
 * DeployLicenseServerTaskProvider expands later. The parent Task gets an empty property map and no
 * operation name, so it carries only the resource type and the license server id. The child
 * receives the full taskProperties.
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

public class DeployLicenseServerRootTask extends ExecutorTaskProvider {

	@Override
	public ExecutorTask newExecutorTask(Map<String, String> taskProperties,
			Integer userId) {
		EntityManager em = getEntityManager();

		Task deployRoot = new TaskEntityBuilder(em,
				"DeployLicenseServerRoot", new HashMap<String, String>(),
				userId).description("Deploy License Server Root task")
				.unmanagedTransaction().build();
		deployRoot.setResourceType("LicenseServer");
		deployRoot.setResourceID(Integer.parseInt(taskProperties
				.get("LicenseServerId")));
		em.persist(deployRoot);
		// Flushes so the pending insert is written before the parent's id is given to the
		// composite task.
		em.flush();

		CompositeExecutorTask ptask = new CompositeExecutorTask(deployRoot
				.getId());

		ptask.addExecutorTask(ExecutorTask.newInstance(
				DeployLicenseServerTaskProvider.class.getName(), taskProperties,
				userId));

		return ptask;
	}

}
