/*
 * Builds a single internal-operation task of type ExtensionDeployment Registration that runs
 * ExtensionDeploymentOperation, and returns it as a leaf. The static create only packages the
 * class name, parameters and user for later expansion.
 */
package com.sap.businessone.sld.taskprovider;

import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.core.LeafExecutorTask;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;
import com.sap.businessone.sld.taskoperation.ExtensionDeploymentOperation;

import java.util.Map;

import javax.persistence.EntityManager;

public class ExtensionDeploymentTaskProvider extends ExecutorTaskProvider {

	public static ExecutorTask create(Map<String, String> parameters,
			Integer userId) {
		ExecutorTask executorTask = ExecutorTask.newInstance(
				ExtensionDeploymentTaskProvider.class.getName(),
				parameters, userId);
		return executorTask;
	}

	@Override
	public ExecutorTask newExecutorTask(Map<String, String> taskProperties,
			Integer userId) {
		EntityManager em = getEntityManager();
		String taskType = "ExtensionDeployment Registration";
		String desc = "ExtensionDeployment Registration";
		// Unlike its siblings, this provider sets the execute type through the builder, and no
		// resource, fail mode or persist call follows. The leaf takes whatever id the built entity
		// carries.
		Task registerEntityTask = new TaskEntityBuilder(em,
				taskType, taskProperties, userId)
				.description(desc)
				.executeType("InternalOperationType")
				.taskOperationName(ExtensionDeploymentOperation.class.getName())
				.build();
		return new LeafExecutorTask(registerEntityTask.getId());
	}

}
