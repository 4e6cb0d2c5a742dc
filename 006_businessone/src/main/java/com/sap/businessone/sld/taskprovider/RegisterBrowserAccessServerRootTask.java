/*
 * Expands a browser access server registration into a persisted parent task on the service unit,
 * plus a composite with two children: registering the server, then the client deployment through
 * DeploySBOClientRootTask. The incoming property map is shared. BrowserAccessServerID is removed
 * from it before the map is handed to the deploy child, so only the register child receives that
 * ID, together with ServiceUnitID.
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

public class RegisterBrowserAccessServerRootTask extends ExecutorTaskProvider{

	public static ExecutorTask create(Map<String, String> parameters,
			Integer userId) {
		 
		// The provider named here is this class.
		ExecutorTask executorTask = ExecutorTask.newInstance(
				RegisterBrowserAccessServerRootTask.class.getName(), parameters,
				userId);
		return executorTask;
	}


	@Override
	public ExecutorTask newExecutorTask(Map<String, String> taskProperties,
			Integer userId) {
		
		EntityManager em = getEntityManager();
		String serviceUnitId = taskProperties.get("ServiceUnitID");
		// remove changes the caller's map and returns null when the key is absent, in which case
		// the register child gets a null server ID.
		String applicationServerId = taskProperties.remove("BrowserAccessServerID");
		// ServiceUnitID must parse as an integer. It becomes the parent's resource ID and is also
		// passed unparsed to the register child.
		Integer suId = Integer.parseInt(serviceUnitId);
		//register bas	
		
		Task register = new TaskEntityBuilder(em, "RegisterBrowserAccessServerRootTask", new HashMap<String, String>(), userId)
		.description("Register Browser Access Server to Service Unit")
		.unmanagedTransaction().build();
		register.setResourceType("ServiceUnit");
		register.setResourceID(suId);
		register.setFailMode("Continue");
		
		em.persist(register);

		// Flushing writes the parent row before its ID is read for the composite.
		em.flush();

		CompositeExecutorTask ptask = new CompositeExecutorTask(register.getId());
		
		
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("BrowserAccessServerID",
				applicationServerId);
		properties.put("ServiceUnitID",serviceUnitId);

		ptask.addExecutorTask(ExecutorTask.newInstance(
				RegisterBrowserAccessServerTask.class.getName(), properties, userId));

		//deploysboclient
		ptask.addExecutorTask(ExecutorTask.newInstance(
				DeploySBOClientRootTask.class.getName(), taskProperties, userId));
		
		return ptask;
	}

}
