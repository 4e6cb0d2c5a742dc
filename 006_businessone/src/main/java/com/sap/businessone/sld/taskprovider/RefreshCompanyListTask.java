/*
 * Creates one leaf task that refreshes the company list of a database server instance. It uses the
 * incoming properties as the task's parameters and the parsed DBServerInstanceID as its resource,
 * with fail mode Continue. create only wraps the parameters so that newExecutorTask can expand
 * them later.
 */
package com.sap.businessone.sld.taskprovider;

import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.core.LeafExecutorTask;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;
import com.sap.businessone.sld.taskoperation.RefreshCompanyList;

import java.util.Map;

import javax.persistence.EntityManager;

public class RefreshCompanyListTask extends ExecutorTaskProvider{

	public static ExecutorTask create(Map<String, String> parameters,
			Integer userId) {
		return ExecutorTask.newInstance(RefreshCompanyListTask.class.getName(), parameters, userId);
	}
	
	@Override
	public ExecutorTask newExecutorTask(Map<String, String> taskProperties, Integer userId) {
		// A missing or non-numeric DBServerInstanceID throws NumberFormatException inside the
		// builder chain, so no leaf is returned.
		EntityManager em = getEntityManager();
		/* create task */
		Task task = new TaskEntityBuilder(
			em, "RefreshCompanyList", taskProperties, userId)
		.description("Refresh Company List of Common DB")
		.taskOperationName(RefreshCompanyList.class.getName())
		.resourceType("DBServerInstanceID")
		.resourceID(Integer.parseInt(taskProperties.get("DBServerInstanceID")))
		.executeType("InternalOperationType")
		.failMode("Continue")
		.build();

		/* execute task */
		return new LeafExecutorTask(task.getId());
	}
}
