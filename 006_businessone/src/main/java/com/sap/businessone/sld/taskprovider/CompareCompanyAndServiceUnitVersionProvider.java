/*
 * Builds a single leaf task on a DB server instance whose operation class,
 * CompareCompanyAndServiceUnitVersionOperation, compares the company version with the service unit
 * version; the entity is built through TaskEntityBuilder with internal execution type, and the
 * returned leaf refers to it only by id.
 */
package com.sap.businessone.sld.taskprovider;

import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.core.LeafExecutorTask;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;
import com.sap.businessone.sld.taskoperation.CompareCompanyAndServiceUnitVersionOperation;

import java.util.Map;

import javax.persistence.EntityManager;

public class CompareCompanyAndServiceUnitVersionProvider extends ExecutorTaskProvider {

	@Override
	public ExecutorTask newExecutorTask(Map<String, String> taskProperties, Integer userId) {
		EntityManager em = getEntityManager();
		// DBServerInstanceID must be present and numeric, or Integer.parseInt throws inside the
		// builder chain before build is reached.
		Task task = new TaskEntityBuilder(em, "CompareCompanyAndServiceUnitVersion", taskProperties, userId)
				.description("Compare whether Company version is the same as ServiceUnit Version")
				.taskOperationName(CompareCompanyAndServiceUnitVersionOperation.class.getName())
				.resourceType("DBServerInstance")
				.resourceID(Integer.parseInt(taskProperties.get("DBServerInstanceID")))
				.executeType("InternalOperationType")
				.build();

		return new LeafExecutorTask(task.getId());
	}
}
