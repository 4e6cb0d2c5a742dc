/*
 * Creates the leaf task that analyzes a solution package file from a software repository; all work
 * happens in create, which uses the current JPA session's entity manager and returns a leaf
 * referring to the built task.
 */
package com.sap.businessone.sld.taskprovider;

import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.core.LeafExecutorTask;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;
import com.sap.businessone.sld.taskoperation.AnalyzeSolutionPackageOperation;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;

/**
 * this is a leaf task
 */
public class AnalyzeSolutionPackageTaskProvider extends ExecutorTaskProvider {

	public static ExecutorTask create(Integer softwareRepositoryID, String packageFile, Integer userId) {
		EntityManager em = JPASession.currentEntityManager();
		Map<String, String> taskProperties = new HashMap<String, String>();
		taskProperties.put("PackageFile", packageFile);
		// softwareRepositoryID must not be null, since toString is called on it.
		taskProperties.put("SoftwareRepositoryID", softwareRepositoryID.toString());

		// The execute type is set through the builder, and no resource type or fail mode is given.
		Task task = new TaskEntityBuilder(em, "AnalyzeSolutionPackage", taskProperties, userId)
				.description("Analyze Solution Package").taskOperationName(AnalyzeSolutionPackageOperation.class.getName())
				.executeType("InternalOperationType").build();

		return new LeafExecutorTask(task.getId());
	}

	@Override
	public ExecutorTask newExecutorTask(Map<String, String> taskProperties, Integer userId) {
		return null;
	}

}
