/*
 * Acts as a business-process callable that opens a JDBC connection from Param1 to Param4, checks
 * the operation mode in Param5 and the integer user ID in Param6, and answers with an XML document
 * listing what that user may use: saved queries, query category IDs or dashboards. call drives
 * initialize, which keeps one connection across calls until its settings change or mustDestroy
 * closes it. The two query modes delegate to QueryPermission, and the dashboard mode uses
 * getPermittedDashboards on the same connection.
 */
package com.sap.businessone.util;

import com.sap.b1i.bizprocessor.BizProcMessage;
import com.sap.b1i.bizprocessor.Callable;
import com.sap.b1i.utilities.Decorator;
import com.sap.b1i.utilities.XMLTagAssembler;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

public class B1PermissionCheck implements Callable {
	public static final String VERSION = "1.3";

	// ------------------------------------------------------------------------
	// Private data members
	// ------------------------------------------------------------------------

	private static class DashboardEntry {
		/**
		 * id comes from AbsEntry, code is the dashboard code written as element text, and pCode is
		 * the package code looked up in OWPK and written as the package attribute.
		 */
		private final int id;
		private final String code;
		private final String pCode;
		private DashboardEntry(int id, String code, String pCode) {
			this.id = id;
			this.code = code;
			this.pCode = pCode;
		}
	}

	/**
	 * Settings of the currently open connection; initialize compares them with the incoming
	 * parameters to decide whether conn can be reused, and mustDestroy clears them.
	 */
	private String _driver = null;
	private String _url = null;
	private String _user = null;
	private String _password = null;

	/**
	 * One connection shared by all calls on this instance, which is why isThreadSafe returns
	 * false.
	 */
	private Connection conn = null;
	private Decorator dc = new Decorator();

	public boolean isThreadSafe() {
		// Class is NOT thread-safe
		return false;
	}

	public boolean usesJDBC() {
		return false;
	}

	/**
	 * Parameters are checked in order before any connection is made, so a missing driver, URL or
	 * mode, or a user ID that does not parse, ends in an exception with nothing opened; user and
	 * password may be empty. On success the XML is written as the out-message payload and true is
	 * returned.
	 */
	public boolean call(Properties inProps, BizProcMessage inMsg, Properties outProps, BizProcMessage outMsg, Connection iConn, String jobID) throws Exception {

		String driver = inProps.getProperty("Param1", "");
		if (driver.length() == 0)
			throw new Exception("Did not supply the DB-driver (Param1)!");
		String url = inProps.getProperty("Param2", "");
		if (url.length() == 0)
			throw new Exception("Did not supply the connection-URL (Param2)!");
		String user = inProps.getProperty("Param3", "");
		String password = inProps.getProperty("Param4", "");
		String opMode = inProps.getProperty("Param5", "");
		if (opMode.length() == 0)
			throw new Exception("Did not supply the intended operation-mode (Param5)!");
		String userId = inProps.getProperty("Param6", "");
		int uid;
		try {
			// A value such as "-5" parses, while "", "abc" or a number outside the int range falls
			// into the catch below.
			uid = Integer.parseInt(userId);
		} catch (NumberFormatException ex) {
			throw new Exception("Did not supply an appropriate user-ID integer (Param6): " + userId);
		}
		// Reuses the cached connection when all four settings match the previous call; otherwise
		// the old one is closed and a new one opened.
		initialize(driver, url, user, password);


		XMLTagAssembler xml = null;
		if (opMode.equals("userQueries")) {
			QueryPermission qp = new QueryPermission(conn);
			// The root element carries the xci namespace and the user ID; each permitted query
			// becomes one xci:query child, in HashSet iteration order, so the children are not
			// sorted.
			xml = new XMLTagAssembler("xci:userQueries", "", "xmlns:xci=\"urn:com.sap.b1i.xcellerator:intdoc\"", 2000);
			xml.appendAttribute("userId", "" + uid);
			Set<QueryPermission.QueryId> res = qp.getPermmittedUserQueries(uid);
			Iterator<QueryPermission.QueryId> it = res.iterator();
			while (it.hasNext()) {
				QueryPermission.QueryId curr = it.next();
				XMLTagAssembler query = xml.attachTag("xci:query");
					query.appendAttribute("categoryId", "" + curr.categoryId);
					query.appendAttribute("categoryName", curr.categoryName);
					query.appendAttribute("queryId", "" + curr.queryId);
					query.appendAttribute("queryName", curr.queryName);
				query.close();
			}
		} else if (opMode.equals("queryCategories")) {
			QueryPermission qp = new QueryPermission(conn);
			xml = new XMLTagAssembler("xci:queryCategories", "", "xmlns:xci=\"urn:com.sap.b1i.xcellerator:intdoc\"", 2000);
			xml.appendAttribute("userId", "" + uid);
			// Each permitted category ID becomes an xci:category element whose text is just the
			// number.
			Set<Integer> res = qp.getPermmittedQueryCategories(uid);
			Iterator<Integer> it = res.iterator();
			while (it.hasNext()) {
				XMLTagAssembler category = xml.attachTag("xci:category");
					category.appendContent(it.next().toString());
				category.close();
			}
		} else if (opMode.equals("userDashboards")) {
			// Each permitted dashboard becomes an xci:dashboard element with id and package
			// attributes and the dashboard code as its text.
			xml = new XMLTagAssembler("xci:userDashboards", "", "xmlns:xci=\"urn:com.sap.b1i.xcellerator:intdoc\"", 2000);
			xml.appendAttribute("userId", "" + uid);
			Set<DashboardEntry> res = getPermittedDashboards(conn, uid);
			Iterator<DashboardEntry> it = res.iterator();
			while (it.hasNext()) {
				DashboardEntry db = it.next();
				XMLTagAssembler dashboard = xml.attachTag("xci:dashboard");
					dashboard.appendAttribute("id", "" + db.id);
					dashboard.appendAttribute("package", db.pCode);
					dashboard.appendContent(db.code);
				dashboard.close();
			}
		} else {
			// Mode names are matched exactly and case-sensitively; any other value stops here
			// before a payload is set.
			throw new Exception("Unknown operation-mode (Param5): " + opMode);
		}

		if (xml != null) {
			xml.close();
			String ret = xml.getResult().toString();

			// Encoding is fixed to UTF-8, independent of the platform default charset.
			byte[] data = ret.getBytes("UTF-8");
			outMsg.setXMLMSGPayload(data);
		}

		return true;
	}

	private Connection initialize(String driver, String url, String user, String password) throws Exception {
		// Parameters from call are never null because every getProperty there defaults to an empty
		// string, so these equals calls cannot fail on them.
		if (conn != null && driver.equals(_driver) && url.equals(_url) && user.equals(_user) && password.equals(_password)) {
			// Return the working connection
			return conn;
		}

		// Make sure the connection is closed first
		mustDestroy();

		// Decipher the password
		password = dc.check(password);

		try {
			// Load the specified driver class
			Class.forName (driver);

			// With both user and password empty, only the URL is used to connect.
			if (user.length() == 0 && password.length() == 0)
				// DB-connection will be obtained without credentials
				conn = DriverManager.getConnection(url);
			else
				// DB-connection will be obtained with credentials
				conn = DriverManager.getConnection(url, user, password);
			if (conn == null)
				throw new Exception("Unable to obtain a DB-connection for driver|url|user: " + driver + "|" + url + "|" + user);

			// Save the working settings
			_driver = driver;
			_url = url;
			_user = user;
			_password = password;
		} catch (java.lang.ClassNotFoundException ex) {
			throw new Exception("Was not able to find DB-driver class (Param1): " + ex.toString());
		}
		return conn;
	}

	/**
	 * Closes the cached connection, ignoring any close failure, and clears the settings so the
	 * next initialize reconnects; with no open connection it does nothing.
	 */
	public void mustDestroy() {
		// Close the DB-connection
		if (conn != null) {
			try {
				conn.close();
			} catch (SQLException ex) {}
			conn = null;
			_driver = null;
			_url = null;
			_user = null;
			_password = null;
		}
	}

	/**
	 * Collects dashboards the user may use, granted either directly through USR3 by UserLink or
	 * through a user group via UGR1 joined to USR7; UNION ALL keeps the rows of both sources.
	 */
	public Set<DashboardEntry> getPermittedDashboards(Connection companyConn, int userSign) throws SQLException {
		Set<DashboardEntry> permittedDashboards = new HashSet<>();

		// Both halves bind the same user ID, and the first half selects a NULL GroupId so its
		// columns line up with the group half for the union.
		String sql = "SELECT T0.[AbsEntry], T0.[PackEntry], T0.[DashbdCode], T0.[Status], T2.[Permission], CAST(NULL AS SMALLINT) AS GroupId " +
				"FROM [ODAB] T0 " +
				"INNER JOIN [CDPM] T1 ON T1.[ObjectType] = N'1210000007' AND T1.[ObjectKey] = CAST(T0.[AbsEntry] AS NVARCHAR) " +
				"INNER JOIN [USR3] T2 ON T2.[PermId] = CAST(T1.[PermId] AS NVARCHAR) " +
				"WHERE T2.[UserLink] = ? " +
				"UNION ALL " +
				"SELECT T0.[AbsEntry], T0.[PackEntry], T0.[DashbdCode], T0.[Status], T2.[Permission], T3.[GroupId] " +
				"FROM [ODAB] T0 " +
				"INNER JOIN [CDPM] T1 ON T1.[ObjectType] = N'1210000007' AND T1.[ObjectKey] = CAST(T0.[AbsEntry] AS NVARCHAR) " +
				"INNER JOIN [UGR1] T2 ON T2.[PermId] = CAST(T1.[PermId] AS NVARCHAR) " +
				"INNER JOIN [USR7] T3 ON T3.[GroupId] = T2.[GroupLink] " +
				"WHERE T3.[UserId] = ?";
		PreparedStatement stmt = companyConn.prepareStatement(sql);
		try {


		// Fetches the package code for a dashboard's PackEntry; it is prepared once and rebound
		// for every qualifying row.
		String sql2 = "SELECT [PackagCode] FROM [OWPK] WHERE [OWPK].AbsEntry = ? ";
		PreparedStatement stmt2 = companyConn.prepareStatement(sql2);
		try {

		stmt.setInt(1, userSign);
		stmt.setInt(2, userSign);

		ResultSet rs = stmt.executeQuery();
		while (rs.next()) {
			int id = rs.getInt(1);
			int pid = rs.getInt(2);
			String code = rs.getString(3);
			// Only rows whose Status is "A" and whose Permission is "F" count; a null value
			// compares unequal and the row is skipped.
			boolean active = "A".equals(rs.getString(4));
			boolean permitted = "F".equals(rs.getString(5));
			if (active && permitted) {
				// dashboard is active and permission is "F" (full)
				stmt2.setInt(1, pid);

				ResultSet rs2 = stmt2.executeQuery();
				// A dashboard whose package row is not found is left out of the result.
				if (rs2.next()) {
					DashboardEntry entry = new DashboardEntry(id, code, rs2.getString(1));
					permittedDashboards.add(entry);
				}
			}
		}
		} finally {
			// The finally blocks nest, so stmt2 is closed first and stmt is closed even if this
			// close fails.
			stmt2.close();
		}
		} finally {
			stmt.close();
		}
 		//TODO: need to fix the duplication.

		return permittedDashboards;
	}

}
