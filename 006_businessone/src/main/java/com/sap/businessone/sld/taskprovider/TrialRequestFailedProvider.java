/*
 * Creates a single leaf task that marks a trial request as failed, run by the TrialRequestFailed
 * operation. newExecutorTask persists the task record against the TrialRequestID resource, with
 * fail mode "Continue" and a remote execute type. It returns a LeafExecutorTask for the record's
 * id. create only packages parameters under this provider's class name.
 */
package com.sap.businessone.sld.taskprovider;

import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.core.LeafExecutorTask;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;
import com.sap.businessone.sld.taskoperation.TrialRequestFailed;

import java.util.Map;

import javax.persistence.EntityManager;

public class TrialRequestFailedProvider extends ExecutorTaskProvider {

	public static ExecutorTask create(Map<String, String> parameters, Integer userId) {
		ExecutorTask executorTask = ExecutorTask.newInstance(TrialRequestFailedProvider.class.getName(), parameters, userId);
		return executorTask;
	}

	@Override
	public ExecutorTask newExecutorTask(Map<String, String> taskProperties, Integer userId) {
		EntityManager em = getEntityManager();

		//creates trial request failed task
		Task trialRequestFailed = new TaskEntityBuilder(em, "TrialRequestFailed", taskProperties, userId)
				.description("Set Trial Request status to Failed when task failed")
				.taskOperationName(TrialRequestFailed.class.getName())
				.build();
		trialRequestFailed.setResourceType("TrialRequest");
		// TrialRequestID must be numeric; parseInt throws NumberFormatException when it is missing
		// or malformed.
		trialRequestFailed.setResourceID(Integer.parseInt(taskProperties.get("TrialRequestID")));
		trialRequestFailed.setFailMode("Continue");
		trialRequestFailed.setExecuteType("RemoteOperationType");
		em.persist(trialRequestFailed);

		return new LeafExecutorTask(trialRequestFailed.getId());
	}
}
