/*
 * Drives a Tomcat-hosted OData service end to end over HTTPS against real helper servers: an
 * in-memory LDAP domain controller and a LicenseServerStandIn. startServer writes the first-start
 * configuration and launches Tomcat through catalina.sh. It then builds the shared SSLContext and
 * the logged-on admin Client that most tests reuse. Fixture helpers (databaseInstance,
 * companyDatabase, customer) create server state through admin and the sql helper. All tests share
 * one running server and its database, so objects one test creates stay visible to later ones.
 * stopServer force-stops Tomcat and then shuts the helper servers down.
 */
package com.sap.businessone.sld;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.businessone.sld.tool.ssl.GenerateLicenseConfig;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SimpleBindRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.CookieManager;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.licenseserver.LicenseServerStandIn;

/**
 * Starts the server the way README does (010_sld/target/server/tomcat, bin/catalina.sh start) after
 * writing the first start's configuration with GenerateLicenseConfig: the site user, the domain
 * whose controller is an in-memory LDAP server on this machine, and the domain account the server
 * searches with. The licence server stand-in runs on port 30000 (sld.licence.port). Then each job group of the server
 * is driven over HTTPS, as the console does.
 */
class SldServerIT {

	// ports and the domain controller's address: the CI values unless the run names others
	// (HTTPS port as in the server's conf/server.xml)
	static final int HTTPS_PORT = Integer.getInteger("sld.https.port", 40000);
	/**
	 * Integer.getInteger reads a JVM system property, not an environment variable, and falls back
	 * to the default when it is absent or not a number.
	 */
	static final int SHUTDOWN_PORT = Integer.getInteger("sld.shutdown.port", 40005);
	static final int LICENCE_PORT = Integer.getInteger("sld.licence.port", 30000);
	static final String DOMAIN_CONTROLLER = System.getProperty("sld.ldap.address", "127.0.0.1");
	/**
	 * SERVER ends in a slash so relative paths can be appended; BASE is the service root that
	 * Client.get and Client.post prefix to every path.
	 */
	static final String SERVER = "https://localhost:" + HTTPS_PORT + "/sld/";
	static final String BASE = SERVER + "sld0100.svc/";
	static final String SITE_USER = "B1SiteUser";
	static final String SITE_PASSWORD = "Site-Passw0rd";
	static final String SYSTEM_USER = "EXAMPLE\\alice";
	static final String SYSTEM_PASSWORD = "Alice-Passw0rd";

	/**
	 * Set at the start of startServer; sql derives the database directory from its parent, so sql
	 * works only after startServer has run.
	 */
	static File tomcat;
	static InMemoryDirectoryServer domainController;
	static LicenseServerStandIn licenceServer;
	/**
	 * Trusts only the certificates in the server's own keystore; every Client.send uses its socket
	 * factory.
	 */
	static SSLContext ssl;
	/** The site user's session. */
	static Client admin;
	/** The company databases companyDatabase() makes on the database server "localhost". */
	static final List<String> companies = new ArrayList<>();

	/**
	 * Ordered setup: clean state, helper servers, configuration, trust material, Tomcat start,
	 * readiness polling, then the admin logon.
	 */
	@BeforeAll
	static void startServer() throws Exception {
		// A relative default resolves against the JVM's working directory.
		File server = new File(System.getProperty("sld.server.dir", "target/server"));
		tomcat = new File(server, "tomcat");
		// Removing db and incoming makes every run a first start; db also holds the database files
		// that sql reads through standin.db.dir.
		deleteTree(new File(server, "db"));
		deleteTree(new File(server, "incoming"));
		startDomainController();
		System.setProperty("org.glassfish.gmbal.no.multipleUpperBoundsException", "true");
		licenceServer = LicenseServerStandIn.start(LICENCE_PORT);

		// incoming was just deleted, so it is recreated before GenerateLicenseConfig writes
		// LicenseConfig.cfg into it from the XML in the second argument.
		File incoming = new File(server, "incoming");
		incoming.mkdirs();
		// DomainController points at the in-memory LDAP listener, and the DomainUser must match
		// the sldsvc entry that startDomainController adds.
		GenerateLicenseConfig.main(new String[] { new File(incoming, "LicenseConfig.cfg").getPath(),
				"<SLDConfig>"
						+ "<Domain DomainController=\"" + DOMAIN_CONTROLLER + "\" DomainName=\"EXAMPLE.COM\"/>"
						+ "<DomainUser Username=\"sldsvc\" PlainPassword=\"Svc-Passw0rd\"/>"
						+ "<User Username=\"" + SITE_USER + "\" PlainPassword=\"" + SITE_PASSWORD + "\"/>"
						+ "</SLDConfig>" });

		// The keystore is used only as trust material: the trust manager accepts chains that end
		// in its certificates.
		KeyStore keystore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(new File(tomcat, "conf/sld.keystore"))) {
			keystore.load(in, "changeit".toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keystore);
		// Null key managers mean no client certificate is offered; a null SecureRandom selects the
		// default one.
		ssl = SSLContext.getInstance("TLS");
		ssl.init(null, tmf.getTrustManagers(), null);

		// the server of the class before may still be going down (catalina.sh stop -force) and hold its ports
		awaitFree(HTTPS_PORT);
		// Both ports must be bindable before the start, or Tomcat would fail to listen and the
		// readiness loop would only time out.
		awaitFree(SHUTDOWN_PORT);
		// catalina.sh start returns once Tomcat is launched, not once it is ready, which is why
		// readiness is polled below.
		catalina("start");
		// Four minutes from now; the loop sleeps 2 s between tries, so it makes roughly 120
		// attempts.
		long deadline = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(4);
		while (true) {
			try {
				// A fresh Client each try carries no cookies; a non-200 status simply retries,
				// while a refused connection surfaces as IOException.
				if (new Client().get("$metadata").status == 200) {
					break;
				}
			} catch (IOException notYet) {
				// not listening yet
			}
			if (System.currentTimeMillis() > deadline) {
				// Shows at most the last 4000 bytes: a 10000-byte log gives offset 6000 and length
				// 4000, while a 1500-byte log gives offset 0 and length 1500. The bytes are
				// decoded with the platform charset.
				byte[] log = Files.readAllBytes(new File(tomcat, "logs/catalina.out").toPath());
				throw new AssertionError("server did not start; catalina.out ends:\n"
						+ new String(log, Math.max(0, log.length - 4000), Math.min(log.length, 4000)));
			}
			Thread.sleep(2000);
		}
		// The admin session cookie obtained here is what every later admin call relies on.
		admin = new Client();
		Response logon = admin.post("LogonByNamedUser", "Account", SITE_USER, "Password", SITE_PASSWORD);
		assertEquals(200, logon.status, logon.body);
	}

	@AfterAll
	static void stopServer() throws Exception {
		// The finally block stops LDAP and the licence server even when catalina.sh exits non-zero
		// and its assertion throws.
		try {
			// threads of the server that nothing ends (e.g. the change-log agent) keep the JVM: -force
			catalina("stop", "30", "-force");
		} finally {
			if (domainController != null) {
				// shutDown(true) also closes connections that are still open.
				domainController.shutDown(true);
			}
			if (licenceServer != null) {
				licenceServer.stop();
			}
		}
	}

	@Test
	void metadataListsEntitySetsAndFunctionImports() throws Exception {
		// A new Client with no session shows that metadata is readable without logging on.
		Response metadata = new Client().get("$metadata");
		assertEquals(200, metadata.status);
		assertTrue(metadata.body.contains("EntitySet Name=\"Tenants\""), metadata.body);
		assertTrue(metadata.body.contains("EntitySet Name=\"Users\""));
		assertTrue(metadata.body.contains("FunctionImport Name=\"LogonBySystemUser\""));
		assertTrue(metadata.body.contains("FunctionImport Name=\"CreateTenantAsync\""));
		// the second address of the same service
		assertEquals(200, new Client().send("GET", SERVER + "sld.svc/$metadata", null, null).status);
	}

	/** Log-on of a system user (a domain account) made an operator by the site user of the first start. */
	@Test
	void systemUserLogsOnAndReadsAnEntitySet() throws Exception {
		// The grant comes first so that alice, who exists in LDAP with SYSTEM_PASSWORD, may log on
		// as a system user.
		Response granted = admin.post("Users/GrantOrRevokeOperator", "SystemUser", SYSTEM_USER, "Action", "grant");
		assertEquals(200, granted.status, granted.body);

		Client alice = new Client();
		// A client without a session is refused with 401.
		Response anonymous = alice.get("Tenants");
		assertEquals(401, anonymous.status, anonymous.body);
		Response logon = alice.post("LogonBySystemUser", "Account", SYSTEM_USER, "Password", SYSTEM_PASSWORD);
		assertEquals(200, logon.status, logon.body);
		assertTrue(logon.body.contains("true"), logon.body);
		Response tenants = alice.get("Tenants?$format=json");
		assertEquals(200, tenants.status, tenants.body);
		assertTrue(tenants.body.contains("\"results\""), tenants.body);

		// A separate Client, so the failed logon cannot disturb alice's session.
		Response wrong = new Client().post("LogonBySystemUser", "Account", SYSTEM_USER, "Password", "wrong");
		assertEquals(401, wrong.status, wrong.body);
		assertTrue(wrong.body.contains("4053"), wrong.body);
	}

	/** Log-on, session tokens, log-off, and the SAML identity provider's servlets. */
	@Test
	void sessionsTokensAndSingleSignOn() throws Exception {
		Client bob = new Client();
		assertEquals(200, bob.post("LogonByNamedUser", "Account", SITE_USER, "Password", SITE_PASSWORD).status);
		// value extracts the token; the regex then requires at least 32 upper-case hex characters.
		String token = value(bob.get("GetSessionToken"), "GetSessionToken");
		assertTrue(token.matches("[0-9A-F]{32,}"), token);
		// another caller asks whose session the token is
		Response verified = new Client().post("VerifySessionToken", "SessionToken", token);
		assertEquals(200, verified.status, verified.body);
		assertTrue(verified.body.contains("\"Username\" : \"" + SITE_USER + "\""), verified.body);
		// Logoff answers 204, and the same cookie then gets 401, so the session ended on the
		// server side.
		assertEquals(204, bob.get("Logoff").status);
		assertEquals(401, bob.get("Tenants").status);
		// Unlike LogonBySystemUser, a wrong named-user password answers 200 with false; value
		// asserts the 200.
		assertEquals("false", value(new Client().post("LogonByNamedUser", "Account", SITE_USER, "Password", "wrong"),
				"LogonByNamedUser"));

		Response idpMetadata = new Client().send("GET", SERVER + "saml2/idp/metadata", null, null);
		assertEquals(200, idpMetadata.status, idpMetadata.body);
		assertTrue(idpMetadata.body.contains("entityID=\"" + SERVER + "saml2/idp/sso\""), idpMetadata.body);
		assertTrue(idpMetadata.body.contains("<ds:Signature"), idpMetadata.body);
		// The SSO endpoint without a session is refused with 401.
		assertEquals(401, new Client().send("GET", SERVER + "saml2/idp/sso", null, null).status);
	}

	/** System users, groups, roles and domain accounts. */
	@Test
	void usersGroupsRolesAndDomainAccounts() throws Exception {
		// %5C is the URL-encoded backslash, so the server receives 'EXAMPLE\alice'.
		assertEquals("true", value(admin.get("CheckSystemUserExists?Account='EXAMPLE%5Calice'"), "CheckSystemUserExists"));
		assertEquals("false", value(admin.get("CheckSystemUserExists?Account='EXAMPLE%5Cnobody'"), "CheckSystemUserExists"));
		Response groups = admin.get("Groups?$format=json");
		assertEquals(200, groups.status, groups.body);
		assertTrue(groups.body.contains("\"Name\" : \"Cloud Operator\""), groups.body);
		Response operator = admin.get("CurrentOperator");
		assertEquals(200, operator.status, operator.body);
		// first captures the numeric key from the entity address Users(n).
		String userId = first(operator.body, "Users\\((\\d+)\\)");
		Response roles = admin.get("Users(" + userId + ")/GetRoles");
		assertEquals(200, roles.status, roles.body);
		assertTrue(roles.body.contains("\"Name\" : \"Cloud Operator\""), roles.body);
	}

	/** Tenants and company databases (the sets, and tenant registration switched off by configuration). */
	@Test
	void tenantsAndCompanyDatabases() throws Exception {
		// value strips the JSON quotes, so a boolean or a string false both compare equal to
		// "false".
		assertEquals("false", value(admin.get("Tenants/IsEnableRegisterTenant"), "IsEnableRegisterTenant"));
		assertEquals(200, admin.get("Tenants").status);
		assertEquals(200, admin.get("CompanyDatabases").status);
		assertEquals(200, admin.get("Tenants/$count").status);
	}

	/** Backups: the database server has no backup service on its machine. */
	@Test
	void backups() throws Exception {
		// databaseInstance adds the localhost server on the first call only; later calls just look
		// up its id.
		String id = databaseInstance();
		Response log = admin.post("DatabaseInstances(" + id + ")/GetBackupServerLog");
		assertEquals(404, log.status, log.body);
		assertTrue(log.body.contains("15001"), log.body);
		assertEquals(200, admin.get("BackupServices").status);
	}

	/** Licensing: the licence server stand-in refuses the server's hand-shake. */
	@Test
	void licenceServerRefuses() throws Exception {
		// Reading the count first keeps the check valid when earlier tests already caused
		// refusals.
		int before = licenceServer.refusals();
		// ServerName is an OData string literal in single quotes holding host:port.
		Response test = admin.get("LicenseServers/TestConnectionByServerName?ServerName='localhost:" + LICENCE_PORT + "'");
		assertEquals(503, test.status, test.body);
		assertTrue(test.body.contains("\"code\" : \"1024\""), test.body);
		assertTrue(licenceServer.refusals() > before);
	}

	/** Hosting: customers (made by a task), resellers, service units. */
	@Test
	void hosting() throws Exception {
		assertEquals("true", value(admin.get("Resellers/CheckResellerStatus"), "CheckResellerStatus"));
		// send is used directly because the body is a nested object, and post can only build a
		// flat name/value object.
		Response wrongType = admin.send("POST", BASE + "Customers/CreateCustomer",
				"{\"Customer\":{\"Name\":\"Acme\",\"Type\":\"Partner\"}}", "application/json");
		assertEquals(400, wrongType.status, wrongType.body);
		assertTrue(wrongType.body.contains("3124"), wrongType.body);
		// a customer is made by a task (CreateCustomer with its RegisterGroup/RegisterCustomer steps)
		customer("Acme");
		Response customers = admin.get("Customers?$filter=Name%20eq%20'Acme'&$format=json");
		assertTrue(customers.body.contains("\"Name\" : \"Acme\""), customers.body);
		Response tasks = admin.get("TasksRootLevel?$filter=TaskType%20eq%20'CreateCustomer'&$format=json");
		assertTrue(tasks.body.contains("\"Status\" : \"Successful\""), tasks.body);
		assertEquals(200, admin.get("ServiceUnits").status);

		// a domain user joins the customer, is found as its user, cannot join again and leaves it
		String customer = first(customers.body, "Customers\\((\\d+)\\)");
		// A nested JSON object again, so the AddUser calls go through send instead of post.
		String trent = "{\"User\":{\"SystemUsername\":\"trent\",\"Domain\":\"EXAMPLE\"}}";
		Response added = admin.send("POST", BASE + "Customers(" + customer + ")/AddUser", trent, "application/json");
		assertEquals(204, added.status, added.body);
		assertTrue(admin.get("Users/FindCustomer?OSUserName='trent'").body.contains("\"Name\" : \"Acme\""));
		Response again = admin.send("POST", BASE + "Customers(" + customer + ")/AddUser", trent, "application/json");
		assertTrue(again.body.contains("\"code\" : \"4021\""), again.body);
		// $expand=User makes the binding's answer carry the Users(n) address that first extracts.
		String user = first(admin.get("OSUserBindings?$filter=SystemUser%20eq%20'trent'&$expand=User&$format=json").body,
				"Users\\((\\d+)\\)");
		// Integer.valueOf makes post write a JSON number instead of a quoted string.
		Response removed = admin.post("Customers(" + customer + ")/RemoveUser", "UserID", Integer.valueOf(user));
		assertEquals(200, removed.status, removed.body);
		assertFalse(admin.get("Users/FindCustomer?OSUserName='trent'").body.contains("Acme"));
	}

	/** Extensions: the upload of a package without its .ard file is refused. */
	@Test
	void extensionUpload() throws Exception {
		// Common database "0" is the path segment, and the zip holds only readme.txt.
		Response upload = uploadExtension("0", "readme.txt", "no extension here");
		assertEquals(200, upload.status, upload.body);
		// The refusal comes inside a 200 answer as compact JSON with no spaces, because Accept is
		// text/plain.
		assertTrue(upload.body.contains("\"code\":\"90009\""), upload.body);
		assertEquals(200, admin.get("Extensions").status);
	}

	/** Landscape, machines, agents and tasks. */
	@Test
	void landscapeMachinesAgentsAndTasks() throws Exception {
		Response statuses = admin.get("Tasks/GetTaskStatusList");
		assertTrue(statuses.body.contains("\"Successful\""), statuses.body);
		assertEquals(200, admin.post("GetLogicalMachines").status);
		assertEquals(200, admin.get("TasksRootLevel").status);
	}

	/** Monitoring of the landscape's components. */
	@Test
	void monitoring() throws Exception {
		databaseInstance();
		// CacheMode 0 is sent as a JSON number.
		Response db = admin.post("CheckDatabaseInstanceStatus", "DatabaseInstanceName", "localhost", "CacheMode", 0);
		assertEquals(200, db.status, db.body);
		assertTrue(db.body.contains("\"ComponentType\" : \"DatabaseInstance\""), db.body);
		// 12020 available; 12022 reachable machine, service not (the worker thread's entity manager may
		// still hold the password the console was sent, see the notes)
		assertTrue(db.body.contains("\"Code\" : 12020") || db.body.contains("\"Code\" : 12022"), db.body);
		// nohost was never registered, so the lookup answers 404.
		Response missing = admin.get("CheckLicenseServerStatus?Hostname='nohost'&CacheMode=0");
		assertEquals(404, missing.status, missing.body);
	}

	/** Settings, security configuration and the server's log. */
	@Test
	void settingsSecurityConfigAndLogs() throws Exception {
		// post writes true and 5 as JSON literals, not strings.
		assertEquals("true", value(admin.post("EnableDebugMode", "Enable", true, "DebugTime", 5), "EnableDebugMode"));
		assertEquals("true", value(admin.get("IsDebugModeEnabled"), "IsDebugModeEnabled"));
		// Debug mode is switched off again so it does not carry over into other tests.
		assertEquals(200, admin.post("EnableDebugMode", "Enable", false, "DebugTime", 0).status);
		assertEquals("false", value(admin.get("IsDebugModeEnabled"), "IsDebugModeEnabled"));
		// parseLong throws NumberFormatException if the answer is not a number.
		assertTrue(Long.parseLong(value(admin.get("GetLogFileSize"), "GetLogFileSize")) > 0);
	}

	/** The filters: XSS (script removed from parameters), security config (private key hidden), app identifiers. */
	@Test
	void filters() throws Exception {
		// post without parameters sends an empty body, so the parameters travel in the query
		// string; %3C and %3E are the encoded angle brackets.
		Response stripped = admin.post("Users/GrantOrRevokeOperator?SystemUser='EXAMPLE%5Calice%3Cscript%3Ealert(1)%3C/script%3E'&Action='grant'");
		assertEquals(200, stripped.status, stripped.body);
		// value does not unescape JSON, so the expected text keeps the escaped backslash: the
		// literal is EXAMPLE\\alice.
		assertEquals("EXAMPLE\\\\alice", value(stripped, "GrantOrRevokeOperator"));

		// This request makes sure the identity provider's key exists before the configurations are
		// listed.
		new Client().send("GET", SERVER + "saml2/idp/metadata", null, null); // the identity provider's key exists
		Response configs = admin.get("SecurityConfigs?$format=json");
		assertEquals(200, configs.status, configs.body);
		assertTrue(configs.body.contains("saml2_certificate"), configs.body);
		assertFalse(configs.body.contains("saml2_private_key"), configs.body);

		// The mutation replaces the first two characters with 00, for example A1B2… becomes 00B2…,
		// and keeps the rest.
		String identifier = value(admin.get("GenerateIdentifier?AppName='MyApp'"), "GenerateIdentifier");
		assertEquals("true", value(admin.post("ValidateIdentifier", "Identifier", identifier), "ValidateIdentifier"));
		assertEquals("false", value(admin.post("ValidateIdentifier", "Identifier", "00" + identifier.substring(2)),
				"ValidateIdentifier"));
		// Extra headers are passed as name/value pairs after the content type.
		Response withApp = admin.send("GET", BASE + "IsDebugModeEnabled", null, null, "SBO-SLD-APP-ID", identifier);
		assertEquals(200, withApp.status, withApp.body);
	}

	/** Change logs: the creation of a customer and its update are logged with their values. */
	@Test
	void changeLogsOfACreateAndAnUpdate() throws Exception {
		String id = customer("Initech");
		// MERGE is tunnelled through POST because HttpURLConnection.setRequestMethod rejects
		// methods outside the standard HTTP set.
		Response merged = admin.send("POST", BASE + "Customers(" + id + ")", "{\"Description\":\"renamed\"}",
				"application/json", "X-HTTP-METHOD", "MERGE");
		assertEquals(200, merged.status, merged.body);
		String logs = admin.get("ChangeLogs?$filter=ResourceType%20eq%20'Customers'%20and%20ResourceID%20eq%20'" + id
				+ "'&$format=json").body;
		assertTrue(logs.contains("\"Operation\" : \"AddResource\""), logs);
		// [^{]* keeps the match inside one flat entry, so the captured id belongs to the entry
		// whose Operation is UpdateResource.
		String update = first(logs, "ChangeLogs\\((\\d+)\\)\", [^{]*\"Operation\" : \"UpdateResource\"");
		Response details = admin.get("ChangeLogs(" + update + ")/ChangeLogDetails?$filter=PropertyName%20eq%20'Description'");
		assertTrue(details.body.contains("\"PropertyNewValue\" : \"renamed\""), details.body);
	}

	/**
	 * Kerberos sign-on (switched on): the server logs its service account on at the domain's KDC, played by a
	 * socket on the domain controller's address that answers no Kerberos; the client's token is refused.
	 */
	@Test
	void kerberosSignOnAsksTheKdc() throws Exception {
		// The switch is flipped in the server's own database through sql; the finally block
		// switches it back even when an assertion fails.
		sql("SLDModel.SLDData", "sldadmin", "sldadmin", "UPDATE SInfos SET VALUE = 'true' WHERE NAME = 'sso_enabled'");
		// UDP port 88 on the domain controller's address; binding a port below 1024 usually needs
		// privileges on Unix-like systems.
		try (DatagramSocket kdc = new DatagramSocket(88, InetAddress.getByName(DOMAIN_CONTROLLER))) {
			// If nothing arrives within 30 s, receive throws SocketTimeoutException, which is
			// wrapped and surfaces from request.get as ExecutionException.
			kdc.setSoTimeout(30000);
			CompletableFuture<byte[]> request = CompletableFuture.supplyAsync(() -> {
				DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
				try {
					kdc.receive(packet);
					// A one-byte reply to the sender gives the server an answer that is not
					// Kerberos.
					kdc.send(new DatagramPacket(new byte[1], 1, packet.getSocketAddress()));
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
				// Only the received bytes are kept, not the whole 4096-byte buffer.
				return Arrays.copyOf(packet.getData(), packet.getLength());
			});
			// The call is made while the future, running on the common fork-join pool, is already
			// waiting on the socket.
			Response answer = new Client().get("AcceptAuthenticateRequest?AuthenticateRequest='YIIB'");
			assertEquals(401, answer.status, answer.body);
			assertTrue(answer.body.contains("\"4052\""), answer.body);
			// & 0xff reads the first byte as unsigned before it is compared.
			assertEquals(0x6a, request.get(30, TimeUnit.SECONDS)[0] & 0xff); // AS-REQ
		} finally {
			sql("SLDModel.SLDData", "sldadmin", "sldadmin", "UPDATE SInfos SET VALUE = 'false' WHERE NAME = 'sso_enabled'");
		}
	}

	/** User bindings of one company checked against another: the user that would be copied is listed. */
	@Test
	void copySBOUserBindingsListsTheUsers() throws Exception {
		// Only the source's id is used in the path; SBOTO just has to exist.
		String from = companyDatabase("SBOFROM");
		companyDatabase("SBOTO");
		// The binding is synchronized from the company's OUSR row, whose DomainUser is
		// EXAMPLE\alice.
		assertEquals("true", value(admin.post("CompanyDatabases/SynchronizeSBOUserBinding", "DBInstance", "localhost",
				"CompanyDB", "SBOFROM", "SBOUser", "manager"), "SynchronizeSBOUserBinding"));
		Response checked = admin.post("CompanyDatabases(" + from + ")/CopySBOUserBindings", "FromServer", "localhost",
				"FromCompany", "SBOFROM", "ToServer", "localhost", "ToCompany", "SBOTO", "OnlyCheckNoCopy", true);
		assertEquals(200, checked.status, checked.body);
		// Removing whitespace makes the check independent of layout; the doubled backslash matches
		// the JSON escape.
		assertTrue(checked.body.replaceAll("\\s", "").contains("\"UserCopied\":[\"EXAMPLE\\\\alice<->manager\"],\"UserMissing\":[]"),
				checked.body);
	}

	/** Updates (MERGE) of a company database, a common database and a machine. */
	@Test
	void mergeUpdatesDatabasesAndMachines() throws Exception {
		// Company, common database and machine each supply an entity address plus the property to
		// change.
		String company = "CompanyDatabases(" + companyDatabase("SBOMERGE") + ")";
		String common = "CommonDatabases(" + first(admin.get("DatabaseInstances(" + databaseInstance()
				+ ")/CommonDatabases?$format=json").body, "CommonDatabases\\((\\d+)\\)") + ")";
		String machine = "Machines(" + first(admin.get("Machines?$filter=Hostname%20eq%20'localhost'&$format=json").body,
				"Machines\\((\\d+)\\)") + ")";
		// One MERGE per pair, then a read-back of the same address that must show the new value.
		for (String[] each : new String[][] { { company, "CompanyName" }, { common, "Description" }, { machine, "Description" } }) {
			Response merged = admin.send("POST", BASE + each[0], "{\"" + each[1] + "\":\"changed\"}", "application/json",
					"X-HTTP-METHOD", "MERGE");
			assertEquals(200, merged.status, each[0] + " " + merged.body);
			assertTrue(admin.get(each[0] + "?$format=json").body.contains("\"" + each[1] + "\" : \"changed\""), each[0]);
		}
	}

	/** Navigations between a tenant and its customer, both ways. */
	@Test
	void navigationsOfTenantsAndCustomers() throws Exception {
		String customer = customer("Umbrella");
		companyDatabase("SBONAV");
		// [^}]* limits the match to one object, so the TenantId captured is the one listed with
		// SBONAV.
		String tenant = first(admin.get("DatabaseInstances(" + databaseInstance() + ")/GetCompaniesInfo").body,
				"\"TenantId\" : (\\d+)[^}]*\"CompanyDatabaseName\" : \"SBONAV\"");
		// the tenant's customer (a tenant is given its customer when it is provisioned)
		sql("SLDModel.SLDData", "sldadmin", "sldadmin", "UPDATE Tenants SET Customer_Id = ? WHERE ID = ?",
				Integer.valueOf(customer), Integer.valueOf(tenant));
		// The navigation is read from the tenant's side after the direct SQL update has set
		// Customer_Id.
		Response ofTenant = admin.get("Tenants(" + tenant + ")/Customer");
		assertEquals(200, ofTenant.status, ofTenant.body);
		assertTrue(ofTenant.body.contains("\"Name\" : \"Umbrella\""), ofTenant.body);
		Response ofCustomer = admin.get("Customers(" + customer + ")/Tenants");
		assertEquals(200, ofCustomer.status, ofCustomer.body);
		assertTrue(ofCustomer.body.contains("Tenants(" + tenant + ")"), ofCustomer.body);
	}

	/** The database server "localhost" on the SQL Server stand-in (added once); its id. */
	static synchronized String databaseInstance() throws Exception {
		// synchronized and check-then-add, so the server is added once per run; the list is
		// re-read after the add to obtain its id.
		Response list = admin.get("DatabaseInstances?$format=json");
		if (!list.body.contains("\"Name\" : \"localhost\"")) {
			assertEquals("true", value(admin.get("TestDBServerConnection?ServerName='localhost'&ServerType='MSSQL2019'"
					+ "&IsTrustedConnection=false&Username='sa'&Password='Passw0rd'&IsTLSEnabled='false'"),
					"TestDBServerConnection"));
			Response added = admin.post("AddDatabaseInstance", "DBInstance", "localhost", "ServerType", "MSSQL2019",
					"Username", "sa", "Password", "Passw0rd", "CommonDB", "SBO-COMMON", "B1ShrLogsEnabled", "N",
					"IsTLSEnabled", "false", "EnableMerge", "false");
			assertEquals(200, added.status, added.body);
			list = admin.get("DatabaseInstances?$format=json");
		}
		return first(list.body, "DatabaseInstances\\((\\d+)\\)");
	}

	/**
	 * A company database on the database server "localhost" (the stand-in database made from the schema files of
	 * the server core, with its user manager, bound to EXAMPLE\\alice), registered by a refresh; its id.
	 */
	static synchronized String companyDatabase(String name) throws Exception {
		// An empty companies list means the common database has no tables yet, so it is filled
		// once, before the first company.
		if (companies.isEmpty()) {
			// Each statement that TenantsIT.script returns runs separately.
			for (String each : TenantsIT.script("sbo-common-tables.sql")) {
				sql("SBO-COMMON", "sa", "Passw0rd", each);
			}
			sql("SBO-COMMON", "sa", "Passw0rd", "INSERT INTO SINF (Version, PatchLevel) VALUES (930110, 3)");
		}
		if (!companies.contains(name)) {
			for (String each : TenantsIT.script("sbo-company-tables.sql")) {
				sql(name, "sa", "Passw0rd", each);
			}
			sql(name, "sa", "Passw0rd", "INSERT INTO CINF (Version, TrailDays, CompnyName) VALUES (930110, 30, ?)", name);
			// REPEAT('0', 1000) fills ALLOWENCES, and DomainUser binds the manager user to alice.
			sql(name, "sa", "Passw0rd", "INSERT INTO OUSR (USERID, USER_CODE, U_NAME, SUPERUSER, ALLOWENCES, GROUPS, DomainUser)"
					+ " VALUES (1, 'manager', 'Manager', 'Y', REPEAT('0', 1000), 1, 'EXAMPLE\\alice')");
			// The company is registered in SRGC with dbUser taken from CURRENT_USER.
			sql("SBO-COMMON", "sa", "Passw0rd", "INSERT INTO SRGC (dbName, cmpName, LOC, versStr, dbUser)"
					+ " VALUES (?, ?, 'USA', '930110', CURRENT_USER)", name, name);
			// The name is recorded only after every statement succeeded, so a failed creation is
			// attempted again on the next call.
			companies.add(name);
		}
		// The refresh runs on every call, even for a known company, so the server's list is up to
		// date before the lookup.
		assertEquals(200, admin.post("DatabaseInstances(" + databaseInstance() + ")/GetCurrentUserCompanyDatabases",
				"Refresh", true).status);
		return first(admin.get("CompanyDatabases?$filter=Name%20eq%20'" + name + "'&$format=json").body,
				"CompanyDatabases\\((\\d+)\\)");
	}

	/** Runs a statement with its parameters in a database of the SQL Server stand-in (the server's database files). */
	static void sql(String database, String user, String password, String statement, Object... parameters)
			throws Exception {
		// The property is set on every call from tomcat's parent, so tomcat must already be
		// assigned.
		System.setProperty("standin.db.dir", new File(tomcat.getParentFile(), "db").getAbsolutePath());
		Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
		// Blank statements return here, after the property and the driver class are already set
		// up.
		if (statement.trim().isEmpty()) {
			return;
		}
		try (Connection connection = DriverManager.getConnection("jdbc:sqlserver://localhost;databaseName=" + database,
				user, password); PreparedStatement prepared = connection.prepareStatement(statement)) {
			for (int i = 0; i < parameters.length; i++) {
				// JDBC parameter indexes are 1-based.
				prepared.setObject(i + 1, parameters[i]);
			}
			prepared.execute();
		}
	}

	/** The value of a function import's JSON answer {"d":{"Name":value}}. */
	static String value(Response response, String name) {
		assertEquals(200, response.status, response.body);
		// After the name, the regex allows an optional opening quote and captures up to a quote,
		// comma or closing brace. For example, "IsDebugModeEnabled" : true gives true, and
		// "GetSessionToken" : "AB12…" gives AB12….
		return first(response.body, "\"" + name + "\" : \"?([^\",}]*)");
	}

	/**
	 * Returns group 1 of the first match, trimmed; when there is no match the assertion message
	 * shows both the regex and the text.
	 */
	static String first(String text, String regex) {
		Matcher matcher = Pattern.compile(regex).matcher(text);
		assertTrue(matcher.find(), regex + " in " + text);
		assertNotNull(matcher.group(1));
		return matcher.group(1).trim();
	}

	/** Makes a customer by the CreateCustomer task (with its RegisterGroup/RegisterCustomer steps); its id. */
	static String customer(String name) throws Exception {
		// The name goes into the JSON unescaped, so it must contain no quote or backslash.
		Response created = admin.send("POST", BASE + "Customers/CreateCustomer", "{\"Customer\":{\"Name\":\"" + name
				+ "\",\"Type\":\"Customer\",\"InstallationNumber\":\"0123456789\",\"Status\":\"Active\"}}", "application/json");
		// A 204 answer has no body, so the id is found by filtering on the name; with duplicate
		// names the first match is returned.
		assertEquals(204, created.status, created.body);
		return first(admin.get("Customers?$filter=Name%20eq%20'" + name + "'&$format=json").body, "Customers\\((\\d+)\\)");
	}

	/** Uploads an extension package, a zip of the given names and texts, to a common database (008's file/upload). */
	static Response uploadExtension(String common, String... namesAndTexts) throws Exception {
		// Arguments alternate between entry name and text; an odd count throws
		// ArrayIndexOutOfBoundsException.
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			for (int i = 0; i < namesAndTexts.length; i += 2) {
				out.putNextEntry(new ZipEntry(namesAndTexts[i]));
				out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		// nanoTime makes the boundary unlikely to appear inside the zip bytes.
		String boundary = "----sld" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// A single form part named file, with filename ext.zip, followed by the closing boundary.
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"ext.zip\"\r\n"
				+ "Content-Type: application/zip\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(zip.toByteArray());
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		// A byte[] body is written raw by send, without being converted to text.
		return admin.send("POST", BASE + "file/upload/" + common, body.toByteArray(),
				"multipart/form-data; boundary=" + boundary, "Accept", "text/plain");
	}

	/** The domain controller of EXAMPLE.COM: binds with user@EXAMPLE.COM as Active Directory does. */
	static void startDomainController() throws Exception {
		// setSchema(null) turns off schema checking, so objectClass user and sAMAccountName need
		// no definitions.
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		config.setSchema(null);
		// Listens on LDAP port 389 at DOMAIN_CONTROLLER, with no SSL socket factory.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
				java.net.InetAddress.getByName(DOMAIN_CONTROLLER), 389, null));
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
		// The base entry must exist before any entry under it can be added.
		domainController.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
		// the container of the domain groups (and of the users that are bound to them)
		domainController.add("dn: cn=Users,dc=example,dc=com", "objectClass: top", "objectClass: container", "cn: Users");
		addUser("sldsvc", "Svc-Passw0rd");
		addUser("alice", SYSTEM_PASSWORD);
		// The listener starts only after the entries exist, so no bind can see an empty directory.
		domainController.startListening();
	}

	static void addUser(String name, String password) throws Exception {
		// Users are placed directly under dc=example,dc=com, matching the DN that the bind
		// interceptor builds.
		domainController.add("dn: cn=" + name + ",dc=example,dc=com", "objectClass: top", "objectClass: user",
				"cn: " + name, "sAMAccountName: " + name, "userPassword: " + password);
	}

	/**
	 * The script runs through sh with the test's own stdout and stderr; a non-zero exit code fails
	 * the caller.
	 */
	static void catalina(String... arguments) throws Exception {
		List<String> command = new ArrayList<>();
		command.add("sh");
		command.add(new File(tomcat, "bin/catalina.sh").getPath());
		command.addAll(Arrays.asList(arguments));
		Process process = new ProcessBuilder(command).inheritIO().start();
		assertEquals(0, process.waitFor(), "catalina.sh " + String.join(" ", arguments));
	}

	/**
	 * tries runs from 0 to 60, so 61 attempts with 2 s sleeps, about two minutes at most.
	 */
	static void awaitFree(int port) throws Exception {
		for (int tries = 0;; tries++) {
			try (ServerSocket socket = new ServerSocket()) {
				// Address reuse lets a port held only by sockets in TIME_WAIT count as free.
				socket.setReuseAddress(true);
				socket.bind(new InetSocketAddress(port));
				return;
			} catch (BindException inUse) {
				if (tries == 60) {
					throw new AssertionError("port " + port + " stays in use", inUse);
				}
				Thread.sleep(2000);
			}
		}
	}

	/**
	 * Reverse order visits children before their parents, so each directory is already empty when
	 * it is deleted; a failed delete is ignored.
	 */
	static void deleteTree(File file) throws IOException {
		if (file.exists()) {
			Files.walk(file.toPath()).sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile)
					.forEach(File::delete);
		}
	}

	/**
	 * An immutable pair of HTTP status and decoded body.
	 */
	static final class Response {
		final int status;
		final String body;

		Response(int status, String body) {
			this.status = status;
			this.body = body;
		}
	}

	/** One caller with its own session (cookies); answers in JSON. */
	static final class Client {
		/**
		 * Each Client has its own store, so separate clients carry separate sessions.
		 */
		final CookieManager cookies = new CookieManager();

		Response get(String path) throws Exception {
			return send("GET", BASE + path, null, null);
		}

		/** Calls a function import with its parameters as a JSON object (texts, numbers, booleans). */
		Response post(String path, Object... parameters) throws Exception {
			// Parameters alternate between name and value; strings have their backslashes doubled
			// (EXAMPLE\alice becomes "EXAMPLE\\alice"), and any other value is written with
			// toString, such as true or 5.
			StringBuilder json = new StringBuilder("{");
			for (int i = 0; i < parameters.length; i += 2) {
				Object value = parameters[i + 1];
				json.append(i == 0 ? "" : ",").append('"').append(parameters[i]).append("\":");
				if (value instanceof String) {
					json.append('"').append(((String) value).replace("\\", "\\\\")).append('"');
				} else {
					json.append(value);
				}
			}
			// no parameters: no body (a JSON body replaces the parameters of the address)
			return send("POST", BASE + path, parameters.length == 0 ? null : json.append('}').toString(),
					"application/json");
		}

		Response send(String method, String address, Object body, String contentType, String... headers)
				throws Exception {
			// Every $ becomes %24, so Tenants?$format=json is sent as Tenants?%24format=json.
			URL url = new URL(address.replace("$", URLEncoder.encode("$", "UTF-8")));
			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
			connection.setSSLSocketFactory(ssl.getSocketFactory());
			connection.setRequestMethod(method);
			connection.setRequestProperty("Accept", "application/json");
			for (int i = 0; i < headers.length; i += 2) {
				connection.setRequestProperty(headers[i], headers[i + 1]);
			}
			// The manager is consulted only here, so its cookies are joined by hand as name=value
			// pairs; every stored cookie is sent regardless of its path.
			String cookie = String.join("; ", cookies.getCookieStore().getCookies().stream()
					.map(Object::toString).toArray(String[]::new));
			if (!cookie.isEmpty()) {
				connection.setRequestProperty("Cookie", cookie);
			}
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", contentType);
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8));
				}
			} else if ("POST".equals(method)) {
				connection.setDoOutput(true);
				connection.getOutputStream().close();
			}
			// getResponseCode sends the request and waits for the status line.
			int status = connection.getResponseCode();
			// Set-Cookie headers from the answer are stored, so this Client's next request carries
			// the session.
			cookies.put(url.toURI(), connection.getHeaderFields());
			// Statuses of 400 and above are read from the error stream, which may be null and then
			// gives an empty body.
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			String text = in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8);
			return new Response(status, text);
		}

		static byte[] readAll(InputStream in) throws IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// The loop reads until read returns -1 (or 0), and in is closed afterwards.
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		}
	}

	static {
		// Runs once when the class loads; redirects are not followed, so a 3xx status reaches the
		// assertions as it is.
		HttpURLConnection.setFollowRedirects(false);
	}
}
