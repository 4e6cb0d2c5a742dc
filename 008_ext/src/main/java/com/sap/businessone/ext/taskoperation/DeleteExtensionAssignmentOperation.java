/*
 * Deletes one extension assignment as a background task. It reads the assignment id from the
 * task's properties and removes that assignment inside a BO transaction. After that commit it
 * notifies the xapp service of the unassignment, then marks the task successful in a separate task
 * transaction. Any exception is written to a freshly loaded task through TaskUtil.logError and
 * reported as an error event.
 */
package com.sap.businessone.ext.taskoperation;

import com.sap.businessone.ext.xapp.XAppServiceImpl;
import com.sap.businessone.sld.model.Extension;
import com.sap.businessone.sld.model.ExtensionAssignment;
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

public final class DeleteExtensionAssignmentOperation extends TaskOperation {

	private final Logger logger = LoggerFactory.getLogger(DeleteExtensionAssignmentOperation.class);

	/**
	 * Built by the constructor; it receives the unassignment callback only after the BO removal
	 * has been committed.
	 */
	private XAppServiceImpl xappService;

	public DeleteExtensionAssignmentOperation() {
		xappService = new XAppServiceImpl();
	}

	@Override
	public void execute() {
		try {
			Task task = getTaskEntityManager().find(Task.class, getTaskId());
			task.setStartTime(new Date());
			logger.info("Executing: " + task.getTaskType());

			List<TaskProperty> taskProperties = task.getTaskProperties();
			// If no property matches, the id stays 0; if several match case-insensitively, the
			// last one wins. For example, "extensionassignmentid" = "12" gives 12, and a
			// non-numeric value throws NumberFormatException into the catch.
			int extAssignmentId = 0;
			for (TaskProperty taskProperty : taskProperties) {
				if (taskProperty.getName().equalsIgnoreCase("ExtensionAssignmentId")) {
					extAssignmentId = Integer.valueOf(taskProperty.getValue());
				}
			}

			ExtensionAssignment extensionAssignment = getBOEntityManager().getReference(ExtensionAssignment.class,
					extAssignmentId);
			// The deployment and extension are reached before the remove, so they are still
			// available for the notification call afterwards.
			ExtensionDeployment extensionDeployment = extensionAssignment.getExtensionDeployment();
			Extension extension = extensionDeployment.getExtension();
			
			if (null != extensionAssignment) {
				beginBOTransaction();

				getBOEntityManager().remove(extensionAssignment);

				commitBOTransaction();

				// Runs after the BO commit, so the service sees the assignment already gone from
				// the database.
				xappService.onExtensionUnAssigned(extension, extensionAssignment);
				
				// Task state is stored through its own entity manager and transaction, separate
				// from the BO work committed above.
				beginTaskTransaction();

				task.setEndTime(new Date());
				task.setProgressPercentage(100);
				task.setStatus("Successful");
				getTaskEntityManager().merge(task);

				commitTaskTransaction();
			}

			EventLogger.logEventDetail(EventLogger.Level.Info, getEventId(), task.getDescription(), null, null);
		} catch (Exception e) {
			// The task is loaded again because the try-block variable is out of scope here.
			EntityManager em = getTaskEntityManager();
			Task task = em.find(Task.class, getTaskId());

			beginTaskTransaction();
			String message = TaskUtil.logError(e, task);
			commitTaskTransaction();

			EventLogger.logEventDetail(EventLogger.Level.Error, getEventId(), task.getDescription(), message, null);
		}
	}
}
