/*
 * Builds a parent task with two children: a RestoreDBProvider restore first, then a
 * RegisterCommonDBTask registration. The database name taken from the incoming properties is used
 * for both children. Each child gets a fresh map holding only the keys it needs.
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

public class RestoreCommonAndRegisterProvider extends ExecutorTaskProvider{
	@Override
	public ExecutorTask newExecutorTask(Map<String, String> taskProperties,
			Integer userId) {
		EntityManager em = getEntityManager();

		Task task1 = new TaskEntityBuilder(em,
				"RestoreCommonAndRegister", new HashMap<String, String>(), userId)
				.description("Parent task: RestoreCommonAndRegister").build();

		CompositeExecutorTask executorTask = new CompositeExecutorTask(
				task1.getId());
		// Keys other than StorageMountPoint are copied even when absent, so a child may receive
		// null values.
		Map<String, String> params = new HashMap<>();
		params.put("BackupFile", taskProperties.get("BackupFile"));
		params.put("DBName", taskProperties.get("DBName"));
		params.put("DBServerInstanceID", taskProperties.get("DBServerInstanceID"));
		params.put("Overwrite", taskProperties.get("Overwrite"));
		// StorageMountPoint is added only when supplied, so the restore child can tell it is
		// absent by the missing key rather than a null value.
		if (taskProperties.get("StorageMountPoint") != null) {
			params.put("StorageMountPoint", taskProperties.get("StorageMountPoint"));
		}
		params.put("StorageURI", taskProperties.get("StorageURI"));
		ExecutorTask executorTask1 = ExecutorTask.newInstance(
				RestoreDBProvider.class.getName(), params, userId);
		executorTask.addExecutorTask(executorTask1);
		
		Map<String, String> params2 = new HashMap<>();
		// The incoming DBName becomes CommonDBName and Description becomes CommonDBDescription.
		// For example DBName "X" restores into X and then registers X as the common database.
		params2.put("CommonDBName", taskProperties.get("DBName"));
		params2.put("DBServerInstanceID", taskProperties.get("DBServerInstanceID"));
		params2.put("CommonDBDescription", taskProperties.get("Description"));
		ExecutorTask executorTask2 = ExecutorTask.newInstance(
				RegisterCommonDBTask.class.getName(), params2, userId);
		// Added after the restore child, so registration follows the restore in child order.
		executorTask.addExecutorTask(executorTask2);
		
		return executorTask;
	}

}
