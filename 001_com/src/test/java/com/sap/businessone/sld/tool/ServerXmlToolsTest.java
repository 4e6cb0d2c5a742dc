/*
 * Runs the server.xml and encryption command-line tools, each in a JVM of its own through
 * ToolRunner, against the server.xml that ToolRunner.install places in a new temporary folder for
 * every test. Afterwards it reads attributes back from the edited file. The sld and https helpers
 * read from the two elements the tools change: the Resource named sld and the Connector on port
 * 8443. The checks cover encrypted and decrypted account values, keystore passwords, a licence
 * config file and a UUID, together with console output and exit codes. The nested TomcatDataSource
 * boots Tomcat on the edited file to show the server can open its data source with the account a
 * tool wrote.
 */
package com.sap.businessone.sld.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.b1.sld.cipher.adapter.CipherAdapter;
import com.sap.b1.sld.cipher.adapter.JdpapiCipherAdapter;
import com.sap.b1.sld.cipher.adapter.SecureStorageCipherAdapter;
import com.sap.businessone.sld.tool.ToolRunner.Result;
import com.sap.businessone.sld.tool.ssl.EncryptkeystorePass;
import com.sap.businessone.sld.tool.ssl.GenerateLicenseConfig;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;

import javax.sql.DataSource;

import org.apache.catalina.startup.Catalina;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command-line tools that edit Tomcat's server.xml or write encrypted values, each run through
 * its main.
 */
class ServerXmlToolsTest {
	/**
	 * JUnit makes a new folder for each test, so each test starts from the server.xml that install
	 * has just placed there.
	 */
	@TempDir
	Path home;
	Path serverXml;

	@BeforeEach
	void install() throws Exception {
		// Runs before each test and keeps the path ToolRunner.install returns, which every later
		// run and attribute read uses.
		serverXml = ToolRunner.install(home);
	}

	/**
	 * Reads an attribute of the Resource element whose name attribute is sld, which holds the
	 * account and the JDBC URL.
	 */
	private String sld(String attribute) throws Exception {
		return ToolRunner.attribute(serverXml, "Resource", "name", "sld", attribute);
	}

	/**
	 * Reads an attribute of the Connector on port 8443, the connector that carries a keystorePass;
	 * the one on port 8080 has none.
	 */
	private String https(String attribute) throws Exception {
		return ToolRunner.attribute(serverXml, "Connector", "port", "8443", attribute);
	}

	@Test
	void commandUpdateEncryptsTheAccountAndParseXMLDecryptsItForInstall() throws Exception {
		// With -f the update is forced and prints its success line, and afterwards the stored
		// username no longer reads as the plain name.
		Result update = ToolRunner.run(home, CommandUpdate.class.getName(), "-u", "b1admin", "-p", "n3w", "-f");
		assertTrue(update.out.contains("Force update account successfully"), update.out);
		assertNotEquals("b1admin", sld("username"));
		assertEquals("n3w", SecureStorageCipherAdapter.getInstance().decrypt(sld("password")));

		// With no arguments ParseXML writes the plain values back, and must end with exit code 0.
		Result decrypt = ToolRunner.run(home, ParseXML.class.getName());
		assertEquals(0, decrypt.exitCode, decrypt.out);
		assertEquals("b1admin", sld("username"));
		assertEquals("n3w", sld("password"));
		assertEquals("jdbc:sqlserver://localhost:1433;DatabaseName=SLDData", sld("url"));
	}

	@Test
	void theServersDataSourceOpensWithTheAccountCommandUpdateWrote() throws Exception {
		ToolRunner.run(home, CommandUpdate.class.getName(), "-u", "b1admin", "-p", "n3w");
		// the Resource as the server's conf/server.xml names it; no connectors needed here
		String xml = new String(Files.readAllBytes(serverXml), StandardCharsets.UTF_8)
				.replace("type=\"javax.sql.DataSource\"", "type=\"javax.sql.DataSource\" factory=\"org.apache.tomcat.SLDDataSourceFactory\"")
				.replaceAll("(?s)<Service.*</Service>", "");
		// The rewritten file gives the Resource the SLDDataSourceFactory and drops the whole
		// Service element, so Tomcat starts without opening any port.
		Files.write(serverXml, xml.getBytes(StandardCharsets.UTF_8));

		// The test folder is passed as the only argument and becomes catalina.base and
		// catalina.home for the Tomcat run.
		Result tomcat = ToolRunner.run(home, TomcatDataSource.class.getName(), home.toString());

		// The connection's metadata reports the user name in upper case, so the check looks for
		// B1ADMIN.
		assertTrue(tomcat.out.contains("database user: B1ADMIN"), tomcat.out);

		// a HANA URL as the installer writes it: host and port only
		Files.write(serverXml, xml.replace("com.microsoft.sqlserver.jdbc.SQLServerDriver", "com.sap.db.jdbc.Driver")
				.replace("jdbc:sqlserver://localhost:1433;DatabaseName=SLDData", "jdbc:sap://localhost:30015")
				.getBytes(StandardCharsets.UTF_8));
		// The second run uses a URL with host and port only; the check expects the data source to
		// report it with currentschema=SYSTEM& right after the port.
		tomcat = ToolRunner.run(home, TomcatDataSource.class.getName(), home.toString());
		assertTrue(tomcat.out.contains("at jdbc:sap://localhost:30015?currentschema=SYSTEM&"), tomcat.out);
	}

	/** Tomcat in a JVM of its own (it reads one server.xml per JVM): prints the user and URL of a connection of its data source "sld". */
	public static final class TomcatDataSource {
		/**
		 * Both Tomcat properties point at the same folder, so the server reads the conf/server.xml
		 * the test just wrote. The shutdown hook is turned off, which leaves the finally block as
		 * the only place the server is stopped. load must run before start.
		 */
		public static void main(String[] args) throws Exception {
			System.setProperty("catalina.base", args[0]);
			System.setProperty("catalina.home", args[0]);
			Catalina catalina = new Catalina();
			catalina.setUseShutdownHook(false);
			catalina.load();
			catalina.start();
			// The data source is looked up by name in the server's global naming context. The
			// connection closes before catalina.stop runs in finally.
			try (Connection connection = ((DataSource) catalina.getServer().getGlobalNamingContext().lookup("sld")).getConnection()) {
				System.out.println("database user: " + connection.getMetaData().getUserName() + " at " + connection.getMetaData().getURL());
			} finally {
				catalina.stop();
			}
		}
	}

	@Test
	void commandUpdateWithoutPasswordChangesNothing() throws Exception {
		// Without -p nothing is written: the tool prints its message, and the username keeps the
		// value the install wrote.
		Result update = ToolRunner.run(home, CommandUpdate.class.getName(), "-u", "b1admin");
		assertTrue(update.out.startsWith("invaild username and password"), update.out);
		assertEquals("sa", sld("username"));
	}

	@Test
	void updatePasswordMovesJdpapiValuesToSecureStorage() throws Exception {
		CipherAdapter<String, String> jdpapi = JdpapiCipherAdapter.getInstance();
		// The username is made JDPAPI-encrypted, the password blank, and an AJP connector without
		// a keystorePass is added, so the run must handle encrypted, blank and missing values.
		String xml = new String(Files.readAllBytes(serverXml), StandardCharsets.UTF_8)
				.replace("username=\"sa\"", "username=\"" + jdpapi.encrypt("sa") + "\"")
				.replace("password=\"secret\"", "password=\"\"")
				.replace("</Service>", "<Connector port=\"8009\" protocol=\"AJP/1.3\"/></Service>");
		Files.write(serverXml, xml.getBytes(StandardCharsets.UTF_8));
		// The keystorePass is encrypted with JDPAPI first, so that -updatePassword has a JDPAPI
		// value to move to secure storage.
		ToolRunner.run(home, EncryptkeystorePass.class.getName(), "kspass");
		String oldKeystorePass = https("keystorePass");
		assertEquals("kspass", jdpapi.decrypt(oldKeystorePass));

		Result result = ToolRunner.run(home, ParseXML.class.getName(), "-updatePassword");

		assertTrue(result.out.contains("finished writeXML"), result.out);
		CipherAdapter<String, String> secureStorage = SecureStorageCipherAdapter.getInstance();
		assertEquals("sa", secureStorage.decrypt(sld("username")));
		assertEquals("", sld("password"), "a blank value stays as it is");
		assertEquals("kspass", secureStorage.decrypt(https("keystorePass")));
		assertTrue(result.out.contains("old keystorePass :" + oldKeystorePass), result.out);
	}

	@Test
	void encryptkeystorePassEncryptsOnlyConnectorsThatHaveAKeystorePass() throws Exception {
		Path other = home.resolve("other.xml");
		Files.copy(serverXml, other);

		// A second argument names the file to edit, so only other.xml changes: its 8443 connector
		// gets the encrypted value and its 8080 connector stays without one.
		Result result = ToolRunner.run(home, EncryptkeystorePass.class.getName(), "p@ss", other.toString());

		assertEquals(0, result.exitCode, result.out);
		assertEquals("p@ss", JdpapiCipherAdapter.getInstance().decrypt(
				ToolRunner.attribute(other, "Connector", "port", "8443", "keystorePass")));
		assertNull(ToolRunner.attribute(other, "Connector", "port", "8080", "keystorePass"));
		assertEquals("changeit", https("keystorePass"), "the default file is untouched");
	}

	@Test
	void generateLicenseConfigWritesTheEncryptedText() throws Exception {
		Path file = home.resolve("license.cfg");

		// Two arguments, the output file and the text; the file then holds the JDPAPI encryption
		// of that text.
		ToolRunner.run(home, GenerateLicenseConfig.class.getName(), file.toString(), "host=localhost;port=30000");

		String written = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
		assertEquals("host=localhost;port=30000", JdpapiCipherAdapter.getInstance().decrypt(written));
		// A single argument is rejected with exit code 255 and "Invalid input!" as the whole
		// output.
		Result wrongCount = ToolRunner.run(home, GenerateLicenseConfig.class.getName(), file.toString());
		assertEquals(255, wrongCount.exitCode);
		assertEquals("Invalid input!", wrongCount.out.trim());
	}

	@Test
	void generateUUIDPrintsTrueAndAUuid() throws Exception {
		Result result = ToolRunner.run(home, GenerateUUID.class.getName());
		// The output is "true&" followed by a lowercase version-4 UUID; the 4 that starts the
		// third group is the version digit.
		assertTrue(result.out.matches("true&[0-9a-f]{8}-[0-9a-f]{4}-4[0-9a-f]{3}-[0-9a-f]{4}-[0-9a-f]{12}"), result.out);
	}
}
