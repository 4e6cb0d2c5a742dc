/*
 * Creates the parent task for deploying the SBO client on one machine and queues its children in
 * order. When NeedExtraceSBOClientInstaller is exactly "true", an ExtractSBOClientInstallerTask
 * child comes first and is given only the service unit, machine and bitness. The
 * DeploySBOClientTask child is always added last and gets the full taskProperties.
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

public class DeploySBOClientRootTask extends ExecutorTaskProvider {


	@Override
	public ExecutorTask newExecutorTask(Map<String, String> taskProperties,
			Integer userId) {
		EntityManager em = getEntityManager();

		Task deployRoot = new TaskEntityBuilder(em, "DeploySBOClientRoot",
				new HashMap<String, String>(), userId)
				.description("Deploy SBO Client Root task")
				.unmanagedTransaction().build();
		deployRoot.setResourceType("Machine");
		deployRoot.setResourceID(Integer.parseInt(taskProperties
					.get("MachineID")));
		deployRoot.setFailMode("FailAll");
		em.persist(deployRoot);
		// Flushes the parent insert before its id seeds the composite task.
		em.flush();

		CompositeExecutorTask ptask = new CompositeExecutorTask(deployRoot.getId());
		// Calling "true".equals on the literal tolerates a missing key. A null value, "TRUE" or
		// "yes" all skip the extract step.
		if ("true".equals(taskProperties
				.get("NeedExtraceSBOClientInstaller")))
		{
			Map<String, String> params = new HashMap<String, String>();
			params.put("ServiceUnitID", taskProperties.get("ServiceUnitID"));
			params.put("MachineID", taskProperties.get("MachineID"));
			params.put("ClientBitness", taskProperties.get("ClientBitness"));
			
			ptask.addExecutorTask(ExecutorTask.newInstance(
					ExtractSBOClientInstallerTask.class.getName(), params,
					userId));
		}
		ptask.addExecutorTask(ExecutorTask.newInstance(
				DeploySBOClientTask.class.getName(), taskProperties,
				userId));

		return ptask;
	
	}


}
