/*
 * Restores a HANA schema from a binary export as one step of a task. execute collects the task's
 * properties and validates the database name, the instance, the storage mount point, the URI, the
 * backup path and the overwrite rule. It then reads the schema name stored in the backup and runs
 * one IMPORT statement that renames that schema to the requested name. As in RestoreDBOperation,
 * success and failure are recorded on the task and in the event log, and the connection and
 * statement are closed in finally on both paths.
 */
package com.sap.businessone.sld.taskoperation;

import com.sap.businessone.dbconnection.DBConnectionFactory;
import com.sap.businessone.dbconnection.DBConnectionHANACreator;
import com.sap.businessone.license.api.Enums;
import com.sap.businessone.license.Utils;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.sld.function.DBInstanceService;
import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.TaskProperty;
import com.sap.businessone.sld.taskframework.util.TaskUtil;
import com.sap.businessone.sld.utils.BackupFileHelper;
import com.sap.businessone.sld.utils.EventLogger;
import com.sap.businessone.sld.utils.JDBCUtils;
import com.sap.businessone.sld.utils.LogUtils;
import com.sap.businessone.sld.utils.PathUtil;
import com.sap.businessone.sld.utils.ValueChecker;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestoreHANADBOperation extends RestoreDBOperationBase {

    private final Logger logger = LoggerFactory
            .getLogger(RestoreHANADBOperation.class);

    private DBInstanceService dbInstanceService = WebContext
            .getBeanFactory().getBean(DBInstanceService.class);

    @Override
    public void execute() {
        EntityManager em = this.getTaskEntityManager();
        Task task = em.find(Task.class, this.getTaskId());
        task.setStartTime(new Date());

        logger.info("Executing: " + task.getTaskType());

        List<TaskProperty> taskProperties = task.getTaskProperties();
        String dbName = null;
        String relativeBackupPath = null;
        String dbServerInstanceID = null;
        String overwrite = null;
        String storageMountPoint = null;
        String storageUri = null;

        // Same case-insensitive matching as the SQL Server restore, plus StorageMountPoint, which
        // this restore also needs.
        for (TaskProperty tp : taskProperties) {
            if (tp.getName().equalsIgnoreCase("BackupFile")) {
                relativeBackupPath = tp.getValue();
            } else if (tp.getName().equalsIgnoreCase("DBName")) {
                dbName = tp.getValue();
            } else if (tp.getName().equalsIgnoreCase("DBServerInstanceID")) {
                dbServerInstanceID = tp.getValue();
            } else if (tp.getName().equalsIgnoreCase("Overwrite")) {
                overwrite = tp.getValue();
            } else if (tp.getName().equalsIgnoreCase("StorageMountPoint")) {
                storageMountPoint = tp.getValue();
            } else if (tp.getName().equalsIgnoreCase("StorageURI")) {
                storageUri = tp.getValue();
            }
        }

        // Declared outside try so that finally can close them; both are still null if a check
        // fails before the connection is made.
        Connection conn = null;
        Statement stmt = null;

        try {
        	if(!ValueChecker.checkDatabaseName(dbName)) {
        		throw new ODataServiceException(810, new Object[]{dbName});
        	}	
            // The instance lookup runs before the storage checks, so an unknown ID reports 801
            // even when the paths are also blank.
            DBServerInstance dbInstance = getBOEntityManager()
                    .find(DBServerInstance.class,
                            Integer.valueOf(dbServerInstanceID));

            if (dbInstance == null) {
                throw new ODataServiceException(
                        801, new Object[]{dbServerInstanceID});
            }

            if (StringUtils.isBlank(storageMountPoint)) {
                throw new ODataServiceException(8213);
            }

            if (StringUtils.isBlank(storageUri)) {
                throw new ODataServiceException(8212);
            }
            
            if (StringUtils.isBlank(relativeBackupPath)) {
                // The error carries the blank path value itself.
                throw new ODataServiceException(9029, new Object[]{relativeBackupPath});
            }
            // Same rule as the SQL Server restore: only null or "false" in any case blocks an
            // existing database.
            if ((overwrite == null || overwrite
                    .equalsIgnoreCase("FALSE"))
                    && dbInstanceService.checkDatabaseExist(dbInstance, dbName)) {
                throw new ODataServiceException(
                        2104, new Object[]{dbName});
            }

            // The same relative backup path is joined to both the mount point and the URI, because
            // the backup is reached differently below.
            String backupPathWithMountPoint = PathUtil.join(storageMountPoint, relativeBackupPath);
            String backupPathWithUri = PathUtil.join(storageUri, relativeBackupPath);
            
            String oldDbName = "";
            // On Linux, this process reads the backup through the mount point; on any other OS,
            // through the URI.
            if (Utils.getOs() == Enums.OS.Linux) {
                oldDbName = BackupFileHelper.getHanaDbName(backupPathWithMountPoint);
            } else {
                oldDbName = BackupFileHelper.getHanaDbName(backupPathWithUri);
            }

            // HANA is always given the mount-point form converted by toLinuxPath, whatever OS this
            // process runs on.
            String backupPathHANA = PathUtil.toLinuxPath(backupPathWithMountPoint);
            // Fixed thread count passed to the import statement.
            int cores = 10;
            conn = createConn(dbInstance);
            stmt = conn.createStatement();
            // quotes are doubled inside the SQL literal and identifiers
            String quotedOldDbName = StringUtils.replace(oldDbName, "\"", "\"\"");
            // With old schema SBODEMOUS, path /mnt/b/exp and dbName "mycomp", this builds: import
            // "SBODEMOUS"."*" as binary from '/mnt/b/exp' with ignore existing threads 10 rename
            // schema "SBODEMOUS" to "MYCOMP". The target name is uppercased.
            String sqlStr = "import \"" + quotedOldDbName + "\".\"*\" as binary from '" + StringUtils.replace(backupPathHANA, "'", "''") + "' with ignore existing threads " + cores + " rename schema \"" + quotedOldDbName + "\" to \"" + dbName.toUpperCase() + "\"";
            		
            if(logger.isInfoEnabled()){
            	logger.info("execute sql: " + sqlStr);
            }
            // The import runs synchronously; the task is marked successful only after it returns
            // without an exception.
            stmt.execute(sqlStr);

            beginTaskTransaction();
            task.setErrorCode("0");
            task.setEndTime(new Date());
            task.setProgressPercentage(100);
            task.setStatus("Successful");
            commitTaskTransaction();
            logger.info("Finished: " + task.getTaskType());

            EventLogger.logEventDetail(EventLogger.Level.Info, getEventId(), task.getDescription(), null, null);
        } catch (Throwable e) {
            beginTaskTransaction();
            String message = TaskUtil.logError(e, task);
            commitTaskTransaction();
            logger.error(
                    LogUtils.getCurMethod()
                            + "executing RestoreHANADB task failed::", e);
            EventLogger.logEventDetail(EventLogger.Level.Error, getEventId(), task.getDescription(), message, null);
        } finally {
            // Runs on both success and failure, so the HANA connection opened by createConn is
            // handed back in every case.
            JDBCUtils.close(conn, stmt);
        }
    }

    /**
     * Builds a new HANA connection from the instance record, passing null as the second argument
     * and the factory's default timeout.
     */
    private Connection createConn(DBServerInstance dbserver) throws SQLException {

        DBConnectionHANACreator hanaConnCreator = new DBConnectionHANACreator();
        return hanaConnCreator.createConnection(dbserver, null, DBConnectionFactory.DEFAULT_TIMEOUT);

    }

}
