/*
 * Creates one leaf task that runs the RestoreAndUpgrade operation remotely against the database
 * server instance given by DBServerInstanceID. Per its description, that operation restores a
 * company database and upgrades it when its version is lower.
 */
package com.sap.businessone.sld.taskprovider;

import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.core.LeafExecutorTask;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;
import com.sap.businessone.sld.taskoperation.RestoreAndUpgrade;

import java.util.Map;

import javax.persistence.EntityManager;

public class RestoreAndUpgradeProvider extends ExecutorTaskProvider {
	
	@Override
	public ExecutorTask newExecutorTask(Map<String, String> taskProperties,
			Integer userId) {
		EntityManager em = getEntityManager();

		Task task = new TaskEntityBuilder(em,
				"RestoreAndUpgrade", taskProperties, userId)
				.description("Restore company DB and Upgrade if the version is lower").taskOperationName(
						RestoreAndUpgrade.class.getName()).resourceType("DBServerInstance").resourceID(Integer.parseInt(taskProperties
								.get("DBServerInstanceID"))).executeType("RemoteOperationType").build();
		
		return new LeafExecutorTask(task.getId());
	}

}
