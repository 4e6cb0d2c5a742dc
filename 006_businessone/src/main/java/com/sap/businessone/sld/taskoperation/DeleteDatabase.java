/*
 * Drops a named database on a database server instance and records the outcome on the task.
 * execute resolves the DBServerInstance from the task's DBServerInstanceID, calls
 * DBMgrService.deleteDatabase with the DBName property, and then tries to remove an optional
 * backup file. A false result from the service marks the task Failed with a fixed description. A
 * thrown error is recorded through TaskUtil.logError. In every case the result also goes to the
 * event log.
 */
package com.sap.businessone.sld.taskoperation;

import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.sld.function.DBMgrService;
import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.TaskProperty;
import com.sap.businessone.sld.taskframework.core.TaskOperation;
import com.sap.businessone.sld.taskframework.util.TaskUtil;
import com.sap.businessone.sld.utils.EventLogger;
import com.sap.businessone.sld.utils.FileUtil;
import com.sap.businessone.sld.utils.LogUtils;

import java.io.File;
import java.util.Date;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteDatabase extends TaskOperation {
	private final static Logger logger = LoggerFactory.getLogger(DeleteDatabase.class);
	/**
	 * Looked up from the bean factory at construction time, like the other task operations here.
	 */
	private DBMgrService dbMgr = WebContext.getBeanFactory().getBean(DBMgrService.class);
	
	@Override
	public void execute() {
		logger.info("execute DeleteDatabase task.");
		EntityManager em = super.getTaskEntityManager();
		Task task = em.find(Task.class, super.getTaskId());
		task.setStartTime(new Date());
		try {
			TaskProperty tp = TaskUtil.findTaskProperty(task, "DBServerInstanceID");
			if (tp == null) {
				logger.error("No DBServerInstanceID property");
				throw new ODataServiceException(8104);
			}
			
			// A non-numeric id makes parseInt throw; the outer Throwable handler then records the
			// error on the task.
			DBServerInstance dbInstance = getBOEntityManager().find(DBServerInstance.class, Integer.parseInt(tp.getValue()));
			if (dbInstance == null) {
				throw new ODataServiceException(2002);
			}
			
			String dbName = TaskUtil.findTaskProperty(task, "DBName").getValue();
			
			// The result is kept and acted on only after the backup cleanup, so cleanup runs
			// whether or not the drop succeeded.
			boolean success = dbMgr.deleteDatabase(dbInstance, dbName);
			
			// Try to remove backup files
			TaskProperty deleteBackupFileTp = TaskUtil.findTaskProperty(task, "BackupFileToDelete");
			// The backup file is deleted only when the property exists and has a non-empty value.
			if (deleteBackupFileTp != null && deleteBackupFileTp.getValue() != null && !deleteBackupFileTp.getValue().isEmpty()) {
				// A failed file deletion is logged at info level and never changes the task
				// result.
				try {
					FileUtil.deleteFile(new File(deleteBackupFileTp.getValue()));
				} catch (Exception e) {
					logger.info(LogUtils.getCurMethod() + "deleting backup file failed::", e);
				}
			}
			
			
			// A false return is an ordinary failure: status Failed with a fixed result
			// description, no progress update and no error code.
			if (!success) {
				super.beginTaskTransaction();
				task.setEndTime(new Date());
				task.setStatus("Failed");
				task.setResultDescription("Delete database failed");
				super.commitTaskTransaction();
				logger.error("execute DeleteDatabase task failed.");
				EventLogger.logEventDetail(EventLogger.Level.Error, super.getEventId(), task.getDescription(), task.getResultDescription(), null);
			} else {
				super.beginTaskTransaction();
				// Error code "0" is set only on the success path; the failure branch leaves
				// whatever code the task already had.
				task.setErrorCode("0");
				task.setEndTime(new Date());
				task.setProgressPercentage(100);
				task.setStatus("Successful");
				super.commitTaskTransaction();
				logger.info("execute DeleteDatabase task successful.");
				EventLogger.logEventDetail(EventLogger.Level.Info, super.getEventId(), task.getDescription(), null, null);
			}
		} catch (Throwable e) {
			// Exceptions, as opposed to a false return, have their message derived and stored by
			// TaskUtil.logError inside a task transaction.
			super.beginTaskTransaction();
			String message = TaskUtil.logError(e, task);
			super.commitTaskTransaction();
			logger.error(LogUtils.getCurMethod() + "execute DeleteDatabase task failed::", e);
			EventLogger.logEventDetail(EventLogger.Level.Error, super.getEventId(), task.getDescription(), message, null);
		}
	}

}
