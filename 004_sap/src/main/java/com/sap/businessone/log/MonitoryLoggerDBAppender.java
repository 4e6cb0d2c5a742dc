/*
 * Records replication monitoring errors in the MONITOR table of the COMMON schema and reads them
 * back, creating the table from a bundled SQL script when the class loads if it is missing. Each
 * public method resolves a target schema to server and company names through the company and
 * source-database configuration, then opens and closes its own COMMON connection. Rows carry a
 * VALID flag: saves write 1, clears set 0, and loads return only the newest row still valid. All
 * public methods synchronize on the one shared instance.
 */
package com.sap.businessone.log;

import com.sap.businessone.config.CompanyConfig;
import com.sap.businessone.config.SourceDBConfig;
import com.sap.businessone.dataconnection.DataSourceManager;
import com.sap.businessone.dbutil.DBUtility;
import com.sap.businessone.dbutil.HanaDBUtility;
import com.sap.businessone.jdbc.JDBCUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MonitoryLoggerDBAppender
{
	private final static Log logger = LogFactory.getLogger(MonitoryLoggerDBAppender.class);
	public static final String SCHEMA_NAME = "COMMON";
	public static final String MONITOR_TABLE = "MONITOR";
	private static final CompanyConfig COMP_CFG = new CompanyConfig();
    private static final SourceDBConfig SRCDB_CFG = new SourceDBConfig();
	private static final MonitoryLoggerDBAppender singleton = new MonitoryLoggerDBAppender();
	/**
	 * The new ID is one above the current maximum, and IFNULL gives the first row of an empty
	 * table ID 1; the five parameters are server, company, category, error name and detail, and
	 * VALID starts at 1.
	 */
	private static final String INSERT_MONITOR_SQL = "INSERT INTO MONITOR " 
                                                + " SELECT IFNULL(MAX(ID), 0) + 1, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP, 1 FROM MONITOR";
	private static final String CLEAR_MONITOR_ERROR_VALID_SQL = "UPDATE MONITOR SET VALID=0 WHERE SNAME=? AND CMPNAME=? AND ERRCATEGORY=?";
	private static final String READ_LAST_ERROR_SQL = "SELECT ERRTYPE, ERRMSG, CREATETIME FROM MONITOR " +
			" WHERE SNAME=? AND CMPNAME=? AND ERRCATEGORY=? AND VALID=1 ORDER BY ID DESC";
	
	/**
	 * Parameters are server, company, the referenced MONITOR ID and the gap text; REPGAP IDs use
	 * the same max-plus-one rule.
	 */
	private static final String ADD_GAP_SQL = "INSERT INTO REPGAP" +
			" SELECT IFNULL(MAX(ID), 0) + 1, ?, ?, ?, ?, CURRENT_TIMESTAMP FROM REPGAP";
	
	private static final String READ_MAX_MONITOR_ID_SQL = "SELECT IFNULL(MAX(ID), 0) FROM MONITOR";
	
	static{
		// Runs once when the class loads, before the singleton is handed out; a failed creation is
		// only logged and loading still completes.
		DBUtility dbUtility = new HanaDBUtility();
		boolean existed = dbUtility.isTableExists(SCHEMA_NAME, MONITOR_TABLE);
		if(!existed)
		{
			logger.info(String.format("The table %s.%s doesn't existed in the HANA database. It will be created now", SCHEMA_NAME, MONITOR_TABLE));
			boolean created = dbUtility.createDBObject(SCHEMA_NAME, "/com/sap/businessone/log/create_common_monitor_table.sql");
			if(!created)
			{
				logger.error(String.format("Failed to cretae the table %s.%s ", SCHEMA_NAME, MONITOR_TABLE));
			}
		}
		else
		{
			logger.info(String.format("Table %s.%s already exited in the HANA database.", SCHEMA_NAME, MONITOR_TABLE));
		}
	}
	
	static String getServerName(String targetSchema)
	{
		Map<String,String> compInfo = COMP_CFG.getCompanyInfoBySchema(targetSchema);
        // Two lookups: schema to company row, then its numeric SID to the source server row; a
        // missing or non-numeric SID makes parseInt throw NumberFormatException, which callers do
        // not catch because they call this outside their try blocks.
        int sid = Integer.parseInt(compInfo.get(CompanyConfig.COMP_CONFIG_COLUMN.SID.name()));
        Map<String,String> srvInfo = SRCDB_CFG.getSrvInfo(sid);
		return srvInfo.get(SourceDBConfig.SRCDB_CONFIG_COLUMN.NAME.name());
	}
	
	static String getCompName(String targetSchema)
	{
		Map<String,String> compInfo = COMP_CFG.getCompanyInfoBySchema(targetSchema);
		return compInfo.get(CompanyConfig.COMP_CONFIG_COLUMN.COMPANYNAME.name());
	}
	
	public static MonitoryLoggerDBAppender getInstance()
	{
		return singleton;
	}
	
	/**
	 * IMCE usr is used to connect the COMMON schema 
	 */
	public synchronized boolean saveMonitorLogToDB(String targetSchema, MonitoryLogger.MONITOR_ERROR error, String detail)
	{
		Connection conn = null;
		PreparedStatement ps = null;
		// Names are resolved before the try, so a configuration lookup failure propagates instead
		// of returning false.
		String compName = MonitoryLoggerDBAppender.getCompName(targetSchema);
		String serverName = MonitoryLoggerDBAppender.getServerName(targetSchema);
		try {
			conn = DataSourceManager.getIMCEServerConnection("COMMON");
			// With auto-commit on, the single insert is committed as soon as execute returns.
			conn.setAutoCommit(true);
			ps = conn.prepareStatement(INSERT_MONITOR_SQL);
			ps.setString(1, serverName);
			ps.setString(2, compName);
			ps.setString(3, error.category.name());
			ps.setString(4, error.name());
			ps.setString(5, detail);
			logger.info(String.format("Persist the Monitor log: serverName [%s], company Name [%s], category [%s], detail [%s]", 
					serverName, compName, error.category, detail));
			ps.execute();
			return true;
		} catch (SQLException e) {
			logger.error(e);
		}
		finally{
			JDBCUtil.close(conn, ps);
		}
		return false;
	}
	
	public synchronized boolean saveGAPMonitorLogToDB(String targetSchema, String gap)
	{
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		// Highest MONITOR ID seen before this method's own insert; stays 0 on an empty table.
		int maxID = 0;
		String compName = MonitoryLoggerDBAppender.getCompName(targetSchema);
		String serverName = MonitoryLoggerDBAppender.getServerName(targetSchema);
		try {
			conn = DataSourceManager.getIMCEServerConnection("COMMON");
			// Auto-commit is off so the MONITOR and REPGAP rows are committed together at the end,
			// or both rolled back on an SQLException.
			conn.setAutoCommit(false);
			ps = conn.prepareStatement(READ_MAX_MONITOR_ID_SQL);
			rs = ps.executeQuery();
			if(rs.next())
			{
				maxID = rs.getInt(1);
			}
			rs.close();
			ps.close();
			ps = conn.prepareStatement(INSERT_MONITOR_SQL);
			ps.setString(1, serverName);
			ps.setString(2, compName);
			ps.setString(3, MonitoryLogger.Category.DATA_COMPARE.name());
			ps.setString(4, MonitoryLogger.MONITOR_ERROR.DATA_COMPARE_GAP_FOUND.name());
			// The detail column gets the generated text for the gap-found error; the gap itself
			// goes to REPGAP.
			ps.setString(5, MonitoryLogger.toLogContent(MonitoryLogger.MONITOR_ERROR.DATA_COMPARE_GAP_FOUND, false));
			ps.execute();
			ps.close();
			
			ps = conn.prepareStatement(ADD_GAP_SQL);
			ps.setString(1, serverName);
			ps.setString(2, compName);
			/**
			 * Add the gap log to REPGAP in the same transaction as the
			 * monitor record it references
			 */
			maxID = maxID + 1;
            // The referenced ID is the maximum read above plus one, matching the MAX(ID)+1 the
            // monitor insert produced when no other row was written in between; for example a max
            // of 7 gives monitor row 8 and a REPGAP row pointing to 8.
            ps.setInt(3, maxID);
            ps.setString(4,gap);
		    ps.execute();
		    ps.close();
		    logger.info(String.format("Insert new record [id=%d, serverName=%s, companyName=%s, category=DATA_COMPARE, category=DATA_COMPARE_GAP_FOUND]"
		    		+ " into Table Monitor", maxID, serverName, compName));
		    logger.info(String.format("Insert new record [mid=%d, gap=%s]",  maxID,gap));
			conn.commit();
			
			return true;
		} catch (SQLException e) {
			// Undoes the monitor insert when a later step failed, so no half-written pair is
			// committed.
			JDBCUtil.rollback(conn);
			logger.error(e);
		}
		finally{
			JDBCUtil.close(conn, ps);
		}
		return false;
	}
	
	public synchronized void clearMonitorLogStatusInDB(Set<String> schemaSet, MonitoryLogger.Category category)
	{
		Iterator<String> iter = schemaSet.iterator();
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = DataSourceManager.getIMCEServerConnection("COMMON");
			ps = conn.prepareStatement(CLEAR_MONITOR_ERROR_VALID_SQL);
			while(iter.hasNext())
			{
				String schemaName = iter.next();
				String serverName = MonitoryLoggerDBAppender.getServerName(schemaName);
				String compName = MonitoryLoggerDBAppender.getCompName(schemaName);
				try {
					ps.clearParameters();
					ps.setString(1, serverName);
					ps.setString(2, compName);
					ps.setString(3, category.name());
					logger.info(String.format("Clear all monitor log for service [%s] of  server [%s] and company [%s]", 
							category.name(), serverName, compName));
					// Sets VALID to 0 on every row of this category for the server and company, so
					// loadLastMonitorLogFromDB stops returning them.
					ps.execute();
				} catch (SQLException e) {
					// A failure for one schema is logged and the loop moves on; only connection or
					// prepare failures end the whole call.
					logger.error(e);
				}
			}
		} catch (SQLException e1) {
			logger.error(e1);
		}
		finally{
			JDBCUtil.close(conn, ps);
		}
	}
	
	public synchronized void clearMonitorLogStatusInDB(String schema, MonitoryLogger.Category category)
	{
		// The nested synchronized call reenters the lock this thread already holds.
		Set<String> schemaSet = new HashSet<String>();
		schemaSet.add(schema);
		clearMonitorLogStatusInDB(schemaSet, category);
	}

	public synchronized MonitoryLog loadLastMonitorLogFromDB(String targetSchema, MonitoryLogger.Category errCategory)
	{
		String compName = MonitoryLoggerDBAppender.getCompName(targetSchema);
		String serverName = MonitoryLoggerDBAppender.getServerName(targetSchema);
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = DataSourceManager.getIMCEServerConnection("COMMON");
			ps = conn.prepareStatement(READ_LAST_ERROR_SQL);
			ps.setString(1, serverName);
			ps.setString(2, compName);
			ps.setString(3, errCategory.name());
			logger.info(String.format("Load the last monitor log for serverName [%s], company Name [%s], category [%s]", 
					serverName, compName, errCategory.name()));
			rs = ps.executeQuery();
			// Only the first row is read; with the ID DESC order it is the newest valid row of the
			// category.
			if(rs.next())
			{
				String errorType = rs.getString(1);
				String errorDetail = rs.getString(2);
				Date createTime = rs.getTimestamp(3);
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
				logger.info(String.format("serverName [%s], company Name [%s], category [%s], error [%s], error detail [%s], happened time [%s]", 
						serverName, compName, errCategory.name(), errorType, errorDetail, dateFormat.format(createTime)));
				MonitoryLog monitoryLog = new MonitoryLog();
				monitoryLog.setServerName(serverName);
				monitoryLog.setCompanyName(compName);
				monitoryLog.setErrCategory(errCategory);
				// valueOf throws IllegalArgumentException if the stored error name is not a
				// MONITOR_ERROR constant.
				monitoryLog.setError(MonitoryLogger.MONITOR_ERROR.valueOf(errorType));
				monitoryLog.setErrorDetail(errorDetail);
				monitoryLog.setCreateDate(createTime);
				return monitoryLog;
			}
		} catch (SQLException e) {
			logger.error(e);
		}
		finally{
			JDBCUtil.close(conn, ps, rs);
		}
		// Reached when no valid row matches or the query failed.
		return null;
	}
}
