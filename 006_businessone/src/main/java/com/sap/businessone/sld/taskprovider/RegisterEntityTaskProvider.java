/*
 * Builds a generic registration leaf task for any entity class. create writes the task type, the
 * description and the entity class name into the caller's parameter map. newExecutorTask later
 * reads the type and description back, removes them so only the remaining entries become task
 * parameters, and picks the operation class by task type.
 */
package com.sap.businessone.sld.taskprovider;

import com.sap.businessone.base.BaseObject;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.core.LeafExecutorTask;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;
import com.sap.businessone.sld.taskframework.util.TaskUtil;
import com.sap.businessone.sld.taskoperation.RegisterEntityOperation;

import java.util.Hashtable;
import java.util.Map;

import javax.persistence.EntityManager;

public class RegisterEntityTaskProvider extends ExecutorTaskProvider {

	/**
	 * Maps a task type to an operation class name and is read by getOpName. As a Hashtable it
	 * accepts no null keys or values.
	 */
	private Map<String, String> opNames = new Hashtable<>();
	
	public static ExecutorTask create(
			Class<? extends BaseObject> entityClazz,
			Map<String, String> parameters, Integer userId) {
		
		// For example, an entity whose OData name is Foo gets type "RegisterFooAsync" and
		// description "Register Foo". The caller's map is modified in place.
		parameters.put("TaskType", "Register" + TaskUtil.getODataEntityName(entityClazz) + "Async");
		parameters.put("TaskDescription", "Register " + TaskUtil.getODataEntityName(entityClazz));
		parameters.put("EntityName", entityClazz.getName());
		
		ExecutorTask executorTask = ExecutorTask.newInstance(
				RegisterEntityTaskProvider.class.getName(), parameters,
				userId);
		return executorTask;
	}

	@Override
	public ExecutorTask newExecutorTask(Map<String, String> taskProperties,
			Integer userId) {
		EntityManager em = getEntityManager();
		
		String taskType = taskProperties.get("TaskType");
		String desc = taskProperties.get("TaskDescription");

		// These keys are removed after being read so they are not stored as task parameters;
		// EntityName stays.
		taskProperties.remove("TaskType");
		taskProperties.remove("TaskDescription");

		// The task type is both the builder's task name and the key for the operation lookup.
		String opName = getOpName(taskType); 
		
		/* create task */
		Task registerEntityTask = new TaskEntityBuilder(
				em, taskType, taskProperties, userId)
		.description(desc)
		.executeType("InternalOperationType")
		.taskOperationName(opName)
		.build();
		
		/* execute task */
		return new LeafExecutorTask(registerEntityTask.getId());
	}
	
	/**
	 * Get operation name by task type, falling back to the generic register operation.
	 */
	private String getOpName(final String key) {
		// Hashtable.containsKey throws NullPointerException for a null key, so a missing TaskType
		// fails here. An unmapped type falls through to RegisterEntityOperation.
		if (opNames.containsKey(key)) {
			return opNames.get(key);
		}
		
		return RegisterEntityOperation.class.getName();
	}

}
