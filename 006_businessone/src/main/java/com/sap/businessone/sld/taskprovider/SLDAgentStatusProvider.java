/*
 * Creates one remote task that fetches the status of an SLD agent and returns it as a leaf.
 * WorkstationID appears only in the description and otherwise travels in the task properties.
 */
package com.sap.businessone.sld.taskprovider;

import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.core.LeafExecutorTask;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;
import com.sap.businessone.sld.taskoperation.SldAgentStatusOperation;

import java.util.Map;

import javax.persistence.EntityManager;

public class SLDAgentStatusProvider extends ExecutorTaskProvider {

	@Override
	public ExecutorTask newExecutorTask(Map<String, String> taskProperties,Integer userId) {
		EntityManager em = getEntityManager();
		// The resource type is set to a logical machine but no resource id is given.
		Task GetSLDAgentStatus = new TaskEntityBuilder(em, "GetSLDAgentStatus", taskProperties, userId)
				.description("Get status for sld agent: " + taskProperties.get("WorkstationID"))
				.resourceType("Logicalmachine")
				.taskOperationName(SldAgentStatusOperation.class.getName())
				.executeType("DBOperationType")
				.build();
		// After the build, the fail mode is set to FailAll, the execute type is changed from
		// DBOperationType to RemoteOperationType, the task is marked remote, and the entity is
		// persisted again with these values.
		GetSLDAgentStatus.setFailMode("FailAll");
		GetSLDAgentStatus.setExecuteType("RemoteOperationType");
		GetSLDAgentStatus.setRemote(true);
		em.persist(GetSLDAgentStatus);
		return new LeafExecutorTask(GetSLDAgentStatus.getId());
	}
}
