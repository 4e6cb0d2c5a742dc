/*
 * Creates and persists one leaf task with FailAll fail mode that runs the CreateCommonDB operation
 * remotely for the common database named by CommonDBId. CreateCommonAndRegisterTask adds it
 * between the optional database deletion and the registration step.
 */
package com.sap.businessone.sld.taskprovider;

import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.core.LeafExecutorTask;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;
import com.sap.businessone.sld.taskoperation.CreateCommonDB;
import com.sap.businessone.sld.utils.LogUtils;

import java.util.Map;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateCommonTask extends ExecutorTaskProvider {
	private static final Logger logger = LoggerFactory
			.getLogger(CreateCommonTask.class);

	@Override
	public ExecutorTask newExecutorTask(Map<String, String> taskProperties,
			Integer userId) {
		EntityManager em = getEntityManager();
		Task createCommon = new TaskEntityBuilder(em, "CreateCommon",
				taskProperties, userId)
				.description("Create Common DB")
				.taskOperationName(CreateCommonDB.class.getName()).build();
		createCommon.setResourceType("CommonDB");
		// A missing or non-numeric CommonDBId is logged, and the task is persisted without a
		// resource id instead of failing.
		try {
			createCommon
					.setResourceID(Integer.parseInt(taskProperties.get("CommonDBId")));
		} catch (Exception e) {
			logger.error(LogUtils.getCurMethod() + "parsing common db id failed::", e);
		}
		createCommon.setFailMode("FailAll");
		// Both the execute type and the remote flag mark this task as remote, unlike the internal
		// operations built by the other providers here.
		createCommon.setExecuteType("RemoteOperationType");
		createCommon.setRemote(true);
		em.persist(createCommon);

		return new LeafExecutorTask(createCommon.getId());
	}

}
