/*
 * Turns a request to delete an extension assignment into one persisted task. The static create
 * method stores the assignment id as a string under the key "ExtensionAssignmentId", tagged with
 * this provider's class name. newExecutorTask reads that key back and builds a Task entity bound
 * to DeleteExtensionAssignmentOperation. It returns a leaf task that carries the entity's id.
 */
package com.sap.businessone.ext.taskprovider;

import com.sap.businessone.ext.businessmodel.ExtensionDeleteParam;
import com.sap.businessone.ext.taskoperation.DeleteExtensionAssignmentOperation;
import com.sap.businessone.sld.model.Extension;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.core.LeafExecutorTask;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;

public final class DeleteExtensionAssignmentTaskProvider extends ExecutorTaskProvider {
	public static ExecutorTask create(final ExtensionDeleteParam deleteParam, final Integer userId) {
		Map<String, String> properties = new HashMap<String, String>();
		// A null assignment id throws NullPointerException here, before any task is created.
		properties.put("ExtensionAssignmentId", deleteParam.getExtensionAssignmentId().toString());
		return ExecutorTask.newInstance(DeleteExtensionAssignmentTaskProvider.class.getName(), properties,
				userId);
	}

	@Override
	public ExecutorTask newExecutorTask(final Map<String, String> taskProperties, final Integer userId) {
		EntityManager em = getEntityManager();
		TaskEntityBuilder teb = new TaskEntityBuilder(em, "DeleteExtAssignment", taskProperties, userId);
		teb.description("DeleteExtAssignment");
		teb.executeType("InternalOperationType");
		teb.taskOperationName(DeleteExtensionAssignmentOperation.class.getName());
		// The key must match the one written in create; if the key is absent, parseInt receives
		// null and throws NumberFormatException.
		teb.resourceID(Integer.parseInt(taskProperties.get("ExtensionAssignmentId")));
		// The resource type is the Extension class name, even though the resource id is an
		// assignment id.
		teb.resourceType(Extension.class.getSimpleName());
		final Task registerEntityTask = teb.build();
		// The leaf task holds only the id of the Task that the builder built.
		return new LeafExecutorTask(registerEntityTask.getId());
	}

}
