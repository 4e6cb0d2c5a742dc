/*
 * Runs the UpdateAccount form end to end on a headless X server. Xvfb is started once for the
 * class, and each case launches UpdateAccountDriver in a child JVM with DISPLAY pointing at it.
 * The three cases share one home, so later cases see what earlier ones left in server.xml.
 */
package com.sap.businessone.sld.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.b1.sld.cipher.adapter.SecureStorageCipherAdapter;
import com.sap.businessone.sld.tool.ToolRunner.Result;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The UpdateAccount form on a virtual screen (Xvfb, Debian package xvfb), driven by
 * UpdateAccountDriver. The account is written only when it opens the sld data source's database
 * (the SQL Server stand-in, whose database SLDData belongs to sa/secret).
 */
class UpdateAccountTest {
	private static Process xvfb;
	private static Map<String, String> display;

	@TempDir
	Path home;

	@BeforeAll
	static void startXvfb() throws Exception {
		// -displayfd 1 makes Xvfb pick a free display and write its number to standard output,
		// which the next line reads. -nolisten tcp keeps it off the network.
		xvfb = new ProcessBuilder("Xvfb", "-displayfd", "1", "-nolisten", "tcp", "-screen", "0", "1024x768x24").start();
		String number = new BufferedReader(new InputStreamReader(xvfb.getInputStream())).readLine();
		display = Collections.singletonMap("DISPLAY", ":" + number.trim());
	}

	@AfterAll
	static void stopXvfb() {
		xvfb.destroy();
	}

	private Result fill(String username, String password, String confirm) throws Exception {
		return ToolRunner.run(home, display, UpdateAccountDriver.class.getName(), username, password, confirm);
	}

	@Test
	void updatesTheAccountOnlyWhenItOpensTheDatabase() throws Exception {
		Path serverXml = ToolRunner.install(home);
		Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
		// Opens SLDData as sa/secret once from this JVM before the form is driven.
		DriverManager.getConnection("jdbc:sqlserver://localhost;databaseName=SLDData", "sa", "secret").close();

		Result mismatch = fill("sa", "secret", "other");
		assertTrue(mismatch.out.startsWith("invaild username and password"), mismatch.out);
		assertTrue(mismatch.out.contains("username field: sa"), mismatch.out);

		// Matching but wrong passwords pass the confirmation yet fail the connection, and
		// server.xml keeps the plain username.
		Result refused = fill("sa", "wrong", "wrong");
		assertTrue(refused.out.startsWith("Can not connect to database"), refused.out);
		assertEquals("sa", ToolRunner.attribute(serverXml, "Resource", "name", "sld", "username"));

		Result updated = fill("sa", "secret", "secret");
		assertTrue(updated.out.startsWith("update account successful"), updated.out);
		// The form clears the username field after success. Either line end is accepted because
		// println follows the platform.
		assertTrue(updated.out.contains("username field: \n") || updated.out.contains("username field: \r\n"), updated.out);
		// The stored password is encrypted and opens with secure storage.
		assertEquals("secret", SecureStorageCipherAdapter.getInstance().decrypt(
				ToolRunner.attribute(serverXml, "Resource", "name", "sld", "password")));
	}
}
