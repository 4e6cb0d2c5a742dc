/*
 * Reads a company's country setting from the LawsSet column of CINF in the given schema.
 */
package com.sap.businessone.content;

import com.sap.businessone.dataconnection.DataSourceManager;
import com.sap.businessone.jdbc.DataReceivedCallback;
import com.sap.businessone.jdbc.JDBCTemplate;
import com.sap.businessone.jdbc.JDBCUtil;
import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ContentDeployerUtil {

	private static final Log logger = LogFactory.getLogger("ContentDeployerUtil");

	/**
	 * Returns the value from the first row only, or null when CINF has no rows or the query fails;
	 * each call opens its own connection and closes it in finally.
	 */
	public static String getCompanyCountryName(String targetSchema) {

		Connection conn = null;
		String sql = "SELECT LawsSet FROM CINF ";
		String country = null;

		try {
			conn = DataSourceManager.getSrcDBConnection(targetSchema);
			JDBCTemplate jdbcTemplate = new JDBCTemplate(conn);

			country = jdbcTemplate.executeQuery(sql, new DataReceivedCallback<String>() {
				@Override
				public String received(ResultSet rs) throws SQLException {
					String countryName = null;
					if (rs.next()) {
						countryName = rs.getString(1);
					}
					return countryName;
				}
			});
		} catch (SQLException e) {
			// Only the message is logged, not the stack trace, and the caller receives null.
			logger.error(e.getMessage());
			return null;
		} finally {
			JDBCUtil.close(conn);
		}
		return country;
	}
}
