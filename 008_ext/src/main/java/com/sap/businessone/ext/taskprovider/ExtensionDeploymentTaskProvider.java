/*
 * Queues an extension deployment registration as one leaf task. create passes the caller's map on
 * unchanged as the task properties, filed under this class's name. newExecutorTask builds from
 * that map a stored Task that ExtensionDeploymentOperation runs, sets no resource type or id on
 * it, and returns a leaf holding that Task's id.
 */
package com.sap.businessone.ext.taskprovider;

import com.sap.businessone.ext.taskoperation.ExtensionDeploymentOperation;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.core.LeafExecutorTask;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;

import java.util.Map;

import javax.persistence.EntityManager;

public class ExtensionDeploymentTaskProvider extends ExecutorTaskProvider {
	public static ExecutorTask create(Map<String, String> parameters, Integer userId) {
		return ExecutorTask.newInstance(ExtensionDeploymentTaskProvider.class.getName(), 
											parameters, 
											userId);
	}

	@Override
	public ExecutorTask newExecutorTask(Map<String, String> taskProperties, Integer userId) {
		EntityManager em = this.getEntityManager();

		// The task type and the description use the same text.
		String taskType = "ExtensionDeployment Registration";
		String desc = "ExtensionDeployment Registration";
		Task registerEntityTask = new TaskEntityBuilder(em, taskType, taskProperties, userId)
				.description(desc)
				.executeType("InternalOperationType")
				.taskOperationName(ExtensionDeploymentOperation.class.getName())
				.build();

		return new LeafExecutorTask(registerEntityTask.getId());
	}

}
