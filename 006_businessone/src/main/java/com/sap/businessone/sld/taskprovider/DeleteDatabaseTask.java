/*
 * Turns task properties into one persisted DeleteDatabase task aimed at a database server instance
 * and returns it as a leaf executor task.
 */
package com.sap.businessone.sld.taskprovider;

import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.core.LeafExecutorTask;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;
import com.sap.businessone.sld.taskoperation.DeleteDatabase;

import java.util.Map;

import javax.persistence.EntityManager;

public class DeleteDatabaseTask extends ExecutorTaskProvider {

	@Override
	public ExecutorTask newExecutorTask(Map<String, String> taskProperties,
			Integer userId) {
		EntityManager em = getEntityManager();

		Task delDatabase = new TaskEntityBuilder(em, "DeleteDatabase",
				taskProperties, userId).description("Remove database")
				.taskOperationName(DeleteDatabase.class.getName()).build();
		delDatabase.setResourceType("DBServerInstanceID");
		// The resource id comes from DBServerInstanceID, so that key must parse as an integer. For
		// example "7" gives resource id 7, while a missing key throws NumberFormatException.
		delDatabase.setResourceID(Integer.parseInt(taskProperties
				.get("DBServerInstanceID")));
		// The fail mode is Continue here, where several sibling providers use FailAll.
		delDatabase.setFailMode("Continue");
		delDatabase.setExecuteType("DBOperationType");
		em.persist(delDatabase);

		return new LeafExecutorTask(delDatabase.getId());
	}

}
