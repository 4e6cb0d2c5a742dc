/*
 * Runs a task that exports all objects of one database in binary form into a storage folder. It
 * reads the task's properties, checks the database name, server instance, storage URI, mount point
 * and relative path, then picks the local form of the folder by operating system and creates it.
 * It opens a connection to the database, runs delta merges for tenant databases, and issues the
 * export into the mount-point form of the path. Success is recorded through finishTask, failures
 * through TaskUtil. The statement and connection are closed in the finally block on both paths.
 */
package com.sap.businessone.sld.taskoperation;

import com.sap.businessone.dbconnection.DBConnectionFactory;
import com.sap.businessone.license.api.Enums;
import com.sap.businessone.license.Utils;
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
import java.sql.Statement;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackupHANADBOperation  extends TaskOperation{

	private final Logger logger = LoggerFactory.getLogger(BackupDBOperation.class);

	@Override
	public void execute() {
		EntityManager em = getTaskEntityManager();
		Task task = em.find(Task.class, getTaskId());
		task.setStartTime(new Date());
		logger.info("execute " + task.getTaskType() + " task.");
		List<TaskProperty> taskProperties = task.getTaskProperties();
		
		String relativeBackupPath = null;
		String dbName = null;
		String dbServerInstanceID = null;
		String storageUri = null;
		String storageMountPoint = null;
		String isTenantDB = null;
        for(TaskProperty tp : taskProperties){
        	if(tp.getName().equalsIgnoreCase("BackupFile")){
        		relativeBackupPath = tp.getValue();
            }
            else if(tp.getName().equalsIgnoreCase("DBName")){
            	dbName = tp.getValue();
            }
            else if(tp.getName().equalsIgnoreCase("DBServerInstanceID")){
            	dbServerInstanceID=tp.getValue();
            }
            else if(tp.getName().equalsIgnoreCase("StorageURI")){
            	storageUri = tp.getValue();
            }
            else if(tp.getName().equalsIgnoreCase("StorageMountPoint")){
            	storageMountPoint = tp.getValue();
            }
            else if(tp.getName().equalsIgnoreCase("IsTenantDB")){
            	isTenantDB = tp.getValue();
            }
        }
        
        Connection conn = null;
        Statement stmt = null;
		try
		{
			if(!ValueChecker.checkDatabaseName(dbName))
			{
				throw new ODataServiceException(810,new Object[]{dbName});
			}
			
			// The instance is looked up before the storage properties are checked. A null or
			// non-numeric ID throws NumberFormatException, which the outer catch records.
			DBServerInstance dbInstance = getBOEntityManager().find(DBServerInstance.class, Integer.parseInt(dbServerInstanceID));
			
			if(null == dbInstance)
			{
				throw new ODataServiceException(2200, new Object[] { dbName });
			}
			if (StringUtils.isBlank(storageUri)) {
				throw new ODataServiceException(8211);
			}
			if (StringUtils.isBlank(storageMountPoint)) {
				throw new ODataServiceException(8212);
			}
			if (StringUtils.isBlank(relativeBackupPath)) {
				throw new ODataServiceException(9029, new Object[]{relativeBackupPath});
			}
			// The same location is built twice: once under the storage URI and once under the
			// mount point.
			String backupPathWithUri = PathUtil.join(storageUri, relativeBackupPath);
			//use mount_point to do real backup
			String backupPathWithMountPoint = PathUtil.join(storageMountPoint, relativeBackupPath);
			// On Linux the folder is created through the mount point, and on other systems through
			// the URI, so that this host can reach it.
			String backupPathStorage = null;
			if(Utils.getOs() == Enums.OS.Linux) {
				backupPathStorage = backupPathWithMountPoint;
			} else {
				backupPathStorage = backupPathWithUri;
			}
			
			// The whole path is created as a folder, not just its parent, because the export
			// writes a directory tree into it.
			File folder = new File(backupPathStorage);
			if(null != folder && !folder.exists()) {
				folder.mkdirs();
			}
			
			// number of threads used by the export
			int cores = 10;
			
			conn = DBConnectionFactory.createConnection(dbInstance, dbName, 0);
			
			stmt = conn.createStatement();
			// This must run before the export so that any merged deltas are included in the
			// exported tables.
			tenantImportExportHANAhack(stmt, isTenantDB);
			
			//Start to full back up
			String backupPathHANA = PathUtil.toLinuxPath(backupPathWithMountPoint);
			// Single quotes are doubled to escape the string literal, so a path such as /mnt/o'k
			// becomes '/mnt/o''k'. REPLACE overwrites an earlier export at that path, and THREADS
			// uses the cores value.
			String sqlStr = "export \"*\" as binary into '" + backupPathHANA.replace("'", "''") + "' with NO DEPENDENCIES replace threads " + cores;
			
			stmt.execute(sqlStr);
			
			finishTask(task);
			logger.info("execute " + task.getTaskType() + " task successful.");
			EventLogger.logEventDetail(EventLogger.Level.Info, getEventId(), task.getDescription(), null , null);
		}
		 catch (Throwable e) 
		 {
			 beginTaskTransaction();
			 	String message = TaskUtil.logError(e, task);
	            commitTaskTransaction();
	            logger.error(LogUtils.getCurMethod() + "execute " + task.getTaskType() + " task failed::", e);
				EventLogger.logEventDetail(EventLogger.Level.Error, getEventId(), task.getDescription(), message, null);
	     }
		finally
		{
			// Close failures are only logged as warnings, so they cannot replace the task result
			// that was already recorded.
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e2) {
					logger.warn(LogUtils.getCurMethod() + "closing statement failed::", e2);
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception e1) {
					logger.warn(LogUtils.getCurMethod() + "closing connection failed::", e1);
				}
			}
		}
	}

	/**
	 * Merges the deltas of two tables only when isTenantDB converts to true.
	 * BooleanUtils.toBoolean accepts values such as "true", "yes" or "on" and treats null as
	 * false. Any error is logged and rethrown, so the export is not attempted.
	 */
	private void tenantImportExportHANAhack(Statement stmt, String isTenantDB) throws Throwable {
	
		if (BooleanUtils.toBoolean(isTenantDB)) {
			try {
				stmt.execute("MERGE DELTA OF OUSR");
				stmt.execute("MERGE DELTA OF RDOC");
			} catch (Throwable e) {
				logger.error(LogUtils.getCurMethod() + "tenantImportExportHANAhack() failed::", e);
				throw e;
			}
		}
	}
	
}
