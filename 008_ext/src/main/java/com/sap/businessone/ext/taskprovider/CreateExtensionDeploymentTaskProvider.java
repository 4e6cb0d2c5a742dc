/*
 * Queues creation of an extension deployment as one leaf task. create packs the extension id, the
 * common database id and the JSON-serialized properties into a string map filed under this class's
 * name. newExecutorTask turns such a map into a stored Task that
 * CreateExtensionDeploymentOperation runs, with the Extension as its resource.
 */
package com.sap.businessone.ext.taskprovider;

import com.sap.businessone.ext.businessmodel.ExtensionDeploymentParam;
import com.sap.businessone.ext.taskoperation.CreateExtensionDeploymentOperation;
import com.sap.businessone.sld.model.Extension;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.core.LeafExecutorTask;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;
import com.sap.businessone.sld.utils.JSONUtils;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;

public final class CreateExtensionDeploymentTaskProvider extends ExecutorTaskProvider {
	/**
	 * Both ids go through toString, so a null id throws NullPointerException before any task
	 * exists.
	 */
	public static ExecutorTask create(ExtensionDeploymentParam deploymentParam, Integer userId) {
		Map<String, String> properties = new HashMap<>();
		properties.put("ExtensionId", deploymentParam.getExtensionId().toString());
		properties.put("CommonDatabaseId", deploymentParam.getCommonDatabaseId().toString());
		properties.put("ExtensionProperties", JSONUtils.toJson(deploymentParam.getProperties()));
		return ExecutorTask.newInstance(CreateExtensionDeploymentTaskProvider.class.getName(), properties, userId);
	}

	@Override
	public ExecutorTask newExecutorTask(Map<String, String> taskProperties, Integer userId) {
		EntityManager em = this.getEntityManager();
		TaskEntityBuilder teb = new TaskEntityBuilder(em, "CreateExtDeployment", taskProperties, userId);
		teb.description("CreateExtDeployment");
		teb.executeType("InternalOperationType");
		teb.taskOperationName(CreateExtensionDeploymentOperation.class.getName());
		// Parses the "ExtensionId" key that create writes, so the two key names must match; a
		// missing or non-numeric value makes parseInt throw.
		teb.resourceID(Integer.parseInt(taskProperties.get("ExtensionId")));
		teb.resourceType(Extension.class.getSimpleName());
		Task registerEntityTask = teb.build();
		return new LeafExecutorTask(registerEntityTask.getId());
	}

}
