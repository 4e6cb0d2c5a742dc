/*
 * Runs a task that backs up one database to a file. It reads the task's properties, validates the
 * database name, storage location and backup file, and joins them into a target path whose parent
 * folder it creates. It then connects to the configured server instance and issues a BACKUP
 * DATABASE statement. On success the task is marked finished inside a task transaction and an info
 * event is logged. Any throwable, including the validation errors raised as service exceptions, is
 * recorded on the task through TaskUtil and logged as an error event.
 */
package com.sap.businessone.sld.taskoperation;

import com.sap.businessone.dbconnection.ExternalDBConnection;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.TaskProperty;
import com.sap.businessone.sld.taskframework.core.TaskOperation;
import com.sap.businessone.sld.taskframework.util.TaskUtil;
import com.sap.businessone.sld.utils.EventLogger;
import com.sap.businessone.sld.utils.LogUtils;
import com.sap.businessone.sld.utils.PathUtil;
import com.sap.businessone.sld.utils.ValueChecker;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackupDBOperation extends TaskOperation{

	private final Logger logger = LoggerFactory.getLogger(BackupDBOperation.class);
	
	@Override
	public void execute() {
		EntityManager em = getTaskEntityManager();
		Task task = em.find(Task.class, getTaskId());
		task.setStartTime(new Date());
		logger.info("Executing: " + task.getTaskType());
		List<TaskProperty> taskProperties = task.getTaskProperties();
		String backupFile = null;
		String dbName = null;
		String dbServerInstanceID = null;
		String storageUri = null;
		// Property names match case-insensitively, and a later duplicate overwrites an earlier
		// one. A property that is absent stays null, and the checks below reject it.
		for(TaskProperty tp : taskProperties){
			if(tp.getName().equalsIgnoreCase("BackupFile")){
				backupFile = tp.getValue();
            }
            else if (tp.getName().equalsIgnoreCase("DBName")) {
            	dbName = tp.getValue();
            }
            else if (tp.getName().equalsIgnoreCase("DBServerInstanceID")) {
            	dbServerInstanceID = tp.getValue();
            }
            else if (tp.getName().equalsIgnoreCase("StorageURI")) {
            	storageUri = tp.getValue();
            }
        }

		try
		{
			if(!ValueChecker.checkDatabaseName(dbName))
			{
				throw new ODataServiceException(810,new Object[]{dbName});
			}
			if(StringUtils.isBlank(storageUri))
			{
				throw new ODataServiceException(8211);
			}
			if (null != backupFile && backupFile.trim().length() > 0) 
			{
				
				// The BackupFile property is treated as a path under the storage location rather
				// than as an absolute path.
				backupFile = PathUtil.join(storageUri, backupFile);
				// Only the parent folder is created here. The backup file itself is written by the
				// database server.
				File folder = new File(backupFile).getParentFile();
				if (!folder.exists()) {
					folder.mkdirs();
				}
			}
			else
			{
				throw new ODataServiceException(533);
			}
			
			// A null or non-numeric instance ID makes parseInt throw NumberFormatException, which
			// the outer catch records like any other failure.
			DBServerInstance dbInstance = getBOEntityManager().find(DBServerInstance.class, Integer.parseInt(dbServerInstanceID));
			
			if(null == dbInstance)
			{
				throw new ODataServiceException(2002);
			}
			// The connection targets the master database. A trusted connection uses a different
			// connect call.
			ExternalDBConnection edbc = new ExternalDBConnection(dbInstance.getName(), "master", dbInstance.getUserName(), dbInstance.getPassword());
			Connection dbConn = null;
			if(dbInstance.getIsTrustedConnection())
			{
				dbConn = edbc.connectTrustedDB();
			}
			else
			{
				dbConn = edbc.connectDB();
			}
			 // The database name is spliced into the text in brackets because identifiers cannot
			 // be bound parameters, so only the path is bound. FORMAT starts a new media set in
			 // the file, and CHECKSUM verifies pages while writing.
			 PreparedStatement ps = dbConn.prepareStatement("use master; " +
			 		 " BACKUP DATABASE ["+dbName+"] TO DISK=? WITH FORMAT,CHECKSUM;");
			 ps.setNString(1, backupFile);
			 ps.executeUpdate();
			 ps.close();
			 dbConn.close();
			logger.info("backupDB successfully!");
			
			// The error code "0", end time, 100% progress and status are set together inside one
			// task transaction so they commit as a unit.
			beginTaskTransaction();
			task.setErrorCode("0");
			task.setEndTime(new Date());
			task.setProgressPercentage(100);
			task.setStatus("Successful");
			commitTaskTransaction();
			logger.info("Finished: " + task.getTaskType());
			EventLogger.logEventDetail(EventLogger.Level.Info, getEventId(), task.getDescription(), null, null);
		}
		 catch (Throwable e) {
			 // The failure path also opens a transaction so that the error details TaskUtil writes
			 // onto the task are committed.
			 beginTaskTransaction();
			 	String message = TaskUtil.logError(e, task);
	            commitTaskTransaction();
	            logger.error(LogUtils.getCurMethod() + "execute BackupDBOperation task failed", e);	
				EventLogger.logEventDetail(EventLogger.Level.Error, getEventId(), task.getDescription(), message, null);
	     }
		
	}

}
