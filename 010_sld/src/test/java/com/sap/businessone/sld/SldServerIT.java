package com.sap.businessone.sld;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.businessone.sld.tool.ssl.GenerateLicenseConfig;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SimpleBindRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Starts the server the way README does (010_sld/target/server/tomcat, bin/catalina.sh start) after
 * writing the first start's configuration with GenerateLicenseConfig: the site user, the domain
 * whose controller is an in-memory LDAP server on this machine, and the domain account the server
 * searches with. Then talks to the OData service over HTTPS.
 */
class SldServerIT {

	static final String BASE = "https://localhost:40000/sld/sld0100.svc/";
	static final String SITE_USER = "B1SiteUser";
	static final String SITE_PASSWORD = "Site-Passw0rd";
	static final String SYSTEM_USER = "EXAMPLE\\alice";
	static final String SYSTEM_PASSWORD = "Alice-Passw0rd";

	static File tomcat;
	static InMemoryDirectoryServer domainController;
	static SSLContext ssl;

	@BeforeAll
	static void startServer() throws Exception {
		File server = new File(System.getProperty("sld.server.dir", "target/server"));
		tomcat = new File(server, "tomcat");
		deleteTree(new File(server, "db"));
		deleteTree(new File(server, "incoming"));
		startDomainController();

		File incoming = new File(server, "incoming");
		incoming.mkdirs();
		GenerateLicenseConfig.main(new String[] { new File(incoming, "LicenseConfig.cfg").getPath(),
				"<SLDConfig>"
						+ "<Domain DomainController=\"127.0.0.1\" DomainName=\"EXAMPLE.COM\"/>"
						+ "<DomainUser Username=\"sldsvc\" PlainPassword=\"Svc-Passw0rd\"/>"
						+ "<User Username=\"" + SITE_USER + "\" PlainPassword=\"" + SITE_PASSWORD + "\"/>"
						+ "</SLDConfig>" });

		KeyStore keystore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(new File(tomcat, "conf/sld.keystore"))) {
			keystore.load(in, "changeit".toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keystore);
		ssl = SSLContext.getInstance("TLS");
		ssl.init(null, tmf.getTrustManagers(), null);

		catalina("start");
		long deadline = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(4);
		while (true) {
			try {
				if (new Client().get("$metadata").status == 200) {
					break;
				}
			} catch (java.io.IOException notYet) {
				// not listening yet
			}
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("server did not start; see " + new File(tomcat, "logs"));
			}
			Thread.sleep(2000);
		}
	}

	@AfterAll
	static void stopServer() throws Exception {
		catalina("stop");
		if (domainController != null) {
			domainController.shutDown(true);
		}
	}

	@Test
	void metadataListsEntitySetsAndFunctionImports() throws Exception {
		Response metadata = new Client().get("$metadata");
		assertEquals(200, metadata.status);
		assertTrue(metadata.body.contains("EntitySet Name=\"Tenants\""), metadata.body);
		assertTrue(metadata.body.contains("EntitySet Name=\"Users\""));
		assertTrue(metadata.body.contains("FunctionImport Name=\"LogonBySystemUser\""));
		assertTrue(metadata.body.contains("FunctionImport Name=\"CreateTenantAsync\""));
	}

	@Test
	void systemUserLogsOnAndReadsAnEntitySet() throws Exception {
		// the site user of the first start makes the domain account an operator
		Client admin = new Client();
		assertEquals(200, admin.post("LogonByNamedUser", "Account", SITE_USER, "Password", SITE_PASSWORD).status);
		Response granted = admin.post("Users/GrantOrRevokeOperator", "SystemUser", SYSTEM_USER, "Action", "grant");
		assertEquals(200, granted.status, granted.body);

		Client alice = new Client();
		Response anonymous = alice.get("Tenants");
		assertTrue(anonymous.status >= 400, anonymous.body);
		Response logon = alice.post("LogonBySystemUser", "Account", SYSTEM_USER, "Password", SYSTEM_PASSWORD,
				"SecurityCode", "");
		assertEquals(200, logon.status, logon.body);
		assertTrue(logon.body.contains("true"), logon.body);
		Response tenants = alice.get("Tenants?$format=json");
		assertEquals(200, tenants.status, tenants.body);
		assertTrue(tenants.body.contains("\"results\""), tenants.body);

		Response wrong = new Client().post("LogonBySystemUser", "Account", SYSTEM_USER, "Password", "wrong",
				"SecurityCode", "");
		assertEquals(401, wrong.status, wrong.body);
		assertTrue(wrong.body.contains("4053"), wrong.body);
	}

	/** The domain controller of EXAMPLE.COM: binds with user@EXAMPLE.COM as Active Directory does. */
	static void startDomainController() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 389));
		config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
			@Override
			public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
				String name = request.getRequest().getBindDN();
				if (name.endsWith("@EXAMPLE.COM")) {
					String dn = "cn=" + name.substring(0, name.indexOf('@')) + ",dc=example,dc=com";
					request.setRequest(new SimpleBindRequest(dn, request.getRequest().getPassword().getValue()));
				}
			}
		});
		domainController = new InMemoryDirectoryServer(config);
		domainController.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
		addUser("sldsvc", "Svc-Passw0rd");
		addUser("alice", SYSTEM_PASSWORD);
		domainController.startListening();
	}

	static void addUser(String name, String password) throws LDAPException {
		domainController.add("dn: cn=" + name + ",dc=example,dc=com", "objectClass: top", "objectClass: user",
				"cn: " + name, "sAMAccountName: " + name, "userPassword: " + password);
	}

	static void catalina(String command) throws Exception {
		Process process = new ProcessBuilder("sh", new File(tomcat, "bin/catalina.sh").getPath(), command)
				.inheritIO().start();
		assertEquals(0, process.waitFor(), "catalina.sh " + command);
	}

	static void deleteTree(File file) throws java.io.IOException {
		if (file.exists()) {
			Files.walk(file.toPath()).sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile)
					.forEach(File::delete);
		}
	}

	static final class Response {
		final int status;
		final String body;

		Response(int status, String body) {
			this.status = status;
			this.body = body;
		}
	}

	/** One caller with its own session (cookies). */
	static final class Client {
		final CookieManager cookies = new CookieManager();

		Response get(String path) throws Exception {
			return send("GET", path, null);
		}

		/** Calls a function import with its parameters as a JSON object. */
		Response post(String path, String... parameters) throws Exception {
			StringBuilder json = new StringBuilder("{");
			for (int i = 0; i < parameters.length; i += 2) {
				json.append(i == 0 ? "" : ",").append('"').append(parameters[i]).append("\":\"")
						.append(parameters[i + 1].replace("\\", "\\\\")).append('"');
			}
			return send("POST", path, json.append('}').toString());
		}

		Response send(String method, String path, String body) throws Exception {
			URL url = new URL(BASE + path.replace("$", URLEncoder.encode("$", "UTF-8")));
			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
			connection.setSSLSocketFactory(ssl.getSocketFactory());
			connection.setRequestMethod(method);
			String cookie = String.join("; ", cookies.getCookieStore().getCookies().stream()
					.map(Object::toString).toArray(String[]::new));
			if (!cookie.isEmpty()) {
				connection.setRequestProperty("Cookie", cookie);
			}
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body.getBytes(StandardCharsets.UTF_8));
				}
			}
			int status = connection.getResponseCode();
			cookies.put(url.toURI(), connection.getHeaderFields());
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			String text = in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8);
			return new Response(status, text);
		}

		static byte[] readAll(InputStream in) throws java.io.IOException {
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		}
	}

	static {
		HttpURLConnection.setFollowRedirects(false);
	}
}
