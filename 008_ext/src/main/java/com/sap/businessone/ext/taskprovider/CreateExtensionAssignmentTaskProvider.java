/*
 * Queues creation of an extension assignment as one leaf task. create packs the deployment id, the
 * company database id and the JSON-serialized properties into a string map filed under this
 * class's name. newExecutorTask turns such a map into a stored Task that
 * CreateExtensionAssignmentOperation runs.
 */
package com.sap.businessone.ext.taskprovider;

import com.sap.businessone.ext.businessmodel.ExtensionAssignmentParam;
import com.sap.businessone.ext.taskoperation.CreateExtensionAssignmentOperation;
import com.sap.businessone.sld.model.ExtensionDeployment;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.core.LeafExecutorTask;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;
import com.sap.businessone.sld.utils.JSONUtils;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;

public final class CreateExtensionAssignmentTaskProvider extends ExecutorTaskProvider {
	/**
	 * Both ids go through toString, so a null id throws NullPointerException before any task
	 * exists.
	 */
	public static ExecutorTask create(ExtensionAssignmentParam assignmentParam, Integer userId) {
		Map<String, String> properties = new HashMap<>();
		properties.put("ExtensionDeploymentId", assignmentParam.getExtensionDeploymentId().toString());
		properties.put("CompanyDatabaseId", assignmentParam.getCompanyDBId().toString());
		properties.put("ExtensionProperties", JSONUtils.toJson(assignmentParam.getProperties()));
		return ExecutorTask.newInstance(CreateExtensionAssignmentTaskProvider.class.getName(), properties, userId);
	}

	@Override
	public ExecutorTask newExecutorTask(Map<String, String> taskProperties, Integer userId) {
		EntityManager em = this.getEntityManager();
		TaskEntityBuilder teb = new TaskEntityBuilder(em, "CreateExtAssignment", taskProperties, userId);
		teb.description("CreateExtAssignment");
		teb.executeType("InternalOperationType");
		teb.taskOperationName(CreateExtensionAssignmentOperation.class.getName());
		teb.resourceType(ExtensionDeployment.class.getSimpleName());
		// Parses the "ExtensionDeploymentId" key that create writes, so the two key names must
		// match; a missing or non-numeric value makes parseInt throw.
		teb.resourceID(Integer.parseInt(taskProperties.get("ExtensionDeploymentId")));
		Task registerEntityTask = teb.build();
		// The leaf task holds only the id of the Task built above.
		return new LeafExecutorTask(registerEntityTask.getId());
	}

}
