/*
 * Restores a SQL Server company database from a backup file, then aligns its version with a
 * service unit. `execute` gathers the task properties and connects to the master database of the
 * chosen instance. Unless overwrite is allowed, it rejects a name that already exists. It finds
 * the default data and log folders, picks the last backup set in the file and moves every file
 * into those folders under new names, then runs RESTORE. Next it compares versions: a newer
 * database is dropped and the task fails, while an older one is upgraded by running
 * `UpgradeCompanyDB` with the same task ID. The outcome is recorded on the task, and the master
 * connection is closed in `finally`.
 */
package com.sap.businessone.sld.taskoperation;

import com.sap.businessone.dbconnection.ExternalDBConnection;
import com.sap.businessone.dboperation.CompanyDBOperationHelper;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.sld.constants.ErrorConstant;
import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.businessone.sld.model.SUnit;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.TaskProperty;
import com.sap.businessone.sld.taskframework.core.TaskOperation;
import com.sap.businessone.sld.taskframework.util.TaskUtil;
import com.sap.businessone.sld.utils.EventLogger;
import com.sap.businessone.sld.utils.JDBCUtils;
import com.sap.businessone.sld.utils.LogUtils;
import com.sap.businessone.sld.utils.ValueChecker;
import com.sap.businessone.sld.utils.VersionHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestoreAndUpgrade extends TaskOperation {
	private final Logger logger = LoggerFactory.getLogger(RestoreAndUpgrade.class);
	/**
	 * Resolved from the bean factory when the object is constructed. It is used only to read the
	 * version of the restored database.
	 */
	private CompanyDBOperationHelper companyhelper = WebContext.getBeanFactory().getBean(CompanyDBOperationHelper.class) ;	
	/**
	 * T-SQL that reads the instance's DefaultData and DefaultLog registry values. If either is
	 * empty, it walks the startup parameters SqlArg0, SqlArg1, ... until one is missing, taking
	 * the folder of the "-d" (data) and "-l" (log) entries. For example, "-dC:\Data\master.mdf"
	 * becomes "C:\Data\master.mdf" and is cut at the last backslash to "C:\Data". It returns one
	 * row: InstallationPath, LogFilePath.
	 */
	private static final String selectValuesSql = "declare @SmoDefaultFile nvarchar(512)\r\n" + 
			"exec master.dbo.xp_instance_regread N'HKEY_LOCAL_MACHINE', N'Software\\Microsoft\\MSSQLServer\\MSSQLServer', N'DefaultData', @SmoDefaultFile OUTPUT\r\n" + 
			"declare @SmoDefaultLog nvarchar(512)\r\n" + 
			"exec master.dbo.xp_instance_regread N'HKEY_LOCAL_MACHINE', N'Software\\Microsoft\\MSSQLServer\\MSSQLServer', N'DefaultLog', @SmoDefaultLog OUTPUT\r\n" + 
			"IF ISNULL(@SmoDefaultFile,N'') = N'' or ISNULL(@SmoDefaultLog,N'') = N''\r\n" + 
			"begin\r\n" + 
			"declare @RegPathParams sysname\r\n" + 
			"declare @Arg sysname\r\n" + 
			"declare @Param sysname\r\n" + 
			"declare @MasterPath nvarchar(512)\r\n" + 
			"declare @LogPath nvarchar(512)\r\n" + 
			"declare @n int\r\n" + 
			"select @n=0\r\n" + 
			"select @RegPathParams=N'Software\\Microsoft\\MSSQLServer\\MSSQLServer\\Parameters'\r\n" + 
			"select @Param='dummy'\r\n" + 
			"while(not @Param is null)\r\n" + 
			"begin\r\n" + 
			"      select @Param=null\r\n" + 
			"      select @Arg='SqlArg'+convert(nvarchar,@n)\r\n" + 
			"      exec master.dbo.xp_instance_regread N'HKEY_LOCAL_MACHINE', @RegPathParams, @Arg, @Param OUTPUT\r\n" + 
			"      if(@Param like '-d%')\r\n" + 
			"      begin\r\n" + 
			"            select @Param=substring(@Param, 3, 255)\r\n" + 
			"            select @MasterPath=substring(@Param, 1, len(@Param) - charindex('\\', reverse(@Param)))\r\n" + 
			"      end\r\n" + 
			"      else if(@Param like '-l%')\r\n" + 
			"      begin\r\n" + 
			"            select @Param=substring(@Param, 3, 255)\r\n" + 
			"            select @LogPath=substring(@Param, 1, len(@Param) - charindex('\\', reverse(@Param)))\r\n" + 
			"      end\r\n" + 
			"      select @n=@n+1\r\n" + 
			"end\r\n" + 
			"IF ISNULL(@SmoDefaultFile,N'') = N'' SET @SmoDefaultFile = @MasterPath\r\n" + 
			"IF ISNULL(@SmoDefaultLog,N'') = N'' SET @SmoDefaultLog = @LogPath\r\n" + 
			"end\r\n" + 
			"SELECT\r\n" + 
			"@SmoDefaultFile AS [InstallationPath],\r\n" + 
			"@SmoDefaultLog AS [LogFilePath]\r\n";
	
	@Override
	public void execute() {
		EntityManager em = getTaskEntityManager();
		Task task = em.find(Task.class, getTaskId());		
		task.setStartTime(new Date());
		logger.info("Executing: " + task.getTaskType() );
		List<TaskProperty> taskProperties = task.getTaskProperties();
		String dbName = null;
    	String backupFile = null;
    	String dbServerInstanceID = null;
    	String overwrite = null;
    	String hostingUnitID = null;
    	// Property names match case-insensitively, and a later property with the same name
    	// overwrites an earlier one. Any missing property stays null; for instance, a null
    	// instance ID makes `Integer.valueOf` throw below.
    	for (TaskProperty tp : taskProperties)
    	{
    		if (tp.getName().equalsIgnoreCase("BackupFile"))
    			backupFile = tp.getValue();
    		else if (tp.getName().equalsIgnoreCase("DBName"))
    			dbName = tp.getValue();
    		else if (tp.getName().equalsIgnoreCase("DBServerInstanceID"))
    			dbServerInstanceID = tp.getValue();
    		else if (tp.getName().equalsIgnoreCase("Overwrite"))
    			overwrite = tp.getValue();
    		else if (tp.getName().equalsIgnoreCase("ServiceUnitID"))
    			hostingUnitID = tp.getValue();
    		else if (tp.getName().equalsIgnoreCase("DBName"))
    			dbName = tp.getValue();

    	}
	
		Connection dbConn = null;
		try {		
			//Check the Company DB name
    		if(!ValueChecker.checkDatabaseName(dbName)){
    			throw new ODataServiceException(810, dbName);
    		}
			
			DBServerInstance dbInstance = getBOEntityManager().find(DBServerInstance.class, Integer.valueOf(dbServerInstanceID));
			if(dbInstance==null)
				throw new ODataServiceException(ErrorConstant.DBInstanceNotExists, dbServerInstanceID);
			ExternalDBConnection edbc = new ExternalDBConnection(dbInstance.getName(), "master", dbInstance.getUserName(), dbInstance.getPassword());
			// Uses a trusted connection or the stored user name and password, as configured on the
			// instance.
			if(dbInstance.getIsTrustedConnection()){
				dbConn = edbc.connectTrustedDB();
			} else {
				dbConn = edbc.connectDB();
			}
			
			// Only a missing value or "FALSE" (any case) triggers the existence check; any other
			// value allows the restore to replace an existing database. A row found in
			// sysdatabases throws 2104.
			if(overwrite == null || overwrite.equalsIgnoreCase("FALSE")){
				PreparedStatement ps = dbConn.prepareStatement("select 1 From master.dbo.sysdatabases where name = ?");
				ps.setNString(1, dbName);
				ResultSet rs1 = ps.executeQuery();
				if(rs1.next()){
					throw new ODataServiceException(2104, dbName);
				}
				ps.close();
			}
			
			// `newfolders[0]` holds the data folder and `newfolders[1]` the log folder.
			String[] newfolders = getDataLogFolder(dbConn.createStatement());
			//get last file info
			PreparedStatement ps = dbConn.prepareStatement("restore HEADERONLY FROM DISK = ?");
			ps.setNString(1, backupFile);
			ResultSet rs = ps.executeQuery();
			// RESTORE HEADERONLY returns one row per backup set, so the count is the position of
			// the last set. For example, three sets give WITH FILE = 3. An empty result leaves the
			// value at 0.
			int lastFileID = 0;
			while(rs.next()){
				lastFileID ++;
				
			}
			rs.close();
			ps.close();
			String logicalName = null, physicalName = null, newPhysicalName = null;
			// Get the movestrings
			ps = dbConn.prepareStatement("restore FileListonly FROM DISK = ? WITH FILE = ?");
			ps.setNString(1, backupFile);
			ps.setInt(2, lastFileID);
			rs = ps.executeQuery();
			// Data and log files keep separate counters, so each type is numbered from 0.
			int lastDotIdx = 0;
			int suffixD = 0;
			int suffixL = 0;
			String moveStr = "";
			while(rs.next()){
				String suffix = null;
				String folder = null;
				// Type "D" files go to the data folder with the data counter; any other type goes
				// to the log folder with the log counter.
				if(rs.getString("Type").equals("D")){
					suffix = String.valueOf(suffixD++);
					folder = newfolders[0];
				}else{
					suffix = String.valueOf(suffixL++);
					folder = newfolders[1];
				}
				logicalName = rs.getString("LogicalName");
				physicalName = rs.getString("Physicalname");
				lastDotIdx = physicalName.lastIndexOf(".");
				// For example, with dbName "SBO", data folder "D:\Data" and physical name
				// "X:\old\demo.mdf", the result is "D:\Data\SBO_0.mdf". A physical name without a
				// dot makes `substring(-1)` throw.
				newPhysicalName = folder + "\\" + dbName + "_" + suffix + physicalName.substring(lastDotIdx);
				// Each clause starts with a comma so it can follow "replace" directly. Quotes in
				// both names are doubled.
				moveStr = moveStr + ",move '" + escapeSqlLiteral(logicalName) + "' to '" + escapeSqlLiteral(newPhysicalName) +"'";
			}
			// An empty file list means there is nothing to move, and the task fails with 2105.
			if(moveStr.length() == 0)
				throw new ODataServiceException(2105);
			
			ps.close();
			// The database name goes inside brackets unescaped; it was checked by
			// `checkDatabaseName` above.
			StringBuffer sql = new StringBuffer("use master; restore DATABASE [" );
			// The result looks like `use master; restore DATABASE [SBO] from DISK='...' WITH FILE
			// = 3, replace ,move 'a' to 'b'`. REPLACE is always included.
			sql.append(dbName).append("] from DISK='").append(escapeSqlLiteral(backupFile)).append("' WITH FILE = ").append(lastFileID).append(", replace ").append(moveStr)	;
			logger.info(sql.toString());
			dbConn.createStatement().executeUpdate(sql.toString());
			// This connection is closed here, and the `finally` block passes it to
			// `JDBCUtils.close` again.
			dbConn.close();
			
			Connection con = null;
			// Check the version
			if (!ValueChecker.checkDatabaseName(dbName)) {
				throw new ODataServiceException(810, dbName);
			}
			SUnit hu = getBOEntityManager().find(SUnit.class, Integer.valueOf(hostingUnitID));
			if (hu == null)
				throw new ODataServiceException(8006, hostingUnitID);
			
			// Dots are removed from the service unit version before it is compared with the
			// database version string.
			String hostingUnitVersion = hu.getVersion().replace(".", "");

			// A transient `CompanyDB` is built only to carry the name and instance for the version
			// lookup; it is never persisted.
			CompanyDB companyDB = new CompanyDB();			
			companyDB.setName(dbName);
			companyDB.setDbSvrInstance(dbInstance);	
			String dbVersion = companyhelper.retrieveCompanyDBVersion(companyDB);
			
			logger.info("Compare version");
			// A positive result means the database is newer, a negative one means the service unit
			// is newer, and zero needs no further action.
			int versiondif = VersionHelper.compareCompanyHostingUnit(dbVersion,
					hostingUnitVersion);
			
			if (versiondif > 0) { //Company DB version is later
				// A new connection is opened to the restored database. "use master" switches this
				// session away from that database before it is dropped.
				edbc = new ExternalDBConnection(dbInstance.getName(), dbName, dbInstance.getUserName(), dbInstance.getPassword());
				con = dbInstance.getIsTrustedConnection() ? edbc.connectTrustedDB() : edbc.connectDB();
				Statement stmt = con.createStatement(); // Drop the database
				stmt.executeUpdate("use master; Drop database [" + dbName + "]");
				
				con.close();
				throw new ODataServiceException(2106);// hosting unit is older
														// than the company db																
			} else if (versiondif < 0) { //hosting unit version is later
				// The upgrade runs synchronously with this task's ID, so it works from the same
				// task record.
				UpgradeCompanyDB upgrade = new UpgradeCompanyDB();
				upgrade.setTaskId(getTaskId());
				upgrade.execute();
			}

			beginTaskTransaction();
			task.setErrorCode("0");
			task.setEndTime(new Date());
			task.setProgressPercentage(100);
			task.setStatus("Successful");
			commitTaskTransaction();
			logger.info("Finished: " + task.getTaskType() );
			EventLogger.logEventDetail(EventLogger.Level.Info, getEventId(), task.getDescription(), null, null);
		} catch (Throwable e) {
			
			beginTaskTransaction();
			String message = TaskUtil.logError(e, task);
			commitTaskTransaction();
			logger.error(LogUtils.getCurMethod() + "executing RestoreAndUpgrade task failed::", e);
			EventLogger.logEventDetail(EventLogger.Level.Error, getEventId(), task.getDescription(), message, null);
		} finally {
			// Closes the master connection on every path, including when an exception is thrown
			// before the explicit close.
			JDBCUtils.close(dbConn);
		} 
	}
	
	// doubles single quotes so the value stays inside a quoted SQL literal
	private static String escapeSqlLiteral(String value){
		// For example, "O'Neil" becomes "O''Neil", and null stays null.
		return value == null ? null : value.replace("'", "''");
	}
	
	private static String[] getDataLogFolder(Statement stmt)throws SQLException{
		// Index 0 gets InstallationPath and index 1 gets LogFilePath. If the query returns no
		// rows, both stay null; if it returns several, the last row wins.
		String[] folders = new String[2];
		ResultSet rs = stmt.executeQuery(selectValuesSql);
		while(rs.next()){
			folders[0] = rs.getString(1);
			folders[1] = rs.getString(2);
		}
		return folders;
	}
}
