/*
 * Runs a task that tells the xapp service an extension has been upgraded for an existing
 * deployment. It reads the extension id and deployment id from the task properties, loads both
 * entities from the business-object store and passes them to the notification. It then marks the
 * task successful in the task store. It persists nothing in the business-object store and sets no
 * resource on the task; any exception is recorded on the task and logged as an error event.
 */
package com.sap.businessone.ext.taskoperation;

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

public final class CreateExtensionUpgradeOperation extends TaskOperation {
	/**
	 * The logger is created for the deployment operation class, so this operation's log lines
	 * appear under that class's name.
	 */
	private final Logger logger = LoggerFactory
			.getLogger(CreateExtensionDeploymentOperation.class);
	private XAppServiceImpl xappService = new XAppServiceImpl();

	@Override
	public void execute() {
		try {
			// Get task
			Task task = getTaskEntityManager().find(Task.class, getTaskId());
			task.setStartTime(new Date());
			logger.info("Executing: " + task.getTaskType());

			// Get task properties
			List<TaskProperty> taskProperties = task.getTaskProperties();
			int extId = 0;
			int extDeploymentId = 0;

			// ExtensionId is matched ignoring case, but ExtensionDeploymentId must match exactly.
			// A property with other casing leaves the deployment id at 0.
			for (TaskProperty taskProperty : taskProperties) {
				if (taskProperty.getName().equalsIgnoreCase("ExtensionId")) {
					extId = Integer.valueOf(taskProperty.getValue());
				} else if (taskProperty.getName().equals(
						"ExtensionDeploymentId")) {
					extDeploymentId = Integer.valueOf(taskProperty.getValue());
				}
			}

			// Get referenced entities
			Extension extension = getBOEntityManager().find(Extension.class,
					extId);
			// find loads the entities at once and yields null for an id with no row, and both
			// results are handed on to the notification as they are.
			ExtensionDeployment extensionDeployment = getBOEntityManager().find(ExtensionDeployment.class, extDeploymentId);

			// Trigger the xapp's upgrade notification
			xappService.onExtensionUpgraded(extension, extensionDeployment,
					this);

			// The task status is written only after the notification returns; if the notification
			// throws, the catch block records the failure instead.
			beginTaskTransaction();
			// Update task
			task.setEndTime(new Date());
			task.setProgressPercentage(100);
			task.setStatus("Successful");
			getTaskEntityManager().merge(task);
			commitTaskTransaction();

			EventLogger.logEventDetail(EventLogger.Level.Info, getEventId(),
					task.getDescription(), null, null);
		} catch (Exception e) {
			EntityManager em = getTaskEntityManager();
			Task task = em.find(Task.class, getTaskId());
			beginTaskTransaction();
			String message = TaskUtil.logError(e, task);
			commitTaskTransaction();
			EventLogger.logEventDetail(EventLogger.Level.Error, getEventId(),
					task.getDescription(), message, null);
		}

	}
}
