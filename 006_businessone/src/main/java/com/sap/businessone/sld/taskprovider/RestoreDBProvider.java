/*
 * Builds a single restore-database task for one DB server instance and returns it as a leaf. The
 * instance's server type selects either the HANA restore operation or the general one. The
 * incoming properties, such as DBName, BackupFile and Overwrite, are handed whole to the task
 * entity builder.
 */
package com.sap.businessone.sld.taskprovider;

import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.core.LeafExecutorTask;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;
import com.sap.businessone.sld.taskoperation.RestoreDBOperation;
import com.sap.businessone.sld.taskoperation.RestoreHANADBOperation;

import java.util.Map;

import javax.persistence.EntityManager;

public class RestoreDBProvider extends ExecutorTaskProvider {

	@Override
	public ExecutorTask newExecutorTask(Map<String, String> taskProperties,Integer userId) {
		EntityManager em = getEntityManager();
		// DBServerInstanceID must be numeric and must match an existing instance, because the
		// server-type check on the next line calls a method on the result.
		DBServerInstance dbInstance = em.find(DBServerInstance.class, Integer.valueOf(taskProperties.get("DBServerInstanceID")));
		String opName = dbInstance.isHANAServerType() ? RestoreHANADBOperation.class.getName() : RestoreDBOperation.class.getName();
		// The task's resource is the DB server instance, parsed again from the same property.
		Task task = new TaskEntityBuilder(em, "RestoreDB", taskProperties, userId).description("Restore " + taskProperties.get("DBName") + " DB").taskOperationName(opName)
				.resourceType("DBServerInstance").resourceID(Integer.parseInt(taskProperties.get("DBServerInstanceID"))).executeType("DBOperationType").build();
		
		return new LeafExecutorTask(task.getId());
	}

}
