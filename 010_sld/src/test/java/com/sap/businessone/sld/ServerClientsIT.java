package com.sap.businessone.sld;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.businessone.licenseProxy.model.ServerInfo;
import com.sap.businessone.licenseProxy.service.Context;
import com.sap.businessone.licenseProxy.service.LicenseManager;
import com.sap.businessone.licenseProxy.service.LicenseManagerException;
import com.sap.businessone.licenseProxy.service.LicenseManagerFactory;
import com.sap.businessone.saml2.sp.SAML2SPSession;
import com.sap.security.saml2.lib.common.SAML2Messages;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.ApplicationParameter;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * Clients of the running server (SldServerIT starts it): 004's licence proxy as its host uses it
 * (LicenseManagerFactory over the server's OData service), and 005's service provider in the
 * README's example web application (005_sap/src/test/webapp/sp-example), which signs its users on
 * at the server's SAML identity provider.
 */
class ServerClientsIT {

	static final String IDP = "https://localhost:" + SldServerIT.HTTPS_PORT;
	static final String TOKEN_PROVIDER = "SunPKCS11-mycard";
	/** What HttpsConnection and this test set for the whole JVM; put back afterwards for the other tests. */
	static final String[] SSL_PROPERTIES = { "javax.net.ssl.keyStoreProvider", "javax.net.ssl.keyStoreType",
			"javax.net.ssl.trustStoreProvider", "javax.net.ssl.trustStoreType", "javax.net.ssl.trustStore",
			"javax.net.ssl.trustStorePassword" };
	static final String[] savedSsl = new String[SSL_PROPERTIES.length];

	static Tomcat application;
	static String app;

	@BeforeAll
	static void startServerAndApplication() throws Exception {
		SldServerIT.startServer();
		for (int i = 0; i < SSL_PROPERTIES.length; i++) {
			savedSsl[i] = System.getProperty(SSL_PROPERTIES[i]);
		}
		// the JVM trusts the server's certificate: the service provider asks the identity provider
		// over HTTPS with the JVM's trust store, HttpsConnection names the PKCS#11 token "mycard"
		File keystore = new File(SldServerIT.tomcat, "conf/sld.keystore");
		System.setProperty("javax.net.ssl.trustStore", keystore.getPath());
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		System.clearProperty("javax.net.ssl.trustStoreProvider");
		Security.addProvider(new Pkcs11Token(keystore));

		// the example web application at /app of a Tomcat of its own; its web.xml names the identity
		// provider at the CI port, this run's port takes its place
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		app = "http://localhost:" + port + "/app";
		application = new Tomcat();
		application.setBaseDir(Files.createTempDirectory("sp-app").toString());
		application.setPort(port);
		application.getConnector();
		application.setAddDefaultWebXmlToWebapp(false);
		org.apache.catalina.Context context = application.addWebapp("/app",
				new File("../005_sap/src/test/webapp/sp-example").getAbsolutePath());
		ApplicationParameter idp = new ApplicationParameter();
		idp.setName("IDPAddress");
		idp.setValue(IDP);
		idp.setOverride(false);
		context.addApplicationParameter(idp);
		// as Tomcat's conf/web.xml would; this Tomcat has no JSP engine: a servlet plays index.jsp
		Tomcat.addServlet(context, "default", new DefaultServlet());
		context.addServletMappingDecoded("/", "default");
		Tomcat.addServlet(context, "index", new IndexPage());
		context.addServletMappingDecoded("/index.jsp", "index");
		application.start();
	}

	@AfterAll
	static void stopApplicationAndServer() throws Exception {
		try {
			LicenseManagerFactory.reset();
			if (application != null) {
				application.stop();
				application.destroy();
			}
			Security.removeProvider(TOKEN_PROVIDER);
			for (int i = 0; i < SSL_PROPERTIES.length; i++) {
				if (savedSsl[i] == null) {
					System.clearProperty(SSL_PROPERTIES[i]);
				} else {
					System.setProperty(SSL_PROPERTIES[i], savedSsl[i]);
				}
			}
		} finally {
			SldServerIT.stopServer();
		}
	}

	/**
	 * LicenseManagerFactory initialised with the host's settings (the server's address, the site
	 * user) works over the server's OData service: the site user's logon, the service user's token
	 * fetched at init, database instances read in the service user's session. The licence check
	 * ends refused.
	 */
	@Test
	void licenceProxyWorksOverTheServersODataService() throws Exception {
		SldServerIT.databaseInstance();
		Properties settings = new Properties();
		settings.setProperty(LicenseManagerFactory.SERVER_ADDRESS, "localhost");
		settings.setProperty(LicenseManagerFactory.SERVER_PORT, String.valueOf(SldServerIT.HTTPS_PORT));
		settings.setProperty(LicenseManagerFactory.DEPLOYMENT_MODEL, Context.DeploymentModel.OP_OneBox.name());
		settings.setProperty(LicenseManagerFactory.ADMIN_USER_NAME, SldServerIT.SITE_USER);
		settings.setProperty(LicenseManagerFactory.ADMIN_USER_PASSWORD, SldServerIT.SITE_PASSWORD);
		settings.setProperty(LicenseManagerFactory.SKIP_PERSISTENT, "true");

		assertTrue(LicenseManagerFactory.init(settings));
		assertEquals(Context.DeploymentModel.OP_OneBox, LicenseManagerFactory.getDeploymentModel());
		LicenseManager manager = LicenseManagerFactory.getLicenseManager();
		assertTrue(manager.authSiteUser(SldServerIT.SITE_USER, SldServerIT.SITE_PASSWORD));
		assertFalse(manager.authSiteUser(SldServerIT.SITE_USER, "wrong"));
		boolean found = false;
		for (ServerInfo server : manager.getConfigedServerList()) {
			found |= "localhost".equals(server.getServerName()) && "MSSQL2019".equals(server.getDbType());
		}
		assertTrue(found, "database instance localhost");
		// one box: the licence service is asked at the server's address, which has none
		LicenseManagerException refused = assertThrows(LicenseManagerException.class,
				() -> manager.getUserLicensdModule("manager", "0123456789"));
		assertTrue(refused.getMessage().contains("404"), refused.getMessage());
	}

	/**
	 * The site user registers the example application at the identity provider as the console does
	 * (ReserveIDs, then a SAMLSPMetadatas entry with its SAML metadata); a browser logged on at the
	 * server signs on at the application, asks for a company it has no binding to, and logs out at
	 * the identity provider, which ends the application's session through single logout.
	 */
	@Test
	void serviceProviderSignsOnAtTheServer() throws Exception {
		String id = SldServerIT.first(SldServerIT.admin.get("ReserveIDs?Key='SAMLSPMetadata'&Count=1").body, "(\\d+)");
		String metadata = "<md:EntityDescriptor xmlns:md='urn:oasis:names:tc:SAML:2.0:metadata' entityID='" + app + "'>"
				+ "<md:SPSSODescriptor protocolSupportEnumeration='urn:oasis:names:tc:SAML:2.0:protocol'>"
				+ "<md:SingleLogoutService Binding='urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect' Location='" + app
				+ "/saml2/sp/slo'/><md:AssertionConsumerService Binding='urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST'"
				+ " Location='" + app + "/saml2/sp/acs' index='0'/></md:SPSSODescriptor></md:EntityDescriptor>";
		SldServerIT.Response registered = SldServerIT.admin.post("SAMLSPMetadatas", "ID", Integer.valueOf(id), "Issuer", app,
				"Role", "ROLE_ADMIN", "Metadata", metadata);
		assertEquals(201, registered.status, registered.body);

		Browser browser = new Browser();
		Page logon = browser.send("POST", SldServerIT.BASE + "LogonByNamedUser",
				"{\"Account\":\"" + SldServerIT.SITE_USER + "\",\"Password\":\"" + SldServerIT.SITE_PASSWORD + "\"}",
				"application/json");
		assertTrue(logon.body.contains(">true<"), logon.body);

		// sign-on: the application sends the browser to the IdP, which posts the signed answer back
		Page toIdp = browser.send("GET", app + "/", null, null);
		assertEquals(302, toIdp.status, toIdp.body);
		assertTrue(toIdp.location.startsWith(IDP + "/sld/saml2/idp/sso?SAMLRequest="), toIdp.location);
		Page answer = browser.send("GET", toIdp.location, null, null);
		assertEquals(200, answer.status, answer.body);
		Page back = browser.submit(answer);
		assertEquals(302, back.status, back.body);
		assertEquals(app + "/", back.location);
		Page home = browser.send("GET", app + "/", null, null);
		assertEquals("user=" + SldServerIT.SITE_USER + " roles=[ROLE_ADMIN] company=null", home.body.trim());

		// the server answers the application's question (asked without a session) whether the user
		// may use the company in the address: the site user has no binding, the company stays
		String company = "?company_database_name=SBODEMOUS&dbserver_name=localhost&sbo_user_code=manager";
		assertTrue(browser.send("GET", app + "/" + company, null, null).body.trim().endsWith("company=null"));
		// (an answer, not a refusal of the caller: the anonymous caller may ask)
		String user = SldServerIT.first(SldServerIT.admin.get("Users").body, "Users\\((\\d+)\\)");
		assertEquals("false", SldServerIT.value(new SldServerIT.Client().get("Users(" + user + ")/CanAccessCompany"
				+ "?DBInstance='localhost'&CompanyDB='SBODEMOUS'&SBOUser='manager'"), "CanAccessCompany"));

		// logout at the IdP: it sends its logout request to the application, whose answer ends the IdP session
		Page request = browser.send("GET", IDP + "/sld/saml2/idp/slo", null, null);
		assertEquals(302, request.status, request.body);
		assertTrue(request.location.startsWith(app + "/saml2/sp/slo?SAMLRequest="), request.location);
		Page response = browser.send("GET", request.location, null, null);
		assertEquals(200, response.status, response.body);
		Page done = browser.submit(response);
		assertEquals(302, done.status, done.body);
		assertEquals(IDP + "/ControlCenter", done.location);
		assertEquals(401, browser.send("GET", SldServerIT.BASE + "CurrentOperator", null, null).status);
		Page again = browser.send("GET", app + "/", null, null);
		assertEquals(302, again.status);
		assertTrue(again.location.startsWith(IDP + "/sld/saml2/idp/sso?SAMLRequest="), again.location);

		// a request that names the application's own assertion consumer URL and no RelayState: the
		// signed-off browser is sent to log on, at the page of the role the application was registered with
		Element named = SAML2Messages.protocolMessage("AuthnRequest", "_named", IDP + "/sld/saml2/idp/sso", app);
		named.setAttribute("AssertionConsumerServiceURL", app + "/saml2/sp/acs");
		Page toLogon = browser.send("GET", SAML2Messages.redirectUrl(IDP + "/sld/saml2/idp/sso", "SAMLRequest",
				SAML2Messages.toXml(named), null), null, null);
		assertEquals(302, toLogon.status, toLogon.body);
		assertTrue(toLogon.location.startsWith(IDP + "/ControlCenter?saml2TokenRef="), toLogon.location);
	}

	/** The example's index.jsp: who is signed on and which company the session points at. */
	static class IndexPage extends HttpServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			SAML2SPSession saml = SAML2SPSession.getSession(req);
			List<String> company = saml.getAttributes().get(SAML2SPSession.COMPANYDB_NAME);
			resp.getWriter().write("user=" + saml.getAttributes().get(SAML2SPSession.USER_NAME).get(0) + " roles="
					+ saml.getAttributes().get(SAML2SPSession.USER_ROLES) + " company="
					+ (company == null ? null : company.get(0)));
		}
	}

	static final class Page {
		int status;
		String location;
		String body;
	}

	/** A browser: keeps the cookies of both servers, follows no redirect by itself, submits forms. */
	static final class Browser {
		final CookieManager cookies = new CookieManager();

		Page send(String method, String address, String body, String contentType) throws Exception {
			URL url = new URL(address);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			if (connection instanceof HttpsURLConnection) {
				((HttpsURLConnection) connection).setSSLSocketFactory(SldServerIT.ssl.getSocketFactory());
			}
			connection.setInstanceFollowRedirects(false);
			connection.setRequestMethod(method);
			StringBuilder cookie = new StringBuilder();
			for (HttpCookie c : cookies.getCookieStore().get(url.toURI())) {
				cookie.append(cookie.length() == 0 ? "" : "; ").append(c.getName()).append('=').append(c.getValue());
			}
			if (cookie.length() > 0) {
				connection.setRequestProperty("Cookie", cookie.toString());
			}
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", contentType);
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body.getBytes(StandardCharsets.UTF_8));
				}
			}
			Page page = new Page();
			page.status = connection.getResponseCode();
			page.location = connection.getHeaderField("Location");
			cookies.put(url.toURI(), connection.getHeaderFields());
			InputStream in = page.status < 400 ? connection.getInputStream() : connection.getErrorStream();
			page.body = in == null ? "" : new String(SldServerIT.Client.readAll(in), StandardCharsets.UTF_8);
			return page;
		}

		/** Posts the page's form (the SAML POST binding's auto-submitting form) as a browser would. */
		Page submit(Page page) throws Exception {
			Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(page.body);
			assertTrue(action.find(), page.body);
			StringBuilder form = new StringBuilder();
			Matcher field = Pattern.compile("name=\"([^\"]+)\" value=\"([^\"]*)\"").matcher(page.body);
			while (field.find()) {
				form.append(form.length() == 0 ? "" : "&").append(field.group(1)).append('=')
						.append(URLEncoder.encode(unescape(field.group(2)), "UTF-8"));
			}
			assertTrue(form.length() > 0, page.body);
			return send("POST", unescape(action.group(1)), form.toString(), "application/x-www-form-urlencoded");
		}

		static String unescape(String html) {
			return html.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
		}
	}

	/**
	 * Plays the PKCS#11 token "mycard" (provider SunPKCS11-mycard, key store type PKCS11) that
	 * HttpsConnection names as the JVM's key and trust store: it holds the entries of a PKCS12 file.
	 */
	public static final class Pkcs11Token extends Provider {
		private static final long serialVersionUID = 1L;
		static File contents;

		Pkcs11Token(File keystore) {
			super(TOKEN_PROVIDER, "1.0", "PKCS#11 token stand-in of the test");
			contents = keystore;
			put("KeyStore.PKCS11", Store.class.getName());
		}

		public static final class Store extends KeyStoreSpi {
			private KeyStore entries;

			@Override
			public void engineLoad(InputStream stream, char[] password) throws IOException {
				// a token ignores the file the JVM names as its store
				try (InputStream in = new FileInputStream(contents)) {
					entries = KeyStore.getInstance("PKCS12");
					entries.load(in, "changeit".toCharArray());
				} catch (GeneralSecurityException e) {
					throw new IOException(e);
				}
			}

			@Override
			public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
				try {
					return entries.getKey(alias, password);
				} catch (KeyStoreException e) {
					throw new IllegalStateException(e);
				}
			}

			@Override
			public Certificate[] engineGetCertificateChain(String alias) {
				return call(() -> entries.getCertificateChain(alias));
			}

			@Override
			public Certificate engineGetCertificate(String alias) {
				return call(() -> entries.getCertificate(alias));
			}

			@Override
			public Date engineGetCreationDate(String alias) {
				return call(() -> entries.getCreationDate(alias));
			}

			@Override
			public Enumeration<String> engineAliases() {
				return call(() -> entries.aliases());
			}

			@Override
			public boolean engineContainsAlias(String alias) {
				return call(() -> entries.containsAlias(alias));
			}

			@Override
			public int engineSize() {
				return call(() -> entries.size());
			}

			@Override
			public boolean engineIsKeyEntry(String alias) {
				return call(() -> entries.isKeyEntry(alias));
			}

			@Override
			public boolean engineIsCertificateEntry(String alias) {
				return call(() -> entries.isCertificateEntry(alias));
			}

			@Override
			public String engineGetCertificateAlias(Certificate cert) {
				return call(() -> entries.getCertificateAlias(cert));
			}

			@Override
			public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
				throw new UnsupportedOperationException("read-only token");
			}

			@Override
			public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
				throw new UnsupportedOperationException("read-only token");
			}

			@Override
			public void engineSetCertificateEntry(String alias, Certificate cert) {
				throw new UnsupportedOperationException("read-only token");
			}

			@Override
			public void engineDeleteEntry(String alias) {
				throw new UnsupportedOperationException("read-only token");
			}

			@Override
			public void engineStore(OutputStream stream, char[] password) {
				throw new UnsupportedOperationException("read-only token");
			}

			interface Read<T> {
				T get() throws KeyStoreException;
			}

			static <T> T call(Read<T> read) {
				try {
					return read.get();
				} catch (KeyStoreException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}
}
