/*
 * Starts Tomcat in this JVM with a server.xml whose HTTPS connector has an encrypted keystorePass,
 * then completes a TLS handshake against it. keytool first makes a self-signed PKCS12 keystore,
 * EncryptkeystorePass rewrites the password, and all ports are set to 0 before Catalina loads the
 * file. The server is stopped in finally whatever the assertions do.
 */
package org.apache.coyote.http11;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.sap.businessone.sld.tool.ToolRunner;
import com.sap.businessone.sld.tool.ssl.EncryptkeystorePass;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Catalina;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tomcat reads conf/server.xml whose HTTPS connector has the protocol SLDHttp11Protocol and a
 * keystorePass that EncryptkeystorePass encrypted: the connector opens the keystore and serves TLS.
 */
class SLDHttp11ProtocolTest {
	@TempDir
	Path home;

	@Test
	void httpsConnectorStartsWithEncryptedKeystorePass() throws Exception {
		Path serverXml = ToolRunner.install(home);
		// -dname CN=localhost sets the subject checked after the handshake, and kspass is the
		// password EncryptkeystorePass then encrypts. inheritIO sends keytool's output to the test
		// log.
		Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "sld", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2",
				"-storetype", "PKCS12", "-keystore", home.resolve("conf/sld.keystore").toString(), "-storepass", "kspass")
				.inheritIO().start();
		assertEquals(0, keytool.waitFor());
		ToolRunner.run(home, EncryptkeystorePass.class.getName(), "kspass");
		String encrypted = ToolRunner.attribute(serverXml, "Connector", "port", "8443", "keystorePass");
		assertNotEquals("kspass", encrypted);
		// free ports chosen by the system
		String xml = new String(Files.readAllBytes(serverXml), StandardCharsets.UTF_8).replaceAll("port=\"\\d+\"", "port=\"0\"");
		Files.write(serverXml, xml.getBytes(StandardCharsets.UTF_8));

		System.setProperty("catalina.base", home.toString());
		System.setProperty("catalina.home", home.toString());
		Catalina catalina = new Catalina();
		catalina.setUseShutdownHook(false);
		catalina.setConfigFile(serverXml.toString());
		catalina.load();
		catalina.start();
		try {
			// Index 1 relies on the HTTPS connector being the second connector of the first
			// service.
			Connector https = catalina.getServer().findServices()[0].findConnectors()[1];
			assertEquals(SLDHttp11Protocol.class, https.getProtocolHandler().getClass());
			SSLContext context = SSLContext.getInstance("TLS");
			// TrustAll is needed because the keystore's certificate is self-signed and no trust
			// store holds it.
			context.init(null, new TrustManager[] {new TrustAll()}, null);
			// getLocalPort gives the port the system picked for port 0.
			try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket("localhost", https.getLocalPort())) {
				// The handshake succeeds only if the connector opened the keystore, which needs
				// the decrypted keystorePass.
				socket.startHandshake();
				X509Certificate served = (X509Certificate) socket.getSession().getPeerCertificates()[0];
				assertEquals("CN=localhost", served.getSubjectX500Principal().getName());
			}
		} finally {
			catalina.stop();
		}
	}

	/**
	 * Accepts any chain, because the empty checks never throw and no issuers are listed.
	 */
	private static final class TrustAll implements X509TrustManager {
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}
}
