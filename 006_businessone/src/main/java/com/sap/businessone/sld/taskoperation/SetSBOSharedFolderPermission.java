/*
 * Grants a system user access to a folder, and undoes that grant under narrower conditions.
 * execute reads the FolderPath and SystemUsername properties and calls FolderPermissionManager
 * with them. A missing property is logged and replaced by an empty string instead of stopping the
 * task. The integer the manager returns decides the task outcome: zero means Successful, and any
 * other value means Failed. undo returns quietly when a property or the folder is missing. It
 * removes the grant only for the SSO service principal, and it never changes the task record.
 */
package com.sap.businessone.sld.taskoperation;

import com.sap.businessone.sld.function.AuthenticationService;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.TaskProperty;
import com.sap.businessone.sld.permission.FolderPermissionManager;
import com.sap.businessone.sld.taskframework.core.TaskOperation;
import com.sap.businessone.sld.taskframework.util.TaskUtil;
import com.sap.businessone.sld.utils.EventLogger;
import com.sap.businessone.sld.utils.LogUtils;

import java.io.File;
import java.util.Date;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetSBOSharedFolderPermission extends TaskOperation {
	private final static Logger logger = LoggerFactory.getLogger(SetSBOSharedFolderPermission.class);

	@Override
	public void execute() {
		logger.info("execute setSBOSharedFolderPermission task.");
		EntityManager em = getTaskEntityManager();

		Task task = em.find(Task.class, getTaskId());
		task.setStartTime(new Date());

		// The initial zero is never used to decide anything on its own, since the branch below
		// only runs after addAccessPermission has assigned result, and an exception jumps straight
		// to the catch.
		int result = 0;
		try {
			TaskProperty tp = TaskUtil.findTaskProperty(task, "FolderPath");
			String path;
			if (tp == null) {
				logger.error("No FolderPath property");
				// An empty path is still handed to the manager, so the task outcome then depends
				// on the code the manager returns.
				path = "";
			} else {
				path = tp.getValue();
			}

			tp = null;
			tp = TaskUtil.findTaskProperty(task, "SystemUsername");
			String user;
			if (tp == null) {
				logger.error("No SystemUsername property");
				user = "";
			} else {
				user = tp.getValue();

			}
			FolderPermissionManager mgr = new FolderPermissionManager();
			mgr.setIsCompositeTask(true);
			// The manager is told it runs inside a composite task and is given the id of the user
			// who created the task.
			mgr.setUserId(task.getCreatedBy().getId());
			// access mask 0x101F01FF (GENERIC_ALL | FILE_ALL_ACCESS), flags 3
			result = mgr.addAccessPermission(path, 270467583L, 3L, user, false);
			if (result != 0) {
				beginTaskTransaction();
				task.setEndTime(new Date());
				task.setStatus("Failed");
				// The numeric result becomes the error code as text, for example a return of 5 is
				// stored as "5".
				task.setErrorCode(String.valueOf(result));
				task.setResultDescription("Setting shared folder permission failed");
				commitTaskTransaction();

				logger.info("execute set sharefolder permission task failed.");
				EventLogger.logEventDetail(EventLogger.Level.Error, getEventId(), task.getDescription(), task.getResultDescription(), null);
			} else {
				beginTaskTransaction();
				task.setErrorCode("0");
				task.setEndTime(new Date());
				// Progress is set to 100 only on the success path, not on the failure path.
				task.setProgressPercentage(100);
				task.setStatus("Successful");
				commitTaskTransaction();

				logger.info("execute set sharefolder permission task successful.");
				EventLogger.logEventDetail(EventLogger.Level.Info, getEventId(), task.getDescription(), null, null);
			}
		} catch (Throwable e) {
			// Exceptions from the property lookups or the manager end up here, where
			// TaskUtil.logError records them on the task.
			beginTaskTransaction();
			String message = TaskUtil.logError(e, task);
			commitTaskTransaction();

			logger.error(LogUtils.getCurMethod() + "executing set sharefolder permission task failed::", e);
			EventLogger.logEventDetail(EventLogger.Level.Error, getEventId(), task.getDescription(), message, null);
		}
	}

	@Override
	public void undo() {
		logger.info("undo setSBOSharedFolderPermission task.");
		EntityManager em = getTaskEntityManager();
		Task task = em.find(Task.class, getTaskId());

		try {
			// Every guard below returns silently, so an undo with nothing to revert leaves no log
			// entry.
			TaskProperty tp = TaskUtil.findTaskProperty(task, "FolderPath");
			if (tp == null) {
				return;
			}
			String path = tp.getValue();
			File folder = new File(path);
			// A folder that no longer exists has no permission to remove, so undo stops here.
			if (!folder.exists()) {
				return;
			}

			tp = TaskUtil.findTaskProperty(task, "SystemUsername");
			if (tp == null) {
				return;
			}
			String user = tp.getValue();

			FolderPermissionManager mgr = new FolderPermissionManager();
			mgr.setIsCompositeTask(true);
			mgr.setUserId(task.getCreatedBy().getId());
			AuthenticationService authService = new AuthenticationService();
			String principalName = authService.getSSOMgr().getServicePrincipalName();

			// The comparison ignores case. Any other user keeps the access granted by execute.
			if (principalName.equalsIgnoreCase(user)) {
				mgr.removeAccessPermission(path, user, false);
			}
		} catch (Exception ex) {
			logger.error(LogUtils.getCurMethod() + "undoing set sharefolder permission task failed::", ex);
		}
	}
}
