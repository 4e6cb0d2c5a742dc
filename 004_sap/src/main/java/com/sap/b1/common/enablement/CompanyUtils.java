/*
 * Looks up the registration record for a schema, opens a SQL Server connection for the server id
 * and company name stored there, and returns the Version value from CINF as a string. The
 * connection is closed by try-with-resources whether the query succeeds or throws.
 */
package com.sap.b1.common.enablement;

import com.sap.b1.common.jdbc.JDBCTemplate;
import com.sap.businessone.config.CompanyConfig;
import com.sap.businessone.dataconnection.DataSourceManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

public class CompanyUtils {
	public static String getCompanyVersion(String hanaSchema) throws SQLException {
		CompanyConfig companyConfig = new CompanyConfig();
		Map<String, String> companyInfo = companyConfig.getCompanyInfoBySchema(hanaSchema);
		String serverId = companyInfo.get(CompanyConfig.COMP_CONFIG_COLUMN.SID.name());
		String sqlServerCompanyName = companyInfo.get(CompanyConfig.COMP_CONFIG_COLUMN.COMPANYNAME.name());
		
		// An unregistered schema has no SID entry; a SID that is present but not numeric fails
		// later, with NumberFormatException at parseInt.
		if(serverId == null) {
			throw new IllegalArgumentException("hana schema " + hanaSchema + " is not registered");
		}
		
		int sid = Integer.parseInt(serverId);
		try(Connection connection = DataSourceManager.getSQLServerConnection(sid,sqlServerCompanyName);){
			String sql = "SELECT Version FROM CINF";
			// queryCount reads column 1 of the first row as a long, so a table with no rows yields
			// "0".
			long version = JDBCTemplate.queryCount(connection, sql);
			return Long.toString(version);
		}
	}

}
