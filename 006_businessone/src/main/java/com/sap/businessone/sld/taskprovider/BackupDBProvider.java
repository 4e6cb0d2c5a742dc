/*
 * Builds a leaf database backup task whose operation class depends on the server type of the
 * target instance, recorded against that DB server instance with DBOperationType.
 */
package com.sap.businessone.sld.taskprovider;

import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.core.LeafExecutorTask;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;
import com.sap.businessone.sld.taskoperation.BackupDBOperation;
import com.sap.businessone.sld.taskoperation.BackupHANADBOperation;

import java.util.Map;

import javax.persistence.EntityManager;

public class BackupDBProvider extends ExecutorTaskProvider {

	@Override
	public ExecutorTask newExecutorTask(Map<String, String> taskProperties, Integer userId) {
		EntityManager em = getEntityManager();
		// DBServerInstanceID must name an existing instance: em.find returns null otherwise, and
		// the type check below fails with NullPointerException.
		DBServerInstance dbInstance = em.find(DBServerInstance.class,
				Integer.valueOf(taskProperties.get("DBServerInstanceID")));

		String opName = dbInstance.isHANAServerType() ? BackupHANADBOperation.class.getName() : BackupDBOperation.class.getName();

		// DBName only feeds the description, so DBName DB1 gives "Backup DB1 DB"; all properties
		// reach the task through the builder.
		Task task = new TaskEntityBuilder(em, "BackupDB", taskProperties, userId)
				.description("Backup " + taskProperties.get("DBName") + " DB")
				.taskOperationName(opName)
				.resourceType("DBServerInstance").resourceID(Integer.parseInt(taskProperties.get("DBServerInstanceID")))
				.executeType("DBOperationType").build();

		return new LeafExecutorTask(task.getId());
	}

}
