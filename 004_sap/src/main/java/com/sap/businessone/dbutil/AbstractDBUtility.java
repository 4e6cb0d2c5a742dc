/*
 * Shared helpers that run SQL over a connection the caller has already opened, using JDBCTemplate,
 * and report the outcome as a boolean instead of throwing. Subclasses get a connection for a
 * schema, pass it in with the SQL text or a classpath resource name, and close it themselves,
 * because these helpers never close the connection.
 */
package com.sap.businessone.dbutil;

import com.sap.businessone.jdbc.DataReceivedCallback;
import com.sap.businessone.jdbc.JDBCTemplate;
import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class AbstractDBUtility implements DBUtility {
	private static final Log logger = LogFactory.getLogger(AbstractDBUtility.class);

	/**
	 * Reads the named resource line by line into one script and runs it as a single executeSQL
	 * call; a result of -1 or an IOException while reading gives false.
	 */
	protected boolean createObjectInternal(Connection conn, String sqlFileName) {
		InputStream is = null;
		BufferedReader br = null;
		try {
			is = this.getClass().getResourceAsStream(sqlFileName);
			br = new BufferedReader(new InputStreamReader(is));
			StringBuilder sb = new StringBuilder();
			String temp = null;
			while ((temp = br.readLine()) != null) {
				sb.append(temp);
				// readLine strips line endings, so they are put back; without them a "--" comment
				// would swallow every statement joined after it.
				sb.append(System.getProperty("line.separator"));
			}

			String sql = sb.toString();
			JDBCTemplate jdbcTemplate = new JDBCTemplate(conn);
			int res = jdbcTemplate.executeSQL(sql);
			if (res == -1) {
				logger.error("failed to create the db object according to file " + sqlFileName);
				return false;
			}

			return true;
		} catch (IOException ex) {
			logger.error(ex.getMessage());
			ex.printStackTrace();
			return false;
		} finally {
			// Closing the reader also closes the InputStream beneath it.
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					logger.error(e.getMessage());
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The sql must hold two placeholders, filled with schema and then tableName; the table counts
	 * as present when the query returns at least one row.
	 */
	protected boolean isTableExistsInternal(Connection conn, String sql, String schema, String tableName) {
		JDBCTemplate jdbcTemplate = new JDBCTemplate(conn);
		Object[] parameters = new Object[]{schema, tableName};
		boolean res = jdbcTemplate.executePreparedQuery(sql, parameters, new DataReceivedCallback<Boolean>() {

			@Override
			public Boolean received(ResultSet rs) throws SQLException {
				if (rs.next())
					return true;
				else
					return false;
			}
		});

		return res;
	}

	/**
	 * Only a result of exactly 0 counts as success here.
	 */
	public boolean dropTableInternal(Connection conn, String sql) {
		JDBCTemplate jdbcTemplate = new JDBCTemplate(conn);
		int res = jdbcTemplate.executeSQL(sql);
		return (res == 0);
	}
}
