/*
 * Builds a single internal-operation leaf task that removes an entity of a given class. The static
 * create writes the task type, description and entity class name into the caller's parameter map.
 * When newExecutorTask runs later, it reads the type and description back out of that map and
 * picks the operation to run.
 */
package com.sap.businessone.sld.taskprovider;

import com.sap.businessone.base.BaseObject;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.core.LeafExecutorTask;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;
import com.sap.businessone.sld.taskframework.util.TaskUtil;
import com.sap.businessone.sld.taskoperation.RemoveEntityOperation;

import java.util.Hashtable;
import java.util.Map;

import javax.persistence.EntityManager;

public class RemoveEntityTaskProvider extends ExecutorTaskProvider {
	/**
	 * The shown code only reads this map, so getOpName falls back to RemoveEntityOperation.
	 */
	private Map<String, String> opNames = new Hashtable<String, String>();

	public static ExecutorTask create(Class<? extends BaseObject> entityClazz,
			Map<String, String> parameters, Integer userId) {
		// The caller's map is modified in place. For an entity whose OData name is Foo, TaskType
		// becomes "RemoveFooAsync" and TaskDescription becomes "Remove Foo".
		parameters.put("TaskType", "Remove" + TaskUtil.getODataEntityName(entityClazz) + "Async");
		parameters.put("TaskDescription", "Remove " + TaskUtil.getODataEntityName(entityClazz));
		parameters.put("EntityName", entityClazz.getName());
		ExecutorTask executorTask = ExecutorTask.newInstance(
				RemoveEntityTaskProvider.class.getName(), parameters, userId);
		return executorTask;
	}

	@Override
	public ExecutorTask newExecutorTask(Map<String, String> taskProperties,
			Integer userId) {
		EntityManager em = getEntityManager();
		String taskType = taskProperties.get("TaskType");
		String desc = taskProperties.get("TaskDescription");
		// Both keys are removed so that only the remaining properties, such as EntityName, are
		// stored with the task.
		taskProperties.remove("TaskType");
		taskProperties.remove("TaskDescription");
		String opName = getOpName(taskType);
		Task registerEntityTask = new TaskEntityBuilder(em, 
				taskType, taskProperties, userId)
				.description(desc)
				.executeType("InternalOperationType")
				.taskOperationName(opName).build();
		return new LeafExecutorTask(registerEntityTask.getId());
	}
	
	/**
	 * Hashtable rejects null keys, so a map without TaskType makes containsKey throw
	 * NullPointerException.
	 */
	private String getOpName(String key){
		if(opNames.containsKey(key))
			return opNames.get(key);
		
		// default one
		return RemoveEntityOperation.class.getName();
	}

}
