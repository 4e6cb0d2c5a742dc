/*
 * Starts an embedded Tomcat once for the class, on a port the system picks, with the realm and
 * both valves in the root context, and sends plain HTTP requests to it. A single servlet answers
 * every path and prints the locale LocaleValve stored in the session. A 200 body therefore shows
 * both what the valves let through and which locale they chose. The tests cover a /gate login the
 * licence server refuses, a /gate call without credentials, a path outside the gate, and locale
 * choice from the locale parameter or the Accept-Language header.
 */
package com.sap.businessone.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.businessone.HostSetup;
import com.sap.businessone.locale.LocaleValve;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.licenseserver.LicenseServerStandIn;

/**
 * The login realm and both valves in a Tomcat 9 web application, configured as the host
 * configures them: BusinessOneJAASRealm (JAAS entry "Config"), LocaleValve and GateValve in the
 * context's pipeline, the licence server stand-in as the stored SLD.
 */
class LoginValvesInTomcatTest {
	private static Tomcat tomcat;
	private static int port;

	@BeforeAll
	static void startTomcat() throws Exception {
		// Stores the SLD information before the server starts, so the login at the gate goes to
		// the licence server whose refusals the first test counts.
		HostSetup.storeCorbaSLDInfo();
		tomcat = new Tomcat();
		tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
		// Port 0 lets the system choose a free port; the real port is read back from the connector
		// after start.
		tomcat.setPort(0);
		Context context = tomcat.addContext("", new File(".").getAbsolutePath());
		BusinessOneJAASRealm realm = new BusinessOneJAASRealm();
		// Sets the JAAS entry name and the principal classes the realm uses to tell users from
		// roles.
		realm.setAppName("Config");
		realm.setUserClassNames(IMCCUser.class.getName());
		realm.setRoleClassNames(IMCCRole.class.getName());
		context.setRealm(realm);
		// Valves run in the order they are added: LocaleValve, then GateValve, then the context's
		// own basic valve and the servlet.
		context.getPipeline().addValve(new LocaleValve());
		context.getPipeline().addValve(new GateValve());
		Tomcat.addServlet(context, "app", new HttpServlet() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				// getSession creates a session when there is none, so the body reads "locale=null"
				// when LocaleValve stored nothing.
				resp.getWriter().write("locale=" + req.getSession().getAttribute(LocaleValve.LOCALE_IN_SESSION));
			}
		});
		context.addServletMappingDecoded("/*", "app");
		context.addServletMappingDecoded("/gate", "app");
		// getConnector creates the default connector, without which Tomcat 9 starts with none and
		// port 0 is never bound.
		tomcat.getConnector();
		tomcat.start();
		port = tomcat.getConnector().getLocalPort();
	}

	@AfterAll
	static void stopTomcat() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	@Test
	void loginAtTheGateIsRefusedByTheLicenceServer() throws Exception {
		LicenseServerStandIn server = HostSetup.licenseServer();
		int refusalsBefore = server.refusals();
		// The user name is sent as SBODEMOUS\manager, URL-encoded so the backslash survives the
		// query string.
		String user = URLEncoder.encode("SBODEMOUS\\manager", "UTF-8");

		HttpURLConnection conn = get("/gate?command=login&name=" + user + "&password=secret");

		// A refused login must answer 403 with a Basic challenge and the message as the body.
		// getErrorStream is used because for an error status HttpURLConnection gives no
		// getInputStream.
		assertEquals(403, conn.getResponseCode());
		assertEquals("Login in Admin Console failure.", body(conn.getErrorStream()));
		assertTrue(conn.getHeaderField("WWW-Authenticate").startsWith("Basic"));
		assertTrue(server.refusals() > refusalsBefore, "the licence server was not asked");
	}

	@Test
	void gateWithoutCredentialsAnswersForbidden() throws Exception {
		assertEquals(403, get("/gate?command=login").getResponseCode());
	}

	@Test
	void requestsOutsideTheGatePassOn() throws Exception {
		// /report is not the gate, so the login command there is not acted on and the servlet
		// answers 200.
		HttpURLConnection conn = get("/report?command=login");

		assertEquals(200, conn.getResponseCode());
	}

	@Test
	void localeParameterIsKeptInTheSession() throws Exception {
		HttpURLConnection conn = get("/page?locale=zh_CN");

		assertEquals("locale=zh_CN", body(conn.getInputStream()));
	}

	@Test
	void localeWithoutCountryFallsBackToTheRequestLocale() throws Exception {
		// A locale parameter without a country is not used. The locale derived from
		// Accept-Language, fr-CA, is stored instead, as fr_CA.
		HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + port + "/page?locale=de").openConnection();
		conn.setRequestProperty("Accept-Language", "fr-CA");

		assertEquals("locale=fr_CA", body(conn.getInputStream()));
	}

	private static HttpURLConnection get(String path) throws IOException {
		return (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
	}

	private static String body(InputStream in) {
		try (Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name())) {
			// The \A delimiter makes next return the whole stream as one token; an empty stream
			// gives "".
			return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
		}
	}
}
