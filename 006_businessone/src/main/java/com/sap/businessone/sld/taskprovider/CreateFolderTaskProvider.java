/*
 * Schedules creation of one folder. create stores the trimmed path under FolderPath.
 * newExecutorTask then turns those properties into a CreateFolder Task with CreateFolderOperation
 * and returns its id as a leaf.
 */
package com.sap.businessone.sld.taskprovider;

import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.core.LeafExecutorTask;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;
import com.sap.businessone.sld.taskoperation.CreateFolderOperation;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;

/**
 * used for creating a folder
 */
public class CreateFolderTaskProvider extends ExecutorTaskProvider {
	public static ExecutorTask create(String uri, Integer userId) {
		// Trimming removes leading and trailing whitespace, so "  /data/x " is stored as
		// "/data/x". A null uri throws NullPointerException before any map is built.
		uri = uri.trim();
		Map<String, String> params = new HashMap<String, String>();
		params.put("FolderPath", uri);
		return ExecutorTask.newInstance(CreateFolderTaskProvider.class.getName(), params, userId);
	}

	@Override
	public ExecutorTask newExecutorTask(Map<String, String> taskProperties, Integer userId) {
		EntityManager em = getEntityManager();
		Task createFolder = new TaskEntityBuilder(em, "CreateFolder", taskProperties, userId)
				.description("Create a folder").taskOperationName(CreateFolderOperation.class.getName()).build();
		return new LeafExecutorTask(createFolder.getId());
	}
}
