/*
 * Restores a SQL Server database from a backup file as one step of a task. execute reads the
 * task's properties and validates the database name, the storage URI, the server instance and the
 * overwrite rule. It then connects to the instance's master database and asks the server for its
 * default data and log folders. It counts the backup sets in the file, lists the files of the last
 * set, and builds one RESTORE DATABASE statement that moves each file into those folders under the
 * new name. A finished restore marks the task successful; any Throwable is recorded on the task
 * and in the event log and is not rethrown.
 */
package com.sap.businessone.sld.taskoperation;

import com.sap.businessone.dbconnection.ExternalDBConnection;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.sld.function.DBInstanceService;
import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.TaskProperty;
import com.sap.businessone.sld.taskframework.util.TaskUtil;
import com.sap.businessone.sld.utils.EventLogger;
import com.sap.businessone.sld.utils.LogUtils;
import com.sap.businessone.sld.utils.PathUtil;
import com.sap.businessone.sld.utils.ValueChecker;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestoreDBOperation extends RestoreDBOperationBase {

    private final Logger logger = LoggerFactory
            .getLogger(RestoreDBOperation.class);
    
    /**
     * Used only for the existence check that decides whether an existing database may be replaced.
     */
    private DBInstanceService dbInstanceService = WebContext
            .getBeanFactory().getBean(DBInstanceService.class);
    /**
     * T-SQL batch that returns one row with InstallationPath and LogFilePath. It first reads the
     * DefaultData and DefaultLog registry values; if either is empty, it walks the SqlArg0,
     * SqlArg1, … startup parameters until one is missing. It keeps the folder part of the -d and
     * -l entries as fallbacks, e.g. "-dC:\SQL\DATA\master.mdf" becomes "C:\SQL\DATA".
     */
    private static final String selectValuesSql = "declare @SmoDefaultFile nvarchar(512)\r\n"
            + "exec master.dbo.xp_instance_regread N'HKEY_LOCAL_MACHINE', N'Software\\Microsoft\\MSSQLServer\\MSSQLServer', N'DefaultData', @SmoDefaultFile OUTPUT\r\n"
            + "declare @SmoDefaultLog nvarchar(512)\r\n"
            + "exec master.dbo.xp_instance_regread N'HKEY_LOCAL_MACHINE', N'Software\\Microsoft\\MSSQLServer\\MSSQLServer', N'DefaultLog', @SmoDefaultLog OUTPUT\r\n"
            + "IF ISNULL(@SmoDefaultFile,N'') = N'' or ISNULL(@SmoDefaultLog,N'') = N''\r\n"
            + "begin\r\n"
            + "declare @RegPathParams sysname\r\n"
            + "declare @Arg sysname\r\n"
            + "declare @Param sysname\r\n"
            + "declare @MasterPath nvarchar(512)\r\n"
            + "declare @LogPath nvarchar(512)\r\n"
            + "declare @n int\r\n"
            + "select @n=0\r\n"
            + "select @RegPathParams=N'Software\\Microsoft\\MSSQLServer\\MSSQLServer\\Parameters'\r\n"
            + "select @Param='dummy'\r\n"
            + "while(not @Param is null)\r\n"
            + "begin\r\n"
            + "      select @Param=null\r\n"
            + "      select @Arg='SqlArg'+convert(nvarchar,@n)\r\n"
            + "      exec master.dbo.xp_instance_regread N'HKEY_LOCAL_MACHINE', @RegPathParams, @Arg, @Param OUTPUT\r\n"
            + "      if(@Param like '-d%')\r\n"
            + "      begin\r\n"
            + "            select @Param=substring(@Param, 3, 255)\r\n"
            + "            select @MasterPath=substring(@Param, 1, len(@Param) - charindex('\\', reverse(@Param)))\r\n"
            + "      end\r\n"
            + "      else if(@Param like '-l%')\r\n"
            + "      begin\r\n"
            + "            select @Param=substring(@Param, 3, 255)\r\n"
            + "            select @LogPath=substring(@Param, 1, len(@Param) - charindex('\\', reverse(@Param)))\r\n"
            + "      end\r\n" + "      select @n=@n+1\r\n" + "end\r\n"
            + "IF ISNULL(@SmoDefaultFile,N'') = N'' SET @SmoDefaultFile = @MasterPath\r\n"
            + "IF ISNULL(@SmoDefaultLog,N'') = N'' SET @SmoDefaultLog = @LogPath\r\n"
            + "end\r\n" 
            + "SELECT\r\n"
            + "@SmoDefaultFile AS [InstallationPath],\r\n"
            + "@SmoDefaultLog AS [LogFilePath]\r\n";

    @Override
    public void execute() {
        EntityManager em = this.getTaskEntityManager();
        Task task = em.find(Task.class, this.getTaskId());
        task.setStartTime(new Date());

        logger.info("Executing: " + task.getTaskType());

        List<TaskProperty> taskProperties = task.getTaskProperties();
        String dbName = null;
        String backupFile = null;
        String dbServerInstanceID = null;
        String overwrite = null;
        String storageUri = null;

        // Names match case-insensitively, a name given twice keeps its last value, and unknown
        // names are ignored; absent properties stay null.
        for (TaskProperty tp : taskProperties) {
            if (tp.getName().equalsIgnoreCase("BackupFile")) {
                backupFile = tp.getValue();
            } else if (tp.getName().equalsIgnoreCase("DBName")) {
                dbName = tp.getValue();
            } else if (tp.getName().equalsIgnoreCase("DBServerInstanceID")) {
                dbServerInstanceID = tp.getValue();
            } else if (tp.getName().equalsIgnoreCase("Overwrite")) {
                overwrite = tp.getValue();
            } else if (tp.getName().equalsIgnoreCase("StorageURI")){
                storageUri = tp.getValue();
            }
        }
        try {
        	// Each check throws an ODataServiceException that the catch block below records on the
        	// task, so no connection is opened for a bad request.
        	if(!ValueChecker.checkDatabaseName(dbName)) {
        		throw new ODataServiceException(810, new Object[]{dbName});
        	}
        	
        	if (StringUtils.isBlank(storageUri)) {
        		throw new ODataServiceException(8211);
        	}
        	
            // A null or non-numeric DBServerInstanceID makes Integer.valueOf throw
            // NumberFormatException, which also ends in the catch block.
            DBServerInstance dbInstance = getBOEntityManager()
                    .find(DBServerInstance.class,
                            Integer.valueOf(dbServerInstanceID));

            if (dbInstance == null) {
                throw new ODataServiceException(
                        801, new Object[]{dbServerInstanceID});
            }

            // Only a null value or "false" in any case blocks an existing database with error
            // 2104; any other value, e.g. "TRUE" or "yes", lets the restore replace it.
            if ((overwrite == null || overwrite
                    .equalsIgnoreCase("FALSE"))
                    && dbInstanceService.checkDatabaseExist(dbInstance, dbName)) {
                throw new ODataServiceException(
                        2104, new Object[]{dbName});
            }

            // Connects to master rather than the target database, which may not exist yet or is
            // about to be replaced.
            ExternalDBConnection edbc = new ExternalDBConnection(
                    dbInstance.getName(), "master",
                    dbInstance.getUserName(), dbInstance.getPassword());
            Connection dbConn = null;
            
            if(dbInstance.getIsTrustedConnection()){
            	dbConn = edbc.connectTrustedDB();	
            }else{
            	dbConn = edbc.connectDB();
            }
            // BackupFile is relative to StorageURI; the joined path is opened by the database
            // server itself, not by this process.
            backupFile = PathUtil.join(storageUri, backupFile);
            // Index 0 is the data folder and index 1 the log folder; both are read before the
            // restore so every moved file lands in the instance's defaults.
            String[] newfolders = getDataLogFolder(dbConn.createStatement());

            PreparedStatement ps = dbConn
                    .prepareStatement("restore HEADERONLY FROM DISK = ?");
            ps.setNString(1, backupFile);
            ResultSet rs = ps.executeQuery();
            // HEADERONLY returns one row per backup set, so a file holding three appended backups
            // gives lastFileID = 3 and the restore below uses WITH FILE = 3.
            int lastFileID = 0;

            // the last backup set in the file is the one restored
            while(rs.next()) {
                lastFileID++;
            }
            rs.close();
            ps.close();

            String logicalName = null;
            String physicalName = null;
            String newPhysicalName = null;

            // For the chosen set, this returns one row per database file, with its logical name,
            // its physical name and its type.
            ps = dbConn.prepareStatement("restore FileListonly FROM DISK = ? WITH FILE = ?");
            ps.setNString(1, backupFile);
            ps.setInt(2, lastFileID);
            rs = ps.executeQuery();
            int lastDotIdx = 0;
            // Data files and all other files are numbered separately, so each group starts at 0.
            int suffixD = 0;
            int suffixL = 0;
            String moveStr = "";
            while (rs.next()) {
                String suffix = null;
                String folder;
                
                // Type "D" goes to the data folder; any other type goes to the log folder.
                if (rs.getString("Type").equals("D")) {
                	suffix = String.valueOf(suffixD);
                	suffixD++;
                	folder = newfolders[0];
                } else {
                	suffix = String.valueOf(suffixL);
                	suffixL++;
                	folder = newfolders[1];
                }
                
                logicalName = rs.getString("LogicalName");
                physicalName = rs.getString("Physicalname");
                // Only the extension of the old file is kept: with dbName SBO_NEW,
                // "C:\old\SBO.mdf" becomes "D:\Data\SBO_NEW_0.mdf", and the first log file
                // "E:\Log\SBO_NEW_0.ldf". A name without a dot gives index -1, and substring then
                // throws into the catch block.
                lastDotIdx = physicalName.lastIndexOf(".");
                newPhysicalName = folder + "\\" + dbName + "_" + suffix + physicalName.substring(lastDotIdx);
                // single quotes are doubled inside the SQL string literals
                moveStr += ",move '" + StringUtils.replace(logicalName, "'", "''") + "' to '"
                        + StringUtils.replace(newPhysicalName, "'", "''") + "'";
            }

            // An empty moveStr means the file list had no rows, so error 2105 is raised before any
            // restore runs.
            if (moveStr.length() == 0) {
            	throw new ODataServiceException(2105);
            }
            ps.close();
            
            // Each move clause starts with a comma, so it attaches straight after the "replace"
            // option, e.g. "... WITH FILE = 3, replace ,move 'SBO' to 'D:\Data\SBO_NEW_0.mdf',move
            // ...".
            StringBuffer sql = new StringBuffer("use master; restore DATABASE [");
            
            sql.append(dbName).append("] from DISK='").append(StringUtils.replace(backupFile, "'", "''"))
            	.append("' WITH FILE = ").append(lastFileID)
            	.append(", replace ").append(moveStr);

            logger.info(sql.toString());
            // The restore runs synchronously on this connection; the task is marked successful
            // only after it returns.
            dbConn.createStatement().executeUpdate(sql.toString());
            dbConn.close();

            // The success fields are written and committed in their own task transaction, after
            // the restore has finished.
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
                            + "executing RestoreDB task failed::", e);
            EventLogger.logEventDetail(EventLogger.Level.Error, getEventId(), task.getDescription(), message, null);
        }
    }

    // Reads the default data and log folders of this SQL Server instance
    private static String[] getDataLogFolder(Statement stmt) throws SQLException {
        // The loop keeps the values of the last row; the batch yields a single row, and both
        // entries stay null if there is none.
        String[] folders = new String[2];
        ResultSet rs = stmt.executeQuery(selectValuesSql);
        while (rs.next()) {
            folders[0] = rs.getString(1);
            folders[1] = rs.getString(2);
        }
        return folders;
    }
}
