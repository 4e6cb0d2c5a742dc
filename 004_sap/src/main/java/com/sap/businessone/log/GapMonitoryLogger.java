/*
 * Monitor logger that writes only gap findings to COMMON.REPGAP, and reads back a schema's latest
 * gap from the same table. The class's static block checks the table when the class is loaded and
 * creates it from a bundled SQL script if it is missing. Each instance carries one gap string. The
 * overridden save step passes that string to the DB appender in place of the formatted log
 * content.
 */
package com.sap.businessone.log;

import com.sap.businessone.dbutil.DBUtility;
import com.sap.businessone.dbutil.HanaDBUtility;
import com.sap.businessone.jdbc.DataReceivedCallback;
import com.sap.businessone.jdbc.JDBCTemplate;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 只有GAP发生时，才写入COMMON.REPGAP表，并定制化修改相关字段。
 *
 */
public class GapMonitoryLogger extends MonitoryLogger {

	private static final Log logger = LogFactory.getLogger(GapMonitoryLogger.class);
	private static final String SCHEMA_NAME = "COMMON";
	private static final String GAP_TABLE = "REPGAP";
	private String gap = null;
	
	static {
		DBUtility utility = new HanaDBUtility();
		boolean existed =  utility.isTableExists(SCHEMA_NAME, GAP_TABLE);
		
		if(!existed) {
			logger.info(String.format("The table %s.%s doesn't existed in the HANA database. It will be created now", SCHEMA_NAME, GAP_TABLE));
			boolean created = utility.createDBObject(SCHEMA_NAME, "/com/sap/businessone/log/create_common_repgap_table.sql");
			// A failed create is only logged, so the class still loads and later writes or reads
			// may fail against a missing table.
			if(!created) {
				logger.error(String.format("Failed to cretae the table %s.%s ", SCHEMA_NAME, GAP_TABLE ));
			}
		}
		else {
		    logger.info(String.format("Table %s.%s already exited in the HANA database.",SCHEMA_NAME, GAP_TABLE));
		}
	}
	
	public GapMonitoryLogger(String gap) {
		this.gap = gap;
	}
	
	@Override
	public String addOperationLog(String schemaName, MONITOR_ERROR err, Object... ParamValues) {
		// Any other error type is rejected, so an instance can only record DATA_COMPARE_GAP_FOUND.
		if(MONITOR_ERROR.DATA_COMPARE_GAP_FOUND == err)
		    return super.addOperationLog(schemaName, err, ParamValues);
		throw new IllegalArgumentException();
		
	}
	
    @Override
    protected boolean saveMonitorLogToDB(String schemaName, MONITOR_ERROR err, String logContent) {
        // The err and logContent arguments are ignored; only the schema name and the gap given to
        // the constructor are stored.
        return MonitoryLoggerDBAppender.getInstance().saveGAPMonitorLogToDB(schemaName, gap);
    }
	
    public static String getGAPToday(String schemaName) {
        JDBCTemplate template = new JDBCTemplate();
        // Joins the company config for the given schema and its source DB config. Only rows whose
        // CREATEDATE is later than CURRENT_DATE are kept, newest first.
        String sql = "SELECT GAP FROM COMMON.REPGAP G  INNER JOIN COMMON.COMP_CONFIG C  ON C.SCHEMANAME = ?"
        		+ " AND C.COMPANYNAME=G.CMPNAME AND CREATEDATE > CURRENT_DATE "
        		+ "INNER JOIN COMMON.SRCDB_CONFIG S ON S.NAME = G.SNAME AND S.ID = C.SID ORDER BY CREATEDATE DESC";
        Object[] parameters = { schemaName};
        String jsonStr = template.executePreparedQuery(sql, parameters, new DataReceivedCallback<String>() {

            @Override
            public String received(ResultSet rs) throws SQLException {
            	// The result is "" when no row matches; when one does, it is the newest GAP value,
            	// which can be null if that column is null.
            	String gap = "";
            	if(rs.next())
                   gap = rs.getString(1);
                return gap;
            }
        });
        return jsonStr;
    }
}
