/*
 * Schedules creation of a user's private folder. create records the parameters against this
 * provider's class name. newExecutorTask builds a Task running CreateFolderForUser with those
 * properties, marks it internal with fail mode Continue, persists it, and returns its id as a
 * leaf.
 */
package com.sap.businessone.sld.taskprovider;

import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.core.LeafExecutorTask;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;
import com.sap.businessone.sld.taskoperation.CreateFolderForUser;

import java.util.Map;

import javax.persistence.EntityManager;

public class CreateFolderForUserTask extends ExecutorTaskProvider {
	public static ExecutorTask create(Map<String, String> parameters, Integer userId) {
		return ExecutorTask.newInstance(CreateFolderForUserTask.class.getName(), parameters, userId);
	}

	@Override
	public ExecutorTask newExecutorTask(Map<String, String> taskProperties, Integer userId) {
		EntityManager em = getEntityManager();
		// create main task
		Task createFolderForUser = new TaskEntityBuilder(em, "CreateFolderForUser", taskProperties, userId)
				.description("Create User Private folder").taskOperationName(CreateFolderForUser.class.getName())
				.build();
		createFolderForUser.setFailMode("Continue");
		createFolderForUser.setExecuteType("InternalOperationType");
		em.persist(createFolderForUser);
		return new LeafExecutorTask(createFolderForUser.getId());
	}
}
