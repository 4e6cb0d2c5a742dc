/*
 * Builds the remote DeployLicenseServer task for one license server and records an audit event for
 * it. It returns an ExecutorTask created from the Task entity and the event id, not a plain leaf.
 */
package com.sap.businessone.sld.taskprovider;

import com.sap.businessone.sld.model.LicenseServer;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;
import com.sap.businessone.sld.taskoperation.DeployLicenseServer;
import com.sap.businessone.sld.utils.EventLogger;

import java.util.Map;

import javax.persistence.EntityManager;

public class DeployLicenseServerTaskProvider extends ExecutorTaskProvider {

	public static final String DEPLOY_LICENSE_SERVER = "DeployLicenseServer";

	@Override
	public ExecutorTask newExecutorTask(Map<String, String> taskProperties,
			Integer userId) {

		EntityManager em = getEntityManager();

		Task deployLicenseServer = new TaskEntityBuilder(em,
				DEPLOY_LICENSE_SERVER, taskProperties, userId).description(
				"Deploy License Server").taskOperationName(
				DeployLicenseServer.class.getName()).build();
		deployLicenseServer.setResourceType("LicenseServer");
		// Reads LicenseServerId the same way the root provider does, so both steps need a
		// parseable integer value.
		deployLicenseServer.setResourceID(Integer.parseInt(taskProperties
				.get("LicenseServerId")));
		deployLicenseServer.setFailMode("FailAll");
		deployLicenseServer.setExecuteType("RemoteOperationType");
		deployLicenseServer.setRemote(true);
		em.persist(deployLicenseServer);

		// Audit
		Integer eventId = EventLogger.logEvent(LicenseServer.class, null,
				EventLogger.Category.DeployLicenseSerevr,
				"Deploy License Server", userId, deployLicenseServer.getId());

		// The event is logged after persist and is passed the task's id. The returned eventId is
		// then handed to createInstance together with the task.
		return ExecutorTask.createInstance(deployLicenseServer,
				eventId, false);
	}

}
