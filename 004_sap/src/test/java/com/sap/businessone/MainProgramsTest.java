/*
 * Each test starts one main class in a separate JVM through run and then looks for expected text
 * in its output or for a file it left. run copies this JVM's java binary, class path and host
 * properties into the child and waits for it to end. It demands exit code 0 and returns everything
 * the child printed.
 */
package com.sap.businessone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.businessone.config.SourceDBConfig;
import com.sap.businessone.config.SystemConfig;
import com.sap.businessone.dataconnection.DataSourceManager;
import com.sap.businessone.dataconnection.PropertiesObject;
import com.sap.businessone.login.LoginTest;
import com.sap.businessone.util.B1MetaData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The module's main programs, each started in its own JVM as a user starts it.
 */
class MainProgramsTest {

	@Test
	void b1MetaDataTellsB1TablesFromOthers() throws Exception {
		String out = run(B1MetaData.class, new File("."));

		// The full output is used as the assertion message, so a failure shows what the program
		// printed.
		assertTrue(out.contains("OUSR is  B1 table"), out);
		assertTrue(out.contains("XXX is not B1 table"), out);
		assertTrue(out.contains("aaaaaaa is not B1 table"), out);
	}

	@Test
	void systemConfigPrintsItsDefaults() throws Exception {
		// The log4j 2 configuration is passed in from the build output so the child logs with the
		// module's own settings.
		String out = run(SystemConfig.class, new File("."), "-Dlog4j2.configurationFile="
				+ new File("target/classes/com/sap/businessone/log/log4j2.xml").getAbsolutePath());

		// These are default values the program prints, so a changed default must be changed here
		// as well.
		assertTrue(out.contains("LICENSE_CONNECTION_TIMEOUT = 6"), out);
		assertTrue(out.contains("SOLUTION_TYPE=hybrid"), out);
	}

	@Test
	void dataSourceManagerConnectsToTheFirstSourceServer() throws Exception {
		// A source server is registered only when none exists yet, so reruns on the same database
		// add nothing.
		HostSetup.prepareCommonSchema();
		SourceDBConfig sources = new SourceDBConfig();
		if (sources.getServerCount() == 0) {
			sources.addSrcDB("mainhost", 1433, SourceDBConfig.ServerType.MSSQL2019, "sa",
					PropertiesObject.getInstance().getEncString("sapassword"));
		}

		String out = run(DataSourceManager.class, new File("."));

		// A clean run shows no exception text, and the database file checked below shows the child
		// really opened a connection.
		assertFalse(out.contains("Exception"), out);
		assertTrue(new File(System.getProperty("standin.db.dir"), "sqlserver/sbo-common.mv.db").exists());
	}

	@Test
	void loginTestIsRejectedForAUserWithoutCompany() throws Exception {
		// The working directory is the login package's class folder.
		String out = run(LoginTest.class, new File("target/classes/com/sap/businessone/login"));

		// The child must still exit with 0. It therefore has to print the LoginException, since an
		// uncaught exception in main would end with exit code 1 and fail in run.
		assertTrue(out.contains("javax.security.auth.login.LoginException: Invalid user"), out);
	}

	/** Runs the class's main in a new JVM with this test's class path and host settings. */
	private static String run(Class<?> main, File workingDir, String... jvmOptions) throws Exception {
		List<String> command = new ArrayList<String>();
		// The child uses this JVM's own java binary, so both run the same Java version.
		command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		// Only these three properties are passed on. An unset one still goes across, as the text
		// "null".
		for (String key : new String[] { "catalina.home", "standin.db.dir", "org.glassfish.gmbal.no.multipleUpperBoundsException" }) {
			command.add("-D" + key + "=" + System.getProperty(key));
		}
		for (String option : jvmOptions) {
			command.add(option);
		}
		command.add(main.getName());
		// stderr is merged into stdout so that one stream holds all output. Reading that stream to
		// the end before waiting keeps the child from blocking on a full pipe.
		Process process = new ProcessBuilder(command).directory(workingDir.getAbsoluteFile()).redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = process.getInputStream()) {
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		}
		// The read loop ends once the child closes its output. The 120-second wait covers a child
		// that has closed its output but keeps running.
		assertTrue(process.waitFor(120, TimeUnit.SECONDS));
		// A non-zero exit fails the test with the captured output as the message.
		assertEquals(0, process.exitValue(), out.toString());
		return out.toString();
	}
}
