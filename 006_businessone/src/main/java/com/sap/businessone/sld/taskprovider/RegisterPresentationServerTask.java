/*
 * Creates one persisted leaf task that runs the RegisterPresentationServer internal operation
 * against the server named by PresentationServerID.
 */
package com.sap.businessone.sld.taskprovider;

import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.core.LeafExecutorTask;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;
import com.sap.businessone.sld.taskoperation.RegisterPresentationServer;

import java.util.Map;

import javax.persistence.EntityManager;

public class RegisterPresentationServerTask extends ExecutorTaskProvider {

	@Override
	public ExecutorTask newExecutorTask(Map<String, String> taskProperties,
			Integer userId) {
		EntityManager em = getEntityManager();
		Task register = new TaskEntityBuilder(em,
				"RegisterPresentationServer", taskProperties, userId)
				.description("Register Presentation Server").taskOperationName(
						RegisterPresentationServer.class.getName()).build();
		register.setResourceType("PresentationServer");
		// PresentationServerID must be present and numeric, or parseInt throws before the task is
		// persisted.
		register.setResourceID(Integer.parseInt(taskProperties
				.get("PresentationServerID")));
		// FailAll fail mode, while the parent roots use Continue.
		register.setFailMode("FailAll");
		register.setExecuteType("InternalOperationType");
		em.persist(register);
		// The leaf refers to the task only by id, which the persist step above must supply.
		return new LeafExecutorTask(register.getId());
	}

}
