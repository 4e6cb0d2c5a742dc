/*
 * Creates the leaf task that runs the RegisterBrowserAccessServer operation for one server, keyed
 * by the parsed BrowserAccessServerID, with the incoming properties as parameters. There is no
 * static create here, so parents such as RegisterBrowserAccessServerRootTask reference it by class
 * name.
 */
package com.sap.businessone.sld.taskprovider;

import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.core.LeafExecutorTask;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;
import com.sap.businessone.sld.taskoperation.RegisterBrowserAccessServer;

import java.util.Map;

import javax.persistence.EntityManager;

public class RegisterBrowserAccessServerTask extends ExecutorTaskProvider{

	@Override
	public ExecutorTask newExecutorTask(Map<String, String> taskProperties,
			Integer userId) {

		EntityManager em = getEntityManager();

		//register bas
		Task register = new TaskEntityBuilder(em, "RegisterBrowserAccessServer", taskProperties, userId)
		.description("Register Browser Access Server")
		.taskOperationName(RegisterBrowserAccessServer.class.getName())
		.build();
		
		register.setResourceType("BrowserAccessServer");
		// Parsing happens after build, so a missing or non-numeric ID throws once the task entity
		// already exists.
		register.setResourceID(Integer.parseInt(taskProperties.get("BrowserAccessServerID")));
		register.setFailMode("FailAll");
		register.setExecuteType("InternalOperationType");
		
		em.persist(register);
		
		return new LeafExecutorTask(register.getId());
	}

}
