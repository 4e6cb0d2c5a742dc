/*
 * Schedules creation of a company template repository cache folder on a database server instance.
 * The static create only wraps the parameters in a task that names this provider. newExecutorTask
 * later turns those parameters into an internal Task carrying the operation class, with fail mode
 * Continue, persists it, and returns its id as a leaf.
 */
package com.sap.businessone.sld.taskprovider;

import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.core.LeafExecutorTask;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;
import com.sap.businessone.sld.taskoperation.CreateCompanyTemplateRepositoryCacheFolder;

import java.util.Map;

import javax.persistence.EntityManager;

public class CreateCompanyTemplateRepositoryCacheFolderTask extends ExecutorTaskProvider{
	public static ExecutorTask create(Map<String, String> parameters, Integer userId) {
		ExecutorTask executorTask =
				ExecutorTask.newInstance(CreateCompanyTemplateRepositoryCacheFolderTask.class.getName(), parameters, userId);
		return executorTask;
	}

	@Override
	public ExecutorTask newExecutorTask(Map<String, String> taskProperties, Integer userId) {
		EntityManager em = getEntityManager();
		
		Task creteCacheFolder = new TaskEntityBuilder(em, "CreateCompanyTemplateRepositoryCacheFolder", taskProperties, userId)
										.description("Create company template repository cache folder")
										.taskOperationName(CreateCompanyTemplateRepositoryCacheFolder.class.getName()).build();
		creteCacheFolder.setResourceType("DBServerInstance");
		// DBServerInstanceID is required here. Unlike CompanyDBId in CreateCompanyTask, a missing
		// or non-numeric value throws NumberFormatException and em.persist is never reached.
		creteCacheFolder.setResourceID(Integer.parseInt(taskProperties.get("DBServerInstanceID")));
		creteCacheFolder.setFailMode("Continue");
		creteCacheFolder.setExecuteType("InternalOperationType");
		em.persist(creteCacheFolder);
		return new LeafExecutorTask(creteCacheFolder.getId());
	}
}
