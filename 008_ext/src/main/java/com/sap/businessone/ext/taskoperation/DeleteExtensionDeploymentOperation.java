/*
 * Deletes an extension deployment together with its extension as a background task. It reads the
 * deployment id from the task's properties and removes both entities in one BO transaction. After
 * the commit it notifies the xapp service, passing this operation along. It then records the task
 * as successful in a separate task transaction. Failures go through TaskUtil.logError on a
 * reloaded task and are reported as an error event.
 */
package com.sap.businessone.ext.taskoperation;

import com.sap.businessone.ext.xapp.XAppService;
import com.sap.businessone.ext.xapp.XAppServiceImpl;
import com.sap.businessone.sld.model.Extension;
import com.sap.businessone.sld.model.ExtensionDeployment;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.TaskProperty;
import com.sap.businessone.sld.taskframework.core.TaskOperation;
import com.sap.businessone.sld.taskframework.util.TaskUtil;
import com.sap.businessone.sld.utils.EventLogger;

import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DeleteExtensionDeploymentOperation extends TaskOperation {

	private final Logger logger = LoggerFactory.getLogger(DeleteExtensionDeploymentOperation.class);

	private XAppService xappService;

	public DeleteExtensionDeploymentOperation() {
		xappService = new XAppServiceImpl();
	}

	@Override
	public void execute() {
		try {
			Task task = getTaskEntityManager().find(Task.class, getTaskId());
			task.setStartTime(new Date());
			logger.info("Executing: " + task.getTaskType());

			List<TaskProperty> taskProperties = task.getTaskProperties();
			// Stays 0 when no property is named ExtensionDeploymentId, ignoring case. The last
			// match wins, and a non-numeric value throws into the catch.
			int extDeploymentId = 0;
			for (TaskProperty taskProperty : taskProperties) {
				if (taskProperty.getName().equalsIgnoreCase("ExtensionDeploymentId")) {
					extDeploymentId = Integer.valueOf(taskProperty.getValue());
				}
			}

			ExtensionDeployment extensionDeployment = getBOEntityManager().getReference(ExtensionDeployment.class, extDeploymentId);
			// The extension is read before the removals so it can still be passed to the undeploy
			// callback.
			Extension extension = extensionDeployment.getExtension();
			if (null != extensionDeployment) {
				beginBOTransaction();

				// Both removals share one transaction, so the deployment and its extension are
				// committed together.
				getBOEntityManager().remove(extensionDeployment);
				getBOEntityManager().remove(extension);

				commitBOTransaction();

				// Called only after the commit, with this operation as the third argument.
				xappService.onExtensionUnDeployed(extension, extensionDeployment, this);
			}

			// The task is marked complete outside the null check, in its own task transaction.
			beginTaskTransaction();

			task.setEndTime(new Date());
			task.setProgressPercentage(100);
			task.setStatus("Successful");
			getTaskEntityManager().merge(task);

			commitTaskTransaction();

			EventLogger.logEventDetail(EventLogger.Level.Info, getEventId(), task.getDescription(), null, null);
		} catch (Exception e) {
			EntityManager em = getTaskEntityManager();
			Task task = em.find(Task.class, getTaskId());

			beginTaskTransaction();
			String message = TaskUtil.logError(e, task);
			commitTaskTransaction();

			EventLogger.logEventDetail(EventLogger.Level.Error, getEventId(), task.getDescription(), message, null);
		}
	}
}
