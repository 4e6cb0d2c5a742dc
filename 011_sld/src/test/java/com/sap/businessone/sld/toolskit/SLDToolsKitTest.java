/*
 * Runs SLDToolsKit as a separate java process on this JVM's class path and checks its printed XML
 * and exit code, as a caller of the tool sees them. Each test works on a fresh copy of the
 * server.xml resource in a temporary directory. Keystores and certificates come from the JDK's
 * keytool, and server.xml is parsed again after each run to check what was written.
 */
package com.sap.businessone.sld.toolskit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.businessone.sld.sdk.cipher.handler.SecureStorageCypherAdapter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.binary.Base64;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * SLDToolsKit run through its main in its own JVM (it ends with System.exit): the help, an unknown
 * command, and each public command on a server.xml and keystores made here. The database is the SQL
 * Server stand-in.
 */
class SLDToolsKitTest {
	@TempDir
	Path dir;
	Path serverXml;
	int exitCode;

	@BeforeEach
	void serverXml() throws Exception {
		serverXml = dir.resolve("server.xml");
		try (InputStream in = getClass().getResourceAsStream("/server.xml")) {
			Files.copy(in, serverXml);
		}
	}

	/**
	 * Reads the merged stdout and stderr to the end before waitFor, so a child that prints more
	 * than the pipe buffer holds cannot block; the child is also given a db folder inside the
	 * temporary directory as a system property.
	 */
	private String run(String... args) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Dstandin.db.dir=" + dir.resolve("db"), "-cp", System.getProperty("java.class.path"), SLDToolsKit.class.getName()));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = process.getInputStream().read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		exitCode = process.waitFor();
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private void keytool(String... args) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString()));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		assertEquals(0, process.waitFor());
	}

	/**
	 * Parses the file anew on each call, so it shows what the last run wrote; index counts
	 * matching elements in document order.
	 */
	private Element element(String tag, int index) throws Exception {
		return (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(serverXml.toFile())
				.getElementsByTagName(tag).item(index);
	}

	@Test
	void withoutArgumentsPrintsEachPublicCommandWithItsParameters() throws Exception {
		String help = run();
		// A run with no command ends with status 2, the CommandNotFound code, after listing each
		// command with its parameters.
		assertEquals(2, exitCode);
		assertTrue(help.contains("TestDBConnection -file=some_value"), help);
		assertTrue(help.contains("CreateHANATLSKeyStoreInBase64 -certificate=some_value"), help);
		// (?s) lets .* cross line breaks, and {3} accepts the three parameters in any order, since
		// getParameters returns a HashSet.
		assertTrue(help.matches("(?s).*UpdateDBCredential( -\\w+=some_value){3}.*"), help);
		assertTrue(help.matches("(?s).*UpdateHttpsCertificate( -\\w+=some_value){3}.*"), help);
	}

	@Test
	void unknownCommandAndMalformedParametersAreRefused() throws Exception {
		assertTrue(run("NoSuchCommand").contains("<Code>2</Code><Status>CommandNotFound</Status>"));
		assertEquals(2, exitCode);
		// Without its leading dash the argument is not read as -file, so the required value is
		// missing and the status is 3.
		assertTrue(run("TestDBConnection", "file=" + serverXml).contains("<Status>InvalidParameters</Status>"));
		assertEquals(3, exitCode);
		assertTrue(run("UpdateDBCredential", "-file=" + serverXml, "-username=sa").contains("<Status>InvalidParameters</Status>"));
		assertEquals(3, exitCode);
	}

	@Test
	void updateDBCredentialWritesCredentialsThatTestDBConnectionUses() throws Exception {
		// The same db directory the child processes get is set here, and a first connection with
		// sa and secret is made in this JVM before any tool run.
		System.setProperty("standin.db.dir", dir.resolve("db").toString());
		Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
		DriverManager.getConnection("jdbc:sqlserver://localhost;databaseName=SLDData", "sa", "secret").close();

		// The mixed-case -UserName is accepted, so the tool matches parameter names after
		// lower-casing them.
		assertTrue(run("UpdateDBCredential", "-file=" + serverXml, "-UserName=sa", "-password=secret").contains("<Status>OK</Status>"));
		assertEquals(0, exitCode);
		Element resource = element("Resource", 0);
		// The stored password differs from the plain text, yet it decrypts back to that text with
		// the cipher the tool used.
		assertNotEquals("secret", resource.getAttribute("password"));
		assertEquals("secret", SecureStorageCypherAdapter.getInstance().decrypt(resource.getAttribute("password")));
		assertTrue(run("TestDBConnection", "-file=" + serverXml).contains("<Status>OK</Status>"));
		assertEquals(0, exitCode);

		// Storing a wrong password succeeds because UpdateDBCredential never connects; only
		// TestDBConnection then fails, with FAIL and status 1.
		run("UpdateDBCredential", "-file=" + serverXml, "-username=sa", "-password=wrong");
		String refused = run("TestDBConnection", "-file=" + serverXml);
		assertEquals(1, exitCode);
		assertTrue(refused.contains("<Status>FAIL</Status><Message>Wrong user name or password"), refused);
	}

	@Test
	void updateHttpsCertificateNeedsTheKeystorePassword() throws Exception {
		Path keystore = dir.resolve("sld.p12");
		keytool("-genkeypair", "-alias", "sld", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2",
				"-storetype", "PKCS12", "-keystore", keystore.toString(), "-storepass", "kspass");

		// A wrong password fails the keystore check, so connector 1 keeps its old keystorePass.
		assertTrue(run("UpdateHttpsCertificate", "-file=" + serverXml, "-keystorefile=" + keystore, "-keystorepass=wrong")
				.contains("<Status>FAIL</Status>"));
		assertEquals("old", element("Connector", 1).getAttribute("keystorePass"));

		assertTrue(run("UpdateHttpsCertificate", "-file=" + serverXml, "-keystorefile=" + keystore, "-keystorepass=kspass")
				.contains("<Status>OK</Status>"));
		Element https = element("Connector", 1);
		assertEquals(keystore.toString(), https.getAttribute("keystoreFile"));
		assertEquals("kspass", SecureStorageCypherAdapter.getInstance().decrypt(https.getAttribute("keystorePass")));
		// getAttribute returns "" for a missing attribute, so connector 0 must have gained no
		// keystorePass.
		assertEquals("", element("Connector", 0).getAttribute("keystorePass"), "the HTTP connector is left alone");
	}

	@Test
	void createHANATLSKeyStoreInBase64HoldsTheCertificate() throws Exception {
		Path keystore = dir.resolve("hana.p12");
		Path certificate = dir.resolve("hana.pem");
		keytool("-genkeypair", "-alias", "hana", "-keyalg", "RSA", "-dname", "CN=hana.example", "-validity", "2",
				"-storetype", "PKCS12", "-keystore", keystore.toString(), "-storepass", "kspass");
		// -rfc exports the certificate as PEM text, one of the forms the command reads.
		keytool("-exportcert", "-rfc", "-alias", "hana", "-keystore", keystore.toString(), "-storepass", "kspass",
				"-file", certificate.toString());

		String out = run("CreateHANATLSKeyStoreInBase64", "-certificate=" + certificate);

		assertEquals(0, exitCode, out);
		Matcher message = Pattern.compile("<Message>(.*)</Message>").matcher(out);
		assertTrue(message.find(), out);
		KeyStore trustStore = KeyStore.getInstance("JKS");
		// A null password loads the store without an integrity check, which is enough here since
		// it was written with an empty one.
		trustStore.load(new ByteArrayInputStream(Base64.decodeBase64(message.group(1))), null);
		try (InputStream in = new FileInputStream(certificate.toFile())) {
			// Certificate equality compares encoded forms, so the entry under hana must be exactly
			// the exported certificate.
			assertEquals(CertificateFactory.getInstance("X.509").generateCertificate(in), trustStore.getCertificate("hana"));
		}
	}
}
