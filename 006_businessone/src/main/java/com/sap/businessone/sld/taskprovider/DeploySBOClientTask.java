/*
 * Builds one remote task that deploys a client to a machine and returns it as a leaf. If an
 * INSTALLTYPE key is present, whatever its value, the code uses the DeployBASClient type with
 * DeployBASClientOperation. Otherwise it uses the DeploySBOClient type with
 * DeploySBOClientOperation. Both branches share the same machine resource, fail mode and remote
 * settings.
 */
package com.sap.businessone.sld.taskprovider;

import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.core.LeafExecutorTask;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;
import com.sap.businessone.sld.taskoperation.DeployBASClientOperation;
import com.sap.businessone.sld.taskoperation.DeploySBOClientOperation;

import java.util.Map;

import javax.persistence.EntityManager;

public class DeploySBOClientTask extends ExecutorTaskProvider {

	@Override
	public ExecutorTask newExecutorTask(Map<String, String> taskProperties,
			Integer userId) {
		EntityManager em = getEntityManager();

		Task deploySBOClient = null;
		// containsKey is true even when INSTALLTYPE maps to null or an empty string, so such a map
		// still takes the BAS client branch.
		if(taskProperties.containsKey("INSTALLTYPE")){
			deploySBOClient = new TaskEntityBuilder(em,
					"DeployBASClient", taskProperties, userId).description(
					"Deploy BASClient").taskOperationName(
					DeployBASClientOperation.class.getName()).build();
			
		}else{
			deploySBOClient = new TaskEntityBuilder(em, "DeploySBOClient",
					taskProperties, userId).description("Deploy SBOClient")
					.taskOperationName(DeploySBOClientOperation.class.getName())
					.build();
		}
		
		deploySBOClient.setResourceType("Machine");
		deploySBOClient.setResourceID(Integer.parseInt(taskProperties
				.get("MachineID")));
		deploySBOClient.setFailMode("FailAll");
		deploySBOClient.setExecuteType("RemoteOperationType");
		deploySBOClient.setRemote(true);
		em.persist(deploySBOClient);

		return new LeafExecutorTask(deploySBOClient.getId());
	}

}
