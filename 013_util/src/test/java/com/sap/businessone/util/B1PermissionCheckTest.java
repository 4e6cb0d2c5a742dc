/*
 * Builds a small company database once for the class, then checks the permission step end to end.
 * The setup runs company-tables.sql over JDBC and inserts one user's permissions, query
 * categories, queries and dashboards. Each test builds the step's six parameters with params() and
 * calls the step. values() then parses the XML payload and reduces the elements of one tag to a
 * sorted set for comparison. Both tests share this one database.
 */
package com.sap.businessone.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.b1i.bizprocessor.BizProcMessage;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Plays the integration framework's part: calls the step B1PermissionCheck with its parameters for
 * each mode against a company database on the SQL Server stand-in (tables from company-tables.sql),
 * and reads the XML payload it answers with.
 */
class B1PermissionCheckTest {
	private static final String URL = "jdbc:sqlserver://localhost:1433;databaseName=SBODEMO";

	@TempDir
	static Path dbDir;

	@BeforeAll
	static void companyDatabase() throws Exception {
		// JUnit fills the static @TempDir field before @BeforeAll runs, so this property names a
		// folder made once for the whole class; it is set before the first connection below is
		// opened.
		System.setProperty("standin.db.dir", dbDir.toString());
		Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
		try (Connection conn = DriverManager.getConnection(URL, "sa", "B1Admin");
				InputStream tables = B1PermissionCheck.class.getResourceAsStream("company-tables.sql")) {
			// The \A delimiter makes the whole stream one token. Comment lines are removed before
			// splitting on semicolons, so a semicolon inside a comment cannot cut a statement, and
			// a chunk holding only a comment trims to empty and is skipped.
			String script = new Scanner(tables, "UTF-8").useDelimiter("\\A").next().replaceAll("(?m)^--.*$", "");
			for (String sql : script.split(";")) {
				if (!sql.trim().isEmpty()) {
					conn.createStatement().execute(sql);
				}
			}
			// user 1: query group 1 (permission 134) FULL, group 2 (135) READ_ONLY, all others NONE
			char[] allowences = new char[352];
			Arrays.fill(allowences, (char) 3);
			allowences[134] = (char) 1;
			allowences[135] = (char) 2;
			// Index n of this 352-character text holds permission n, so only positions 134 and 135
			// differ from the filled value; the whole text becomes user 1's second OUSR column.
			insert(conn, "OUSR", 1, new String(allowences));
			// For user 1 the test expects categories 10 and 20 but not 30. Queries 100 to 102 sit
			// in categories 10, 20 and 30, so the expected query names follow the same split.
			insert(conn, "OQCN", 10, "Sales", "YNN");
			insert(conn, "OQCN", 20, "Stock", "NY");
			insert(conn, "OQCN", 30, "Payroll", "NNY");
			insert(conn, "OUQR", 100, 10, "Open orders");
			insert(conn, "OUQR", 101, 20, "Stock list");
			insert(conn, "OUQR", 102, 30, "Salaries");
			insert(conn, "OWPK", 7, "SALES_PKG");
			insert(conn, "ODAB", 1, 7, "SALES_DB", "A");
			insert(conn, "ODAB", 2, 7, "STOCK_DB", "A");
			insert(conn, "ODAB", 3, 7, "OLD_DB", "I");
			// The last values 1, 2 and 3 match the ODAB ids above. 502 can reach user 1 only
			// through group 9, which the USR7 row makes user 1 a member of.
			insert(conn, "CDPM", 501, "1210000007", "1");
			insert(conn, "CDPM", 502, "1210000007", "2");
			insert(conn, "CDPM", 503, "1210000007", "3");
			insert(conn, "USR3", "501", 1, "F"); // direct grant
			insert(conn, "USR3", "503", 1, "F"); // on an inactive dashboard
			insert(conn, "UGR1", "502", 9, "F"); // grant to group 9
			insert(conn, "USR7", 1, 9);
		}
	}

	private static void insert(Connection conn, String table, Object... values) throws Exception {
		String marks = String.join(", ", Collections.nCopies(values.length, "?"));
		// There is no column list, so the values must match the table's columns in declared order
		// and number.
		try (PreparedStatement stmt = conn.prepareStatement("INSERT INTO [" + table + "] VALUES (" + marks + ")")) {
			for (int i = 0; i < values.length; i++) {
				stmt.setObject(i + 1, values[i]);
			}
			stmt.executeUpdate();
		}
	}

	private static Properties params(String mode, String userId) {
		Properties in = new Properties();
		in.setProperty("Param1", "com.microsoft.sqlserver.jdbc.SQLServerDriver");
		in.setProperty("Param2", URL);
		in.setProperty("Param3", "sa");
		in.setProperty("Param4", "B1Admin");
		in.setProperty("Param5", mode);
		in.setProperty("Param6", userId);
		return in;
	}

	/** The values of an attribute (or the text when attribute is null) of every element with that tag. */
	private static Set<String> values(byte[] payload, String tag, String attribute) throws Exception {
		// The default factory is not namespace-aware, so getElementsByTagName matches the prefixed
		// name as written, such as xci:query; a missing attribute adds an empty string.
		NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(payload)).getElementsByTagName(tag);
		// The TreeSet sorts and drops duplicates, so toString gives the same text, such as [10,
		// 20], whatever order the elements come in.
		Set<String> values = new TreeSet<>();
		for (int i = 0; i < nodes.getLength(); i++) {
			Element element = (Element) nodes.item(i);
			values.add(attribute == null ? element.getTextContent() : element.getAttribute(attribute));
		}
		return values;
	}

	@Test
	void answersEachModeWithThePermittedObjects() throws Exception {
		B1PermissionCheck step = new B1PermissionCheck();
		BizProcMessage out = new BizProcMessage();

		// Only this call's boolean result is checked. The same out message is read after every
		// call, so each assertion sees the payload of the call just before it.
		assertTrue(step.call(params("userQueries", "1"), new BizProcMessage(), new Properties(), out, null, "job-1"));
		System.out.println(new String(out.getXMLMSGPayload(), StandardCharsets.UTF_8));
		assertEquals("[Open orders, Stock list]", values(out.getXMLMSGPayload(), "xci:query", "queryName").toString());

		step.call(params("queryCategories", "1"), new BizProcMessage(), new Properties(), out, null, "job-2");
		System.out.println(new String(out.getXMLMSGPayload(), StandardCharsets.UTF_8));
		assertEquals("[10, 20]", values(out.getXMLMSGPayload(), "xci:category", null).toString());

		step.call(params("userDashboards", "1"), new BizProcMessage(), new Properties(), out, null, "job-3");
		System.out.println(new String(out.getXMLMSGPayload(), StandardCharsets.UTF_8));
		assertEquals("[SALES_DB, STOCK_DB]", values(out.getXMLMSGPayload(), "xci:dashboard", null).toString());
		assertEquals("[SALES_PKG]", values(out.getXMLMSGPayload(), "xci:dashboard", "package").toString());

		// User 2 has no OUSR row, so the step is expected to answer an empty category list rather
		// than fail.
		step.call(params("queryCategories", "2"), new BizProcMessage(), new Properties(), out, null, "job-4");
		assertEquals("[]", values(out.getXMLMSGPayload(), "xci:category", null).toString(), "user without permissions");
		step.mustDestroy();
	}

	@Test
	void unknownModeThrowsAndSetsNoPayload() {
		BizProcMessage out = new BizProcMessage();
		Exception e = assertThrows(Exception.class,
				() -> new B1PermissionCheck().call(params("userReports", "1"), new BizProcMessage(), new Properties(), out, null, "job"));
		assertEquals("Unknown operation-mode (Param5): userReports", e.getMessage());
		assertNull(out.getXMLMSGPayload());
	}
}
