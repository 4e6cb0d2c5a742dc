/*
 * Exercises the HANA command-line tools end to end. Each test installs a fresh home, runs a tool's
 * main in a child JVM through ToolRunner, and checks the printed output and exit code together
 * with the database contents. query reads the database from this JVM with the same driver, which
 * works because install pointed both JVMs at one database folder under the temporary home. Scripts
 * are written by script, and arguments are plain -flag value pairs.
 */
package com.sap.businessone.hana.execute;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.businessone.sld.tool.ToolRunner;
import com.sap.businessone.sld.tool.ToolRunner.Result;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The HANA tools run through their main against the database stand-in (jdbc:sap:// handed on to
 * H2). The first connection as SYSTEM/manager makes the database.
 */
class HanaToolsTest {
	private static final String URL = "localhost:30015";

	@TempDir
	Path home;

	@BeforeEach
	void install() throws Exception {
		// Runs before every test, so each test gets its own server.xml and database folder under a
		// new temporary home.
		ToolRunner.install(home);
	}

	private Result run(Class<?> tool, String... args) throws Exception {
		return ToolRunner.run(home, tool.getName(), args);
	}

	/** Writes the lines with CRLF line ends, the only ones ExecuteHANAScript splits on. */
	private Path script(List<String> lines) throws Exception {
		Path file = home.resolve("script.sql");
		// A final CRLF is appended as well, so the last line ends like the others.
		Files.write(file, String.join("\r\n", lines).concat("\r\n").getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/**
	 * Returns the first column of every row as text, in the order the database returns the rows.
	 */
	private List<String> query(String sql) throws Exception {
		// Loads the driver class in this JVM before DriverManager is asked for a jdbc:sap URL.
		Class.forName("com.sap.db.jdbc.Driver");
		List<String> values = new ArrayList<>();
		try (Connection conn = DriverManager.getConnection("jdbc:sap://" + URL, "SYSTEM", "manager");
				ResultSet rs = conn.createStatement().executeQuery(sql)) {
			while (rs.next()) {
				values.add(rs.getString(1));
			}
		}
		return values;
	}

	@Test
	void testHANAConnectionFailsOnlyOnWrongCredentials() throws Exception {
		assertEquals(0, run(TestHANAConnection.class, "-u", "SYSTEM", "-p", "manager", "-url", URL).exitCode);
		Result wrong = run(TestHANAConnection.class, "-u", "SYSTEM", "-p", "wrong", "-url", URL);
		assertNotEquals(0, wrong.exitCode);
		// A refused login shows up as a non-zero exit code with RuntimeException in the merged
		// output.
		assertTrue(wrong.out.contains("RuntimeException"), wrong.out);
	}

	@Test
	void executeHANAScriptRunsEachStatementAndSkipsFailedOnes() throws Exception {
		// <SLDDATA> takes the -db value and <FIRST_C3_USER> the -c3User value. A line starting
		// with --<SERVICE_USER> runs only when -serviceUser is given, with <SERVICE_USER> and
		// <DOMAIN_NAME> filled in. Other lines starting with -- are skipped, and a statement can
		// span lines until its semicolon.
		Path sql = script(Arrays.asList(
				"CREATE SCHEMA \"<SLDDATA>\";",
				"SET SCHEMA \"<SLDDATA>\";",
				"CREATE TABLE T (V NVARCHAR(40));",
				"-- a comment line is not run;",
				"INSERT INTO T VALUES ('<FIRST_C3_USER>');",
				"INSERT INTO NO_SUCH_TABLE VALUES (1);",
				"--<SERVICE_USER>INSERT INTO T VALUES ('<SERVICE_USER>@<DOMAIN_NAME>');",
				"INSERT INTO T",
				"SELECT 'two lines' FROM DUMMY;",
				"GO"));

		Result result = run(ExecuteHANAScript.class, "-u", "SYSTEM", "-p", "manager", "-url", URL, "-f", sql.toString(),
				"-db", "SLDDATA", "-c3User", "Admin", "-serviceUser", "SvcUser", "-domainName", "CORP");

		// The failing INSERT is reported with its text, and the run goes on to the statements
		// after it.
		assertTrue(result.out.contains("FAILED:\r\n\r\n INSERT INTO NO_SUCH_TABLE VALUES (1)"), result.out);
		assertTrue(result.out.contains("execute sql finish..."), result.out);
		// User names come out lower-cased (Admin becomes admin, SvcUser becomes svcuser) while the
		// domain keeps its case, giving svcuser@CORP. ORDER BY V then yields admin, svcuser@CORP,
		// two lines.
		assertEquals("[admin, svcuser@CORP, two lines]", query("SELECT V FROM SLDDATA.T ORDER BY V").toString());

		// -drop without -f removes the schema named by -db.
		run(ExecuteHANAScript.class, "-u", "SYSTEM", "-p", "manager", "-url", URL, "-db", "SLDDATA", "-drop");
		assertEquals("[]", query("SELECT SCHEMA_NAME FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = 'SLDDATA'").toString());
	}

	@Test
	void executeHANAScriptKeepsADomainAccountAndEndsWhenRefused() throws Exception {
		Path sql = script(Arrays.asList(
				"CREATE SCHEMA \"<SLDDATA>\";",
				"CREATE TABLE \"<SLDDATA>\".T (V NVARCHAR(40));",
				"--<SERVICE_USER>INSERT INTO \"<SLDDATA>\".T VALUES ('<SERVICE_USER>');"));
		run(ExecuteHANAScript.class, "-u", "SYSTEM", "-p", "manager", "-url", URL, "-f", sql.toString(), "-db", "SVCDB",
				"-serviceUser", "CORP\\Svc");
		assertEquals("[corp\\svc]", query("SELECT V FROM SVCDB.T").toString());

		// With a wrong password the tool still exits with 0 and prints its finishing line instead
		// of failing.
		Result refused = run(ExecuteHANAScript.class, "-u", "SYSTEM", "-p", "wrong", "-url", URL, "-f", sql.toString(),
				"-db", "SVCDB");
		assertEquals(0, refused.exitCode, refused.out);
		assertTrue(refused.out.contains("execute sql finish..."), refused.out);
	}

	@Test
	void sldNodeOperationsAddsAndRemovesANode() throws Exception {
		List<String> lines;
		// BufferedReader.lines drops the line ends, so script writes the resource back with CRLF
		// before ExecuteHANAScript reads it.
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				getClass().getResourceAsStream("/sld-cluster.sql"), StandardCharsets.UTF_8))) {
			lines = in.lines().collect(Collectors.toList());
		}
		run(ExecuteHANAScript.class, "-u", "SYSTEM", "-p", "manager", "-url", URL, "-f", script(lines).toString(), "-db", "CLUSTER");
		String[] node = {"-u", "SYSTEM", "-p", "manager", "-url", URL, "-db", "CLUSTER", "-uuid", "node-1"};

		// Output has the form status&detail. It is false with a reason, or true with the node id
		// on removal. On a successful add it is true alone.
		assertEquals("false&SLD url missing..", run(SLDNodeOperations.class, concat(node, "-add")).out.trim());
		assertEquals("true", run(SLDNodeOperations.class, concat(node, "-add", "-sldurl", "https://localhost:8443")).out.trim());
		assertEquals("[https://localhost:8443]", query("SELECT URL FROM CLUSTER.CLUSTERNODE WHERE ID = 'node-1'").toString());
		assertEquals("true&node-1", run(SLDNodeOperations.class, concat(node, "-remove")).out.trim());
		assertEquals("[]", query("SELECT URL FROM CLUSTER.CLUSTERNODE").toString());
		// A schema that does not exist is reported as false&SET SCHEMA Fail.
		assertEquals("false&SET SCHEMA Fail", run(SLDNodeOperations.class, "-u", "SYSTEM", "-p", "manager", "-url", URL,
				"-db", "NO_SUCH_SCHEMA", "-uuid", "node-1", "-remove").out.trim());
	}

	/**
	 * Puts the extra arguments after the base ones. For example, the 10 node arguments plus -add,
	 * -sldurl and a URL give 13.
	 */
	private static String[] concat(String[] first, String... more) {
		String[] all = Arrays.copyOf(first, first.length + more.length);
		System.arraycopy(more, 0, all, first.length, more.length);
		return all;
	}
}
