/*
 * Runs the service provider's login filter, company filter and single-logout servlet inside an
 * embedded Tomcat, and drives them over real HTTP. startServer sets up one Tomcat, one generated
 * RSA key pair and the host address once, in static fields that all tests share. The cookie of the
 * current /app session lives on the test instance. Most tests first call signOn, which follows the
 * redirect from /app to /sld and posts the SAML response back, and then read every answer through
 * send. The /sld servlets and the logout request builder all take their names and keys from
 * idpConfiguration, so both sides agree.
 */
package com.sap.businessone.saml2.sp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.businessone.saml2.sp.filters.LoginRequiredFilter;
import com.sap.businessone.saml2.sp.filters.UrlCompanyFilter;
import com.sap.businessone.saml2.sp.servlets.SLOServlet;
import com.sap.security.saml2.cfg.custom.SAML2LocalIdPCustomImpl;
import com.sap.security.saml2.cfg.custom.SAML2TrustedSPCustomImpl;
import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.interfaces.SAML2IdPConfiguration;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalIdP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedSP;
import com.sap.security.saml2.cfg.metadata.SAML2EndpointURL;
import com.sap.security.saml2.cfg.metadata.SAML2MetadataGenerator;
import com.sap.security.saml2.idp.api.AssertionData;
import com.sap.security.saml2.idp.api.SAML2IdPAPI;
import com.sap.security.saml2.lib.bindings.HTTPPostBinding;
import com.sap.security.saml2.lib.bindings.HTTPRedirectBindingDeflate;
import com.sap.security.saml2.lib.common.SAML2DataFactory;
import com.sap.security.saml2.lib.common.SAML2IDGenerator;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2AuthRequest;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A web application with the service provider's filters and SLOServlet runs in Tomcat at /app; the
 * server's identity provider is played at /sld (metadata, single sign-on, CanAccessCompany) with
 * the SAML library stand-in.
 */
class ServiceProviderWebAppTest {

	@TempDir
	static Path dir;

	private static Tomcat tomcat;
	private static String host;
	private static PrivateKey idpKey;
	private static X509Certificate idpCert;
	/** session index the played IdP put into its last assertion */
	private static volatile String lastSessionIndex;

	/**
	 * Session cookie as name=value, sent only on /app requests. send replaces it whenever an /app
	 * response sets a new one, and tests reset it to null to start without a session.
	 */
	private String cookie;

	@BeforeAll
	static void startServer() throws Exception {
		// keytool from the running JDK makes a fresh self-signed RSA key pair in a PKCS12 store
		// under the temp directory. A non-zero exit code fails the whole class before Tomcat
		// starts.
		Path keystore = dir.resolve("idp.p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "idp",
				"-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=idp", "-validity", "2", "-storetype", "PKCS12",
				"-keystore", keystore.toString(), "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore.toFile())) {
			store.load(in, "changeit".toCharArray());
		}
		// This one key and certificate sign the IdP's messages; idpConfiguration also hands the
		// certificate to the trusted SP.
		idpKey = (PrivateKey) store.getKey("idp", "changeit".toCharArray());
		idpCert = (X509Certificate) store.getCertificate("idp");

		int port;
		// Binding port 0 lets the OS pick a free port. The socket is closed again so that Tomcat
		// can bind that port itself.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		host = "http://localhost:" + port;
		tomcat = new Tomcat();
		tomcat.setBaseDir(dir.resolve("tomcat").toString());
		tomcat.setPort(port);
		// getConnector creates the default HTTP connector on the chosen port; without it the
		// embedded Tomcat would accept no requests.
		tomcat.getConnector();

		// The /sld context answers as the IdP: it serves metadata, the single-sign-on endpoint and
		// the OData path that CanAccessCompany is asked under.
		Context idp = tomcat.addContext("/sld", dir.toString());
		Tomcat.addServlet(idp, "metadata", new MetadataServlet());
		idp.addServletMappingDecoded("/saml2/idp/metadata", "metadata");
		Tomcat.addServlet(idp, "sso", new SSOServlet());
		idp.addServletMappingDecoded("/saml2/idp/sso", "sso");
		Tomcat.addServlet(idp, "odata", new CanAccessCompanyServlet());
		idp.addServletMappingDecoded("/sld0100.svc/*", "odata");

		Context app = tomcat.addContext("/app", dir.toString());
		// The app's IDPAddress is this same server's base address, where the /sld context answers.
		app.addParameter("IDPAddress", host);
		// Filters run in the order their maps are added. So the login filter, which requires
		// ROLE_SBO (the role SSOServlet asserts), runs before the company filter on every path.
		addFilter(app, "login", new LoginRequiredFilter(), "AllowRoles", "ROLE_SBO");
		addFilter(app, "company", new UrlCompanyFilter());
		Tomcat.addServlet(app, "slo", new SLOServlet());
		app.addServletMappingDecoded("/saml2/sp/slo", "slo");
		// DefaultServlet serves files from the temp directory. No static file is written there, so
		// a request such as /app/style.css ends in 404.
		Tomcat.addServlet(app, "default", new DefaultServlet());
		app.addServletMappingDecoded("/", "default");
		Tomcat.addServlet(app, "home", new HomeServlet());
		app.addServletMappingDecoded("/home", "home");
		tomcat.start();
	}

	/**
	 * parameters is read as name, value pairs; an odd count makes the last name throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private static void addFilter(Context context, String name, javax.servlet.Filter filter, String... parameters) {
		FilterDef def = new FilterDef();
		def.setFilterName(name);
		def.setFilter(filter);
		for (int i = 0; i < parameters.length; i += 2) {
			def.addInitParameter(parameters[i], parameters[i + 1]);
		}
		context.addFilterDef(def);
		FilterMap map = new FilterMap();
		map.setFilterName(name);
		// Each filter covers every path of its context, including /saml2/sp/slo and static files.
		map.addURLPatternDecoded("/*");
		context.addFilterMap(map);
	}

	@AfterAll
	static void stopServer() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	@Test
	void urlCompanyFilterSwitchesOnlyToAllowedCompany() throws Exception {
		signOn();
		// Right after sign-on no company is set, so HomeServlet prints company=null.
		assertEquals("company=null", get("/app/home").body);

		// CanAccessCompanyServlet allows only DB2 on srv for manager, so the session switches to
		// DB2. The request for DB3 fails that check and leaves DB2 in place, and a plain request
		// afterwards still shows DB2.
		assertEquals("company=DB2", get("/app/home?company_database_name=DB2&dbserver_name=srv&sbo_user_code=manager").body);
		assertEquals("company=DB2", get("/app/home?company_database_name=DB3&dbserver_name=srv&sbo_user_code=manager").body);
		assertEquals("company=DB2", get("/app/home").body);
	}

	@Test
	void loginFilterSkipsStaticFilesByNameNotByContentType() throws Exception {
		// Without a session cookie, /app/home must still redirect (302) even though the request
		// claims an image content type. style.css gets past the login filter to DefaultServlet,
		// which answers 404 because no such file exists.
		cookie = null;
		HttpURLConnection connection = (HttpURLConnection) new URL(host + "/app/home").openConnection();
		connection.setInstanceFollowRedirects(false);
		connection.setRequestProperty("Content-Type", "image/png");
		assertEquals(302, connection.getResponseCode());
		assertEquals(404, get("/app/style.css").status);
	}

	@Test
	void sloServletEndsSessionOnLogoutRequestOfItsIdp() throws Exception {
		cookie = null;
		// A logout request sent while no session exists is answered with RequestDenied, inside a
		// POST-binding form.
		String noSession = formMessage(get(logoutRequestUrl("_none", Collections.singletonList("_unknown-index"))).body);
		assertTrue(noSession.contains("urn:oasis:names:tc:SAML:2.0:status:RequestDenied"), noSession);

		signOn();
		String sessionIndex = lastSessionIndex;

		// With a live session, a logout request naming a session index the IdP never issued is
		// denied as well.
		Response denied = get(logoutRequestUrl("_wrong", Collections.singletonList("_unknown-index")));
		String deniedXml = formMessage(denied.body);
		assertTrue(deniedXml.contains("urn:oasis:names:tc:SAML:2.0:status:RequestDenied"), deniedXml);

		// A fresh sign-on yields a new session index. The logout request carrying that index must
		// succeed, answer InResponseTo _logout1 and post to the IdP's single-logout location.
		signOn();
		sessionIndex = lastSessionIndex;
		Response accepted = get(logoutRequestUrl("_logout1", Arrays.asList(sessionIndex)));
		String acceptedXml = formMessage(accepted.body);
		assertTrue(accepted.body.contains("action=\"" + host + "/sld/saml2/idp/slo\""), accepted.body);
		assertTrue(acceptedXml.contains("InResponseTo=\"_logout1\""), acceptedXml);
		assertTrue(acceptedXml.contains("urn:oasis:names:tc:SAML:2.0:status:Success"), acceptedXml);

		Response afterLogout = get("/app/home");
		// The session is gone after logout, so the next request to /app/home is sent to the IdP's
		// SSO endpoint again.
		assertEquals(302, afterLogout.status);
		assertTrue(afterLogout.location.startsWith(host + "/sld/saml2/idp/sso?SAMLRequest="), afterLogout.location);
	}

	@Test
	void sloServletRedirectsLogoutResponseOnlyToItsOwnHost() throws Exception {
		signOn();
		// A RelayState on another host is not followed. The servlet instead redirects to the app
		// root, as a relative path, with a t parameter appended.
		Response response = get(logoutResponseUrl("https://elsewhere.example/steal"));
		assertEquals(302, response.status);
		assertTrue(response.location.startsWith("/app/?t="), response.location);

		signOn();
		// A RelayState on the app's own host is kept. Because that URL already has a query, t is
		// joined to it with '&'.
		response = get(logoutResponseUrl(host + "/app/home?x=1"));
		assertTrue(response.location.startsWith(host + "/app/home?x=1&t="), response.location);
	}

	/** Follows the whole sign-on: SP redirect, IdP's posted response, SP's redirect back. */
	private void signOn() throws Exception {
		// Clearing the cookie makes /app/home start a new sign-on. Each Location is an absolute
		// URL on this host, so cutting off host gives the path that send expects. The IdP's page
		// is an auto-post form whose action is the SP's assertion consumer URL. Posting its
		// SAMLResponse there must end in a redirect back to the page first asked for.
		cookie = null;
		Response toIdp = get("/app/home");
		assertEquals(302, toIdp.status);
		Response form = get(toIdp.location.substring(host.length()));
		Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(form.body);
		assertTrue(action.find(), form.body);
		// The Base64 value is URL-encoded for the form body, or '+', '/' and '=' would be altered.
		Response back = post(action.group(1).substring(host.length()), "SAMLResponse=" + encode(field(form.body, "SAMLResponse")));
		assertEquals(302, back.status);
		assertEquals(host + "/app/home", back.location);
	}

	private String logoutRequestUrl(String id, List<String> sessionIndexes) throws Exception {
		// Builds a redirect-binding logout request as the IdP would send it to the SP at host/app.
		// It names user ID 5 (the user SSOServlet signs on), the given session indexes and the
		// given request id. The URL starts with host, which is cut off for send.
		String url = SAML2IdPAPI.getInstance().createSLORequestUrl(idpConfiguration(), host + "/app", null,
				SAML2DataFactory.getInstance().createSAML2NameID("5"), sessionIndexes, id);
		return url.substring(host.length());
	}

	private String logoutResponseUrl(String relayState) throws Exception {
		// An unsigned LogoutResponse with status Success, whose Issuer equals the IdP's name from
		// idpConfiguration.
		String xml = "<samlp:LogoutResponse xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\""
				+ " xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"_r1\" Version=\"2.0\" IssueInstant=\"2024-01-01T00:00:00Z\">"
				+ "<saml:Issuer>" + host + "/sld/saml2/idp/sso</saml:Issuer><samlp:Status><samlp:StatusCode"
				+ " Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/></samlp:Status></samlp:LogoutResponse>";
		ByteArrayOutputStream deflated = new ByteArrayOutputStream();
		// A Deflater with nowrap true writes raw DEFLATE with no zlib header or checksum, the form
		// the HTTP-Redirect binding carries. The stream must close before toByteArray so that the
		// final block is flushed.
		try (java.util.zip.DeflaterOutputStream out = new java.util.zip.DeflaterOutputStream(deflated,
				new java.util.zip.Deflater(java.util.zip.Deflater.DEFAULT_COMPRESSION, true))) {
			out.write(xml.getBytes(StandardCharsets.UTF_8));
		}
		// Base64 and then URL encoding let the payload fit in a query parameter. RelayState is
		// encoded too, so its own '?' and '&' stay inside the value.
		return "/app/saml2/sp/slo?SAMLResponse=" + encode(Base64.getEncoder().encodeToString(deflated.toByteArray()))
				+ "&RelayState=" + encode(relayState);
	}

	private static String formMessage(String page) {
		// A POST-binding form carries the message Base64-encoded but not deflated, so decoding the
		// field gives the XML directly.
		return new String(Base64.getDecoder().decode(field(page, "SAMLResponse")), StandardCharsets.UTF_8);
	}

	private static String field(String page, String name) {
		// Expects the name attribute just before the value attribute and uses only the first
		// match. When there is none, the test fails with the page as its message.
		Matcher matcher = Pattern.compile("name=\"" + name + "\" value=\"([^\"]*)\"").matcher(page);
		assertTrue(matcher.find(), page);
		return matcher.group(1);
	}

	private static String encode(String value) throws IOException {
		return URLEncoder.encode(value, "UTF-8");
	}

	private Response get(String path) throws IOException {
		return send(path, null);
	}

	private Response post(String path, String form) throws IOException {
		return send(path, form);
	}

	private Response send(String path, String form) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(host + path).openConnection();
		// Redirects are never followed, so the tests check each 302 status and Location
		// themselves.
		connection.setInstanceFollowRedirects(false);
		// Only /app requests send or update the cookie, so a cookie set by /sld never replaces the
		// SP session.
		if (cookie != null && path.startsWith("/app")) {
			connection.setRequestProperty("Cookie", cookie);
		}
		if (form != null) {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		Response response = new Response();
		response.status = connection.getResponseCode();
		response.location = connection.getHeaderField("Location");
		String setCookie = connection.getHeaderField("Set-Cookie");
		if (setCookie != null && path.startsWith("/app")) {
			// Keeps only the name=value part and drops attributes such as Path; only the first
			// Set-Cookie header is read.
			cookie = setCookie.split(";")[0];
		}
		// getInputStream throws for status 400 and above, so those bodies come from
		// getErrorStream, which is null when there is no body.
		InputStream in = response.status < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				body.write(buffer, 0, n);
			}
			in.close();
		}
		response.body = new String(body.toByteArray(), StandardCharsets.UTF_8);
		return response;
	}

	private static class Response {
		int status;
		String location;
		String body;
	}

	/** The IdP as the server configures it: named after its SSO URL, trusting the application. */
	private static SAML2IdPConfiguration idpConfiguration() {
		// Built afresh on each call from the static host, key and certificate. The IdP is named
		// after its SSO URL.
		final SAML2LocalIdPCustomImpl localIdP = new SAML2LocalIdPCustomImpl(host + "/sld/saml2/idp/sso", idpKey, idpKey);
		localIdP.setSigningCertificate(idpCert);
		localIdP.setIsToIncludeCertInSignatures(true);
		// Endpoint locations are given as paths on this host, and only the POST binding is listed
		// for sign-on and logout.
		localIdP.setSingleSignOnLocation("/sld/saml2/idp/sso");
		localIdP.setSingleLogoutLocation("/sld/saml2/idp/slo");
		localIdP.getSingleSignOnSupportedBindings().add(SAML2Binding.HTTP_POST_BINDING);
		localIdP.getSingleLogoutSupportedBindings().add(SAML2Binding.HTTP_POST_BINDING);
		// The only trusted SP is named host/app, with its assertion consumer and single-logout
		// URLs in the app context.
		final SAML2TrustedSP sp = new SAML2TrustedSPCustomImpl(host + "/app", idpCert, host + "/app/saml2/sp/acs",
				host + "/app/saml2/sp/slo");
		return new SAML2IdPConfiguration() {
			@Override
			public SAML2LocalIdP getLocalIdP() {
				return localIdP;
			}

			@Override
			public Collection<SAML2TrustedSP> getAllTrustedSPs() {
				return Collections.singletonList(sp);
			}

			@Override
			public SAML2TrustedSP getTrustedSP(String name) {
				// Names match ignoring case; any other name finds no SP.
				return sp.getName().equalsIgnoreCase(name) ? sp : null;
			}

			@Override
			public SAML2TrustedSP getTrustedSP(byte[] id) {
				// A lookup by byte id never finds an SP.
				return null;
			}
		};
	}

	private static class MetadataServlet extends HttpServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			try {
				// Metadata is generated on each GET. Any failure is rethrown as IOException before
				// anything is written, so the container answers with an error.
				String xml = SAML2MetadataGenerator.getInstance().generateMetadata(idpConfiguration(),
						new SAML2EndpointURL(host + "/sld"), null, null);
				resp.setContentType("application/xml");
				resp.getOutputStream().write(xml.getBytes(StandardCharsets.UTF_8));
			} catch (Exception e) {
				throw new IOException(e);
			}
		}
	}

	/** Signs on user 5 with role ROLE_SBO, as the server's SSOServlet asserts a logged-on user. */
	private static class SSOServlet extends HttpServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			try {
				// The AuthnRequest is read from the redirect binding's query, and it must be
				// parsed before its issuer can be read.
				SAML2AuthRequest authRequest = (SAML2AuthRequest) HTTPRedirectBindingDeflate.extractRedirectPayload(req).getSAMLPayload();
				authRequest.parse();
				// Every request signs on user 5 with the same attributes. user_roles carries
				// ROLE_SBO, the role the login filter requires.
				AssertionData data = new AssertionData("5");
				Map<String, Collection<String>> attributes = new HashMap<String, Collection<String>>();
				attributes.put("user_id", Collections.singletonList("5"));
				attributes.put("user_name", Collections.singletonList("manager"));
				attributes.put("user_roles", new LinkedList<String>(Arrays.asList("ROLE_SBO")));
				data.setAttributes(attributes);
				// Each sign-on gets a new session index. It is kept in a volatile field because
				// this servlet runs on a Tomcat thread while the tests read it on their own
				// thread.
				lastSessionIndex = SAML2IDGenerator.generateSPSessionIndex();
				data.setSessionIndex(lastSessionIndex);
				// The response is built for the SP named by the request's issuer and sent as an
				// auto-posting HTML form.
				HTTPPostBinding.sendSAML2Response(req, resp, SAML2IdPAPI.getInstance().createSSOResponse(idpConfiguration(),
						authRequest.getIssuer().getName(), data, authRequest), null);
			} catch (Exception e) {
				throw new IOException(e);
			}
		}
	}

	/** The server's Users(id)/CanAccessCompany: user 5 may use company DB2 on srv as manager. */
	private static class CanAccessCompanyServlet extends HttpServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			// Only user 5 asking for DB2 on srv as manager is allowed. OData string parameters
			// arrive in single quotes, so they are compared quoted. Any other request still gets
			// an answer, which is false.
			boolean allowed = "/Users(5)/CanAccessCompany".equals(req.getPathInfo())
					&& "'srv'".equals(req.getParameter("DBInstance"))
					&& "'DB2'".equals(req.getParameter("CompanyDB")) && "'manager'".equals(req.getParameter("SBOUser"));
			resp.setContentType("application/xml");
			resp.getWriter().write("<?xml version=\"1.0\" encoding=\"utf-8\"?><CanAccessCompany"
					+ " xmlns=\"http://schemas.microsoft.com/ado/2007/08/dataservices\">" + allowed + "</CanAccessCompany>");
		}
	}

	private static class HomeServlet extends HttpServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			// Prints the first value of the session's company-database attribute, or company=null
			// when the session has none.
			List<String> company = SAML2SPSession.getSession(req).getAttributes().get(SAML2SPSession.COMPANYDB_NAME);
			resp.getWriter().write("company=" + (company == null ? null : company.get(0)));
		}
	}
}
