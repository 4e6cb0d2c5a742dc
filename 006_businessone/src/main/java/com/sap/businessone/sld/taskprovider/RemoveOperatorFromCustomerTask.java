/*
 * Wraps the RemoveOperatorFromCustomer operation as a deferred ExecutorTask. When that task is
 * expanded it becomes one persisted internal-operation leaf, with the user given by UserID as its
 * resource.
 */
package com.sap.businessone.sld.taskprovider;

import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.core.LeafExecutorTask;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;
import com.sap.businessone.sld.taskoperation.RemoveOperatorFromCustomer;

import java.util.Map;

import javax.persistence.EntityManager;

public class RemoveOperatorFromCustomerTask extends ExecutorTaskProvider {

	public static ExecutorTask create(Map<String, String> parameters,
			Integer userId) {
		// Only defers; the parameters are not checked until newExecutorTask parses UserID.
		ExecutorTask executorTask = ExecutorTask.newInstance(
				RemoveOperatorFromCustomerTask.class.getName(), parameters,
				userId);
		return executorTask;
	}

	@Override
	public ExecutorTask newExecutorTask(Map<String, String> taskProperties,
			Integer userId) {
		EntityManager em = getEntityManager();
		Task removeOperatorFromCustomer = new TaskEntityBuilder(em,
				"RemoveOperatorFromCustomer", taskProperties, userId)
				.description("Remove Operator From Customer").taskOperationName(
						RemoveOperatorFromCustomer.class.getName()).build();

		removeOperatorFromCustomer.setResourceType("User");
		// UserID must be present and numeric, or parseInt throws before persist.
		removeOperatorFromCustomer.setResourceID(Integer.parseInt(taskProperties
							.get("UserID")));
		// FailAll fail mode, while the parent roots in this package use Continue.
		removeOperatorFromCustomer.setFailMode("FailAll");
		removeOperatorFromCustomer.setExecuteType("InternalOperationType");
		em.persist(removeOperatorFromCustomer);
		// The leaf carries only the task id, which the persist step above supplies.
		return new LeafExecutorTask(removeOperatorFromCustomer.getId());
	}

}
