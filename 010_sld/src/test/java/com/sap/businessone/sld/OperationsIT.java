/*
 * Exercises the running server's OData operations one area per test, sending JSON or form posts
 * through SldServerIT's shared admin client and checking HTTP statuses and message codes in the
 * pretty-printed JSON replies. All tests share one server process and its database, so what one
 * test creates stays for the others: machine() adds the localhost machine on first need,
 * taskFailureMail first removes any mail server already present, and clusterNodesSwitchWorkingMode
 * restarts the server and replaces SldServerIT.admin with its new session. Asynchronous functions
 * return a task whose ID statusOf polls once a second until its status matches. sldData writes the
 * server's tables over JDBC, and GreenMail and a JDK HttpServer answer as the SMTP server and an
 * integration component.
 */
package com.sap.businessone.sld;

import static com.sap.businessone.sld.SldServerIT.BASE;
import static com.sap.businessone.sld.SldServerIT.LICENCE_PORT;
import static com.sap.businessone.sld.SldServerIT.SYSTEM_PASSWORD;
import static com.sap.businessone.sld.SldServerIT.SYSTEM_USER;
import static com.sap.businessone.sld.SldServerIT.admin;
import static com.sap.businessone.sld.SldServerIT.first;
import static com.sap.businessone.sld.SldServerIT.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;
import com.sap.businessone.sld.SldServerIT.Client;
import com.sap.businessone.sld.SldServerIT.Response;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Base64;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The server's operations jobs over HTTPS on the server SldServerIT starts (its site user, domain
 * controller and licence server stand-in): mail (also the task-failure mail), settings and security
 * configuration, status and messages, monitoring, licence files (the stand-in refuses), the security
 * codes of system users, resellers' task authorisations and the deletion of extension deployments.
 */
class OperationsIT {

	/**
	 * After the server is up, the database folder beside the server's folder is named and the SQL
	 * Server driver is loaded, so sldData can open DriverManager connections from this JVM.
	 */
	@BeforeAll
	static void startServer() throws Exception {
		SldServerIT.startServer();
		System.setProperty("standin.db.dir", new File(SldServerIT.tomcat.getParentFile(), "db").getAbsolutePath());
		Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
	}

	@AfterAll
	static void stopServer() throws Exception {
		SldServerIT.stopServer();
	}

	/** An SMTP server (GreenMail) on a free port, started. */
	static GreenMail smtp() throws Exception {
		// Binding port 0 makes the system pick a free port; only its number is kept, and the
		// socket is closed so GreenMail can bind that port.
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		GreenMail smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		return smtp;
	}

	/** The mail server on an SMTP server (GreenMail): its connection test and its monitoring. */
	@Test
	void mailServerSettingsAndStatus() throws Exception {
		GreenMail smtp = smtp();
		int port = smtp.getSmtp().getPort();
		try {
			// The connection test answers "true" while GreenMail listens and "false" once it has
			// stopped.
			assertEquals("true", value(admin.get("TestMailServerConnection?ServerName='localhost'&Port=" + port),
					"TestMailServerConnection"));
			// No SmtpHost is given and the sender is no address, so the create is refused with 400
			// and code 5008 in the body.
			Response invalid = admin.send("POST", BASE + "MailServers", "{\"SmtpPort\":" + port
					+ ",\"DefaultFromEmailAddress\":\"not an address\"}", "application/json");
			assertEquals(400, invalid.status, invalid.body);
			assertTrue(invalid.body.contains("5008"), invalid.body);
			// SmtpHost links to the machine entity by its __metadata uri, built from BASE and the
			// relative path that machine() returns.
			Response created = admin.send("POST", BASE + "MailServers", "{\"SmtpPort\":" + port
					+ ",\"DefaultFromEmailAddress\":\"sld@example.com\",\"SmtpHost\":{\"__metadata\":{\"uri\":\""
					+ BASE + machine() + "\"}}}", "application/json");
			assertEquals(201, created.status, created.body);
			// With one mail server in place, a second create is refused with 409.
			Response second = admin.send("POST", BASE + "MailServers", "{\"SmtpPort\":25}", "application/json");
			assertEquals(409, second.status, second.body);
			// The same status check reports code 12060 while the SMTP server runs and 12063 after
			// it stops.
			Response status = admin.get("CheckMailServerStatus?CacheMode=0");
			assertTrue(status.body.contains("\"Code\" : 12060"), status.body);
		} finally {
			smtp.stop();
		}
		assertEquals("false", value(admin.get("TestMailServerConnection?ServerName='localhost'&Port=" + port),
				"TestMailServerConnection"));
		Response down = admin.get("CheckMailServerStatus?CacheMode=0");
		assertTrue(down.body.contains("\"Code\" : 12063"), down.body);
	}

	/** Mail templates: the folders shipped with the server, their events and assignments. */
	@Test
	void mailTemplatesAndAssignments() throws Exception {
		// SyncEmailTemplates loads the shipped templates, so TaskFailureNotification exists and
		// its ID can be captured from the listing.
		assertEquals(204, admin.post("SyncEmailTemplates").status);
		Response templates = admin.get("GetMailTemplates");
		String id = first(templates.body, "\"ID\" : (\\d+), \"Name\" : \"TaskFailureNotification\"");
		assertTrue(value(admin.get("GetMailEvents"), "Name").equals("TaskFailureNotification"));

		// The assignment JSON is reused: sent again to prove duplicates are refused, and extended
		// below with a second template.
		String assignment = "{\"EventAssignment\":{\"MailEventName\":\"TaskFailureNotification\",\"MailTemplates\":[{\"ID\":"
				+ id + ",\"Name\":\"TaskFailureNotification\",\"Folder\":\"TaskFailureNotification\",\"Localization\":\"en\"}]}}";
		assertEquals(204, admin.send("POST", BASE + "AddMailTemplateAssignment", assignment, "application/json").status);
		Response assigned = admin.send("POST", BASE + "GetMailTemplateAssignments",
				"{\"Event\":{\"Name\":\"TaskFailureNotification\"}}", "application/json");
		assertEquals("TaskFailureNotification", value(assigned, "Folder"));
		String assignmentId = first(assigned.body, "\"ID\" : (\\d+), \"MailEventName\"");
		// Adding the same assignment a second time gets 409 with code 506.
		Response again = admin.send("POST", BASE + "AddMailTemplateAssignment", assignment, "application/json");
		assertEquals(409, again.status, again.body);
		assertTrue(again.body.contains("506"), again.body);
		assertEquals(204, admin.send("POST", BASE + "RemoveMailTemplateAssignment", "{\"EventAssignment\":{\"ID\":"
				+ assignmentId + ",\"MailEventName\":\"TaskFailureNotification\"}}", "application/json").status);
		assertFalse(admin.send("POST", BASE + "GetMailTemplateAssignments", "{\"Event\":{\"Name\":\"TaskFailureNotification\"}}",
				"application/json").body.contains("Folder"));
		// An assignment ID of 0 is refused with 400.
		assertEquals(400, admin.send("POST", BASE + "RemoveMailTemplateAssignment", "{\"EventAssignment\":{\"ID\":0}}",
				"application/json").status);
		// with two templates on the event, removing one assignment by its id keeps the other
		assertEquals(204, admin.send("POST", BASE + "AddTemplate", "{\"Template\":{\"Name\":\"SecondNotification\","
				+ "\"Folder\":\"SecondNotification\",\"Localization\":\"en\"},\"TemplateZip\":\"\"}", "application/json").status);
		String second = first(admin.get("GetMailTemplates").body, "\"ID\" : (\\d+), \"Name\" : \"SecondNotification\"");
		// The replace puts a second template object before the array's end: the text ending in
		// "Localization":"en"}]}} becomes one ending in "Localization":"en"},{"ID":<second>,…}]}},
		// so one call assigns both templates.
		assertEquals(204, admin.send("POST", BASE + "AddMailTemplateAssignment", assignment.replace("}]}}", "},{\"ID\":" + second
				+ ",\"Name\":\"SecondNotification\",\"Folder\":\"SecondNotification\",\"Localization\":\"en\"}]}}"),
				"application/json").status);
		String event = "{\"Event\":{\"Name\":\"TaskFailureNotification\"}}";
		// left is the number of assignments still expected after each removal: the first pass
		// removes one and still finds a Folder, the second removes the last and finds none.
		for (int left = 1; left >= 0; left--) {
			String one = first(admin.send("POST", BASE + "GetMailTemplateAssignments", event, "application/json").body,
					"\"ID\" : (\\d+), \"MailEventName\"");
			assertEquals(204, admin.send("POST", BASE + "RemoveMailTemplateAssignment", "{\"EventAssignment\":{\"ID\":" + one
					+ ",\"MailEventName\":\"TaskFailureNotification\"}}", "application/json").status);
			assertEquals(left == 1, admin.send("POST", BASE + "GetMailTemplateAssignments", event, "application/json").body
					.contains("Folder"));
		}
		// a name is no pattern: "%Notification" names no template and removes none
		Response pattern = admin.send("POST", BASE + "DeleteTemplate", "{\"Template\":{\"Name\":\"%Notification\"}}",
				"application/json");
		assertEquals(404, pattern.status, pattern.body);
		// Deleting by ID removes the template this test added, leaving only the shipped one on the
		// event.
		assertEquals(204, admin.send("POST", BASE + "DeleteTemplate", "{\"Template\":{\"ID\":" + second + "}}",
				"application/json").status);

		// Another template with an existing name is rejected with code 501 in the body; only the
		// body is checked, not the status.
		Response sameName = admin.send("POST", BASE + "AddTemplate", "{\"Template\":{\"Name\":\"TaskFailureNotification\","
				+ "\"Folder\":\"Other\",\"Localization\":\"en\"},\"TemplateZip\":\"\"}", "application/json");
		assertTrue(sameName.body.contains("\"501\""), sameName.body);
		Response unknown = admin.send("POST", BASE + "DeleteTemplate", "{\"Template\":{\"Name\":\"NoSuchTemplate\"}}",
				"application/json");
		assertEquals(404, unknown.status, unknown.body);
	}

	/** Global settings: added, set one by one and as a list, read back; names outside "Global." refused. */
	@Test
	void globalSettings() throws Exception {
		String name = "Global.EnableSecurityCodeAuthentication";
		// The setting is added with Off, set to On singly, read back, and set to Off again through
		// the list form, which GetGlobalSettings then shows.
		assertEquals("true", value(admin.post("AddGlobalSetting", "Name", name, "Value", "Off", "Type", "String",
				"IsSensitive", false), "AddGlobalSetting"));
		assertEquals("true", value(admin.post("SetGlobalSetting", "Name", name, "Value", "On"), "SetGlobalSetting"));
		assertEquals("On", value(admin.get("GetGlobalSettingValue?Parameter='" + name + "'"), "GetGlobalSettingValue"));
		assertEquals(204, admin.send("POST", BASE + "SetGlobalSettings",
				"{\"Parameters\":[{\"Name\":\"" + name + "\",\"Value\":\"Off\"}]}", "application/json").status);
		assertEquals("Off", value(admin.get("GetGlobalSettings?Parameter='Global.'"), "Value"));
		// a "CentralDeployment." setting is set as a list too
		String central = "CentralDeployment.OperationsIT";
		// The result is not checked, so a setting left by an earlier run of this test does not
		// stop it.
		admin.post("AddGlobalSetting", "Name", central, "Value", "60", "Type", "String", "IsSensitive", false);
		assertEquals(204, admin.send("POST", BASE + "SetGlobalSettings",
				"{\"Parameters\":[{\"Name\":\"" + central + "\",\"Value\":\"90\"}]}", "application/json").status);
		assertEquals("90", value(admin.get("GetGlobalSettingValue?Parameter='" + central + "'"), "GetGlobalSettingValue"));

		// An unknown name in the list form gets 404 with code 12116, while the single form answers
		// "false" for the same name.
		Response missing = admin.send("POST", BASE + "SetGlobalSettings",
				"{\"Parameters\":[{\"Name\":\"Global.NoSuchSetting\",\"Value\":\"x\"}]}", "application/json");
		assertEquals(404, missing.status, missing.body);
		assertTrue(missing.body.contains("12116"), missing.body);
		assertEquals("false", value(admin.post("SetGlobalSetting", "Name", "Global.NoSuchSetting", "Value", "x"),
				"SetGlobalSetting"));
		// A prefix other than "Global." is refused with 400.
		assertEquals(400, admin.get("GetGlobalSettings?Parameter='Other.'").status);
	}

	/** The security configuration exported, put in the incoming folder as a file, listed and imported. */
	@Test
	void securityConfigExportAndImport() throws Exception {
		// the identity provider's certificate, made and stored at its first use, inside the request's transaction
		Response certificate = admin.post("GetSLDCertificate");
		assertEquals(200, certificate.status, certificate.body);
		// The replace removes the four-character text \r\n as it stands inside the JSON string
		// value, leaving one unbroken block for the file.
		String exported = value(admin.get("ExportSecurityConfig"), "ExportSecurityConfig").replace("\\r\\n", "");
		// The file goes into the incoming folder under sld.server.dir, or under target/server when
		// that property is unset, wrapped in the SLDConfig and ExportSecurityConfig elements.
		File incoming = new File(System.getProperty("sld.server.dir", "target/server"), "incoming");
		Files.write(new File(incoming, "exported.cfg").toPath(), ("<SLDConfig><ExportSecurityConfig>" + exported
				+ "</ExportSecurityConfig></SLDConfig>").getBytes(StandardCharsets.UTF_8));
		// Each listed file name is followed by a "|".
		assertTrue(admin.get("GetConfigFiles").body.contains("exported.cfg|"));
		assertEquals("true", value(admin.post("ImportSecurityConfig", "FileName", "exported.cfg",
				"Password", SldServerIT.SITE_PASSWORD), "ImportSecurityConfig"));
		// another password does not open it
		Response wrong = admin.post("ImportSecurityConfig", "FileName", "exported.cfg", "Password", "wrong");
		assertEquals(401, wrong.status, wrong.body);
		// A name outside the incoming folder, here with a parent step, finds no file and gets 404.
		assertEquals(404, admin.post("ImportSecurityConfig", "FileName", "../missing.cfg", "Password", "x").status);
		// The Base64 content given here is refused with code 1301 in the body.
		Response dynamicKey = admin.post("ImportDynamicKey", "DynamicKeyContent", "bm90IGEga2V5", "Password", "x");
		assertTrue(dynamicKey.body.contains("1301"), dynamicKey.body);
	}

	/** The server's status, messages of a request, valid values, reserved ids and its log. */
	@Test
	void statusMessagesAndLog() throws Exception {
		Response status = admin.get("SLDStatusCheck");
		assertTrue(status.body.contains("\"Status\" : \"OK\""), status.body);
		Response messages = admin.get("GetMessageList?MessageKey='no-such-key'");
		assertEquals(200, messages.status, messages.body);
		// (?s) lets . cross line breaks, so the pattern matches a reply whose results array is
		// empty, however it is spread over lines.
		assertTrue(messages.body.matches("(?s).*\"results\" : \\[\\s*\\].*"), messages.body);
		assertTrue(admin.get("GetValidValues?ResourceType='MailServer'&PropertyName='SmtpSecurity'").body.contains("\"SSL\""));
		// Reserving two IDs gives consecutive numbers: for a reply starting [ 41, the body must
		// also hold 42.
		Response ids = admin.get("ReserveIDs?Key='LicenseServer'&Count=2");
		String firstId = first(ids.body, "\\[\\s*(\\d+),");
		assertTrue(ids.body.contains(String.valueOf(Integer.parseInt(firstId) + 1)), ids.body);
		assertTrue(value(admin.get("GetFullyDomainName"), "GetFullyDomainName").endsWith("/sld/sld0100.svc"));
		assertTrue(admin.get("GetLogFile").body.contains("KeyStoreManage"));
	}

	/** Monitoring: a mailer reports its status, which the check then shows; unknown components. */
	@Test
	void monitoring() throws Exception {
		// reserveId reserves under the LicenseServer key; its number is used here as the mailer's
		// ID.
		String id = reserveId();
		Response mailer = admin.send("POST", BASE + "Mailers", "{\"ID\":" + id + ",\"Name\":\"mailer\",\"Machine\":"
				+ "{\"__metadata\":{\"uri\":\"" + BASE + machine() + "\"}}}", "application/json");
		assertEquals(201, mailer.status, mailer.body);
		// Before any report the mailer's status is code 12042; after ReportMailerStatus with
		// status 1 the check by hostname gives 12044.
		Response silent = admin.get("CheckMailerServiceStatusByID?ID='" + id + "'");
		assertTrue(silent.body.contains("\"Code\" : 12042"), silent.body);
		assertEquals(204, admin.post("ReportMailerStatus", "MailerID", Integer.parseInt(id), "Status", 1).status);
		Response reported = admin.get("CheckMailerServiceStatus?Hostname='localhost'");
		assertTrue(reported.body.contains("\"Code\" : 12044"), reported.body);

		// an integration component is probed over HTTP: it answers 200, then 503
		int[] answer = { 200 };
		HttpServer component = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The handler reads answer[0] on each request; the one-element array lets the test change
		// the answer after the lambda was created.
		component.createContext("/", exchange -> {
			// A length of -1 sends the status with no body; close ends the exchange.
			exchange.sendResponseHeaders(answer[0], -1);
			exchange.close();
		});
		component.start();
		try {
			String componentId = reserveId();
			// The handler is on "/", so it answers the /B1iXcellerator path in the component's
			// URL.
			Response created = admin.send("POST", BASE + "B1iServers", "{\"ID\":" + componentId + ",\"Name\":\"b1i\","
					+ "\"Version\":\"1.0\",\"URL\":\"http://127.0.0.1:" + component.getAddress().getPort() + "/B1iXcellerator\","
					+ "\"Machine\":{\"__metadata\":{\"uri\":\"" + BASE + machine() + "\"}}}", "application/json");
			assertEquals(201, created.status, created.body);
			// The same check runs twice; only the component's answer changes between them, giving
			// 12030 at 200 and 12033 at 503.
			String check = "CheckIntegrationComponentStatusByID?ID='" + componentId + "'&CacheMode=0";
			Response answering = admin.get(check);
			assertTrue(answering.body.contains("\"Code\" : 12030"), answering.body);
			answer[0] = 503;
			Response failing = admin.get(check);
			assertTrue(failing.body.contains("\"Code\" : 12033"), failing.body);
		} finally {
			// stop(0) closes the server without waiting for open exchanges.
			component.stop(0);
		}

		// A report for an unknown mailer gets 404 with code 499; an unknown service unit's check
		// carries code 3000.
		Response unknownMailer = admin.post("ReportMailerStatus", "MailerID", 999999, "Status", 1);
		assertEquals(404, unknownMailer.status, unknownMailer.body);
		assertTrue(unknownMailer.body.contains("499"), unknownMailer.body);
		Response unknownUnit = admin.get("CheckServiceUnitStatusByName?Name='NoSuchUnit'");
		assertTrue(unknownUnit.body.contains("3000"), unknownUnit.body);
	}

	/** Licence files: the server hands them to the licence server of their hardware key, which refuses. */
	@Test
	void licenceFilesRefused() throws Exception {
		String id = reserveId();
		Response server = admin.send("POST", BASE + "LicenseServers", "{\"ID\":" + id + ",\"Name\":\"licence\","
				+ "\"AccessURL\":\"https://localhost:" + LICENCE_PORT + "\",\"HardwareKey\":\"H1234567890\",\"Machine\":"
				+ "{\"__metadata\":{\"uri\":\"" + BASE + machine() + "\"}}}", "application/json");
		assertEquals(201, server.status, server.body);
		// The refusal count taken before the import shows, by its increase, that the server handed
		// the file to the licence server.
		int before = SldServerIT.licenceServer.refusals();
		// The hardware key in the file matches the licence server just created, so the file goes
		// there and comes back refused with 503 and code 1024; a key no licence server has gets
		// 404 with code 1041.
		Response imported = admin.post("ImportLicenseFile", "LicenseFileContent", licenceFileNaming("H1234567890"),
				"Description", "refused");
		assertEquals(503, imported.status, imported.body);
		assertTrue(imported.body.contains("\"1024\""), imported.body);
		assertTrue(SldServerIT.licenceServer.refusals() > before);
		Response unknown = admin.post("ImportLicenseFile", "LicenseFileContent", licenceFileNaming("H0000000000"),
				"Description", "unknown");
		assertEquals(404, unknown.status, unknown.body);
		assertTrue(unknown.body.contains("1041"), unknown.body);

		// The same licence server fails its connection test with 503, its sync answers "false",
		// and its status check gives code 12013, while the LicenseFiles list still answers 200.
		assertEquals(503, admin.get("LicenseServers(" + id + ")/TestConnection").status);
		assertEquals("false", value(admin.post("LicenseServers(" + id + ")/SyncLicenseFiles"), "SyncLicenseFiles"));
		Response status = admin.get("CheckLicenseServerStatusByID?ID='" + id + "'&CacheMode=0");
		assertTrue(status.body.contains("\"Code\" : 12013"), status.body);
		assertEquals(200, admin.get("LicenseFiles").status);
	}

	/** Security codes (time-based one-time passwords) of a system user: key made, shown, switched on and reset. */
	@Test
	void securityCodeOfSystemUser() throws Exception {
		// the site user is no system user
		Response siteUser = admin.post("GenerateSecretKeyQRCode");
		// The admin client is logged on as the site user, which has no secret key to make, so the
		// call gets 404 with code 1007.
		assertEquals(404, siteUser.status, siteUser.body);
		assertTrue(siteUser.body.contains("1007"), siteUser.body);

		// The system user is made an operator first so it can log on with LogonBySystemUser.
		assertEquals(200, admin.post("Users/GrantOrRevokeOperator", "SystemUser", SYSTEM_USER, "Action", "grant").status);
		Client alice = new Client();
		assertEquals("true", value(alice.post("LogonBySystemUser", "Account", SYSTEM_USER, "Password", SYSTEM_PASSWORD),
				"LogonBySystemUser"));
		// The user's ID is read from the Users(n) link in the current operator's reply.
		String userId = first(alice.get("CurrentOperator").body, "Users\\((\\d+)\\)");
		// The secret key comes back as an otpauth TOTP URI, and the current key reads back the
		// same URI.
		String url = value(alice.post("GenerateSecretKeyQRCode"), "GenerateSecretKeyQRCode");
		assertTrue(url.startsWith("otpauth://totp/"), url);
		assertEquals(url, value(alice.get("GetCurrentSecretKeyQRCode"), "GetCurrentSecretKeyQRCode"));
		// Switching the codes off for this user shows false in the operator details; switching
		// them on for all operators then shows true.
		assertEquals("true", value(admin.post("EnableUserSecurityCodeAuthentication", "userId", Integer.parseInt(userId),
				"enable", false), "EnableUserSecurityCodeAuthentication"));
		assertEquals("false", value(admin.get("Users/GetAllOperatorDetails"), "EnableSecurityCodeAuthentication"));
		// for all operators, and for all users of a group
		assertEquals("true", value(admin.post("EnableAllOperatorsSecurityCodeAuthentication"),
				"EnableAllOperatorsSecurityCodeAuthentication"));
		assertEquals("true", value(admin.get("Users/GetAllOperatorDetails"), "EnableSecurityCodeAuthentication"));
		assertEquals("true", value(admin.post("Groups(1)/EnableAllUsersSecurityCodeAuthentication"),
				"EnableAllUsersSecurityCodeAuthentication"));

		// After ResetSecretKey the user's current key reads back as an empty string; an unknown
		// user ID gets 404.
		assertEquals("true", value(admin.post("ResetSecretKey", "userId", Integer.parseInt(userId)), "ResetSecretKey"));
		assertEquals("", value(alice.get("GetCurrentSecretKeyQRCode"), "GetCurrentSecretKeyQRCode"));
		Response unknown = admin.post("ResetSecretKey", "userId", 999999);
		assertEquals(404, unknown.status, unknown.body);
	}

	/** A reseller, then a customer (a task tree): every task of the server ends in a final status. */
	@Test
	void tasksOfResellerAndCustomerEnd() throws Exception {
		// Creating a reseller and a customer starts the server's tasks, whose statuses are then
		// polled.
		assertEquals(204, admin.send("POST", BASE + "Resellers/CreateReseller", "{\"Reseller\":{\"Name\":\"Initech\","
				+ "\"Status\":\"Active\"}}", "application/json").status);
		assertEquals(204, admin.send("POST", BASE + "Customers/CreateCustomer", "{\"Customer\":{\"Name\":\"Globex\","
				+ "\"Type\":\"Customer\",\"InstallationNumber\":\"0123456780\",\"Status\":\"Active\"}}",
				"application/json").status);
		// The negative lookahead matches any status value that does not begin with Successful,
		// Failed or Cancelled, so any open task keeps the loop going.
		Pattern open = Pattern.compile("\"Status\" : \"(?!Successful|Failed|Cancelled)");
		Response tasks = admin.get("Tasks?$select=ID,Status");
		// Polls at most 30 times, one second apart.
		for (int i = 0; i < 30 && open.matcher(tasks.body).find(); i++) {
			Thread.sleep(1000);
			tasks = admin.get("Tasks?$select=ID,Status");
		}
		// At least one task must have succeeded and none may be left open.
		assertTrue(tasks.body.contains("\"Status\" : \"Successful\""), tasks.body);
		assertFalse(open.matcher(tasks.body).find(), tasks.body);
	}

	/**
	 * Two cluster nodes (rows of ClusterNodes, read at the start): the server started as node "node-a"
	 * switches its working mode with its row, task manager on (Admin) or off (Worker).
	 */
	@Test
	void clusterNodesSwitchWorkingMode() throws Exception {
		// node-a's row carries this server's URL and Admin mode; node-b is a second Worker row
		// whose host does not resolve.
		sldData("INSERT INTO ClusterNodes (id, sldurl, mode, status) VALUES ('node-a', '" + SldServerIT.SERVER
				+ "', 'Admin', 'Active'), ('node-b', 'https://node-b.invalid/sld/', 'Worker', 'Active')");
		File log = new File(SldServerIT.tomcat, "logs/sld.log");
		// The log's size before the restart marks where new output begins; awaitLog and since read
		// only bytes after it.
		long started = log.length();
		// The server is stopped by force and started again with com_sld_b1_sld_identity set to
		// node-a, so it reads its mode from that row.
		SldServerIT.catalina("stop", "30", "-force");
		ProcessBuilder start = new ProcessBuilder("sh", new File(SldServerIT.tomcat, "bin/catalina.sh").getPath(), "start");
		start.environment().put("com_sld_b1_sld_identity", "node-a");
		// catalina.sh start returns once it has launched the server, so readiness is found by
		// logging on, at most 60 times two seconds apart.
		assertEquals(0, start.inheritIO().start().waitFor());
		SldServerIT.Client site = new SldServerIT.Client();
		for (int i = 0; i < 60 && !"true".equals(logOn(site)); i++) {
			Thread.sleep(2000);
		}
		// Later calls to SldServerIT.admin, here and in other tests, use this client logged on to
		// the restarted server.
		SldServerIT.admin = site;
		awaitLog(log, started, "Switch to Admin mode is completed");
		// In Admin mode a task context is created with 200; after the row switches to Worker the
		// same call gets 500, and after switching back it gets 200 again.
		assertEquals(200, site.post("Tasks/CreateTaskContext", "TaskContextName", "admin").status);

		// A fresh size mark per switch makes each wait look only at log lines written after that
		// update.
		long before = log.length();
		sldData("UPDATE ClusterNodes SET mode = 'Worker' WHERE id = 'node-a'");
		awaitLog(log, before, "Switch to Worker mode is completed");
		assertEquals(500, site.post("Tasks/CreateTaskContext", "TaskContextName", "worker").status);

		before = log.length();
		sldData("UPDATE ClusterNodes SET mode = 'Admin' WHERE id = 'node-a'");
		awaitLog(log, before, "Switch to Admin mode is completed");
		assertEquals(200, site.post("Tasks/CreateTaskContext", "TaskContextName", "admin again").status);
		// The whole log since the restart must hold no switch error.
		assertFalse(since(log, started).contains("Error on switching SLD working mode"));
	}

	/** A root task that fails: the server mails the TaskFailureNotification template to the event's addresses. */
	@Test
	void taskFailureMail() throws Exception {
		GreenMail smtp = smtp();
		int port = smtp.getSmtp().getPort();
		String server = null;
		String assignment = null;
		try {
			// the landscape's one mail server on this SMTP server
			Matcher old = Pattern.compile("MailServers\\((\\d+)\\)").matcher(admin.get("MailServers?$format=json").body);
			// A mail server already in the landscape would make the create below fail with 409, so
			// the first one found is deleted.
			if (old.find()) {
				assertEquals(200, admin.send("DELETE", BASE + "MailServers(" + old.group(1) + ")", null, null).status);
			}
			Response created = admin.send("POST", BASE + "MailServers", "{\"SmtpPort\":" + port
					+ ",\"DefaultFromEmailAddress\":\"sld@example.com\",\"SmtpHost\":{\"__metadata\":{\"uri\":\""
					+ BASE + machine() + "\"}}}", "application/json");
			// server and assignment stay null until created, so the finally block undoes only what
			// this test made.
			server = first(created.body, "MailServers\\((\\d+)\\)");
			assertEquals(204, admin.post("SyncEmailTemplates").status);
			String template = first(admin.get("GetMailTemplates").body, "\"ID\" : (\\d+), \"Name\" : \"TaskFailureNotification\"");
			assertEquals(204, admin.send("POST", BASE + "AddMailTemplateAssignment", "{\"EventAssignment\":{\"MailEventName\":"
					+ "\"TaskFailureNotification\",\"MailTemplates\":[{\"ID\":" + template + ",\"Name\":\"TaskFailureNotification\","
					+ "\"Folder\":\"TaskFailureNotification\",\"Localization\":\"en\"}]}}", "application/json").status);
			assignment = first(admin.send("POST", BASE + "GetMailTemplateAssignments", "{\"Event\":{\"Name\":"
					+ "\"TaskFailureNotification\"}}", "application/json").body, "\"ID\" : (\\d+), \"MailEventName\"");
			// The first event ID in the MailEvents list is taken for the addresses.
			String event = first(admin.get("MailEvents?$format=json").body, "\"ID\" : (\\d+)");
			for (String address : new String[] { "ops@example.com", "admin@example.com" }) {
				assertEquals(201, admin.send("POST", BASE + "MailAddresses", "{\"EventId\":" + event + ",\"Address\":\""
						+ address + "\"}", "application/json").status);
			}

			// the first look (30 s after the start, then every 10 s) only notes the newest root task
			failingTask();
			// The 35 s wait covers the 30 s before the first look, so the next failing task is
			// newer than the one noted.
			Thread.sleep(35000);
			String failed = failingTask();
			String mails = "";
			// Polls at most 30 times one second apart; the space after the ID keeps task 12 from
			// matching a mail about task 123.
			for (int i = 0; i < 30 && !mails.contains("Task " + failed + " "); i++) {
				Thread.sleep(1000);
				// The text is rebuilt each pass from every message received so far.
				mails = "";
				for (MimeMessage mail : smtp.getReceivedMessages()) {
					mails += GreenMailUtil.getWholeMessage(mail);
				}
			}
			assertTrue(mails.contains("Task " + failed + " (DeleteExtDeployment) ended with status Failed."), mails);
			assertTrue(mails.contains("ops@example.com") && mails.contains("admin@example.com"), mails);
		} finally {
			// The cleanup runs even when an assertion failed; the results of its calls are not
			// checked.
			smtp.stop();
			if (assignment != null) {
				admin.send("POST", BASE + "RemoveMailTemplateAssignment", "{\"EventAssignment\":{\"ID\":" + assignment
						+ ",\"MailEventName\":\"TaskFailureNotification\"}}", "application/json");
			}
			if (server != null) {
				admin.send("DELETE", BASE + "MailServers(" + server + ")", null, null);
			}
		}
	}

	/** A root task that fails (the deployment to delete does not exist); its id. */
	static String failingTask() throws Exception {
		// Deployment 99999 does not exist, so the task fails; the first ID in the reply is the
		// task's.
		String task = first(admin.send("POST", BASE + "DeleteExtensionDeploymentAync", "{\"ExtensionDeleteParameter\":"
				+ "{\"ExtensionDeploymentId\":99999}}", "application/json").body, "\"ID\" : (\\d+)");
		// statusOf waits until the task ends, and the test fails unless that end is Failed.
		assertEquals("Failed", statusOf(task, "Successful|Failed|Cancelled"));
		return task;
	}

	/** Extensions: a deployment whose only assignment was deleted is deleted by its task, and its extension with it. */
	@Test
	void extensionDeploymentDeletedAfterItsAssignment() throws Exception {
		// The common database gets its tables and rows, among them the company SBODEMOUS, so the
		// server lists it under the instance and can assign an extension to it.
		TenantsIT.sql("SBO-COMMON", TenantsIT.script("sbo-common-tables.sql"),
				"INSERT INTO SINF (Version, PatchLevel) VALUES (1000190, 0)", "INSERT INTO SLSD (Code, Name) VALUES ('US', 'USA')",
				"INSERT INTO SRGC (dbName, cmpName, LOC, versStr, dbUser) VALUES ('SBODEMOUS', 'Demo Company', 'USA', '1000190', 'sa')");
		String instance = SldServerIT.databaseInstance();
		String common = first(admin.get("DatabaseInstances(" + instance + ")/CommonDatabases?$format=json").body,
				"CommonDatabases\\((\\d+)\\)");
		String company = first(admin.get("CompanyDatabases?$filter=Name%20eq%20'SBODEMOUS'&$format=json").body,
				"CompanyDatabases\\((\\d+)\\)");
		// The upload's reply body, trimmed, is the new extension's ID.
		String extension = SldServerIT.uploadExtension(common, "Demo.ard", LandscapeIT.ARD, "Demo.exe", "MZ").body.trim();
		// The deployment's ID is the ResourceID in the JSON of the task that created it.
		String deployment = first(succeeds("CreateExtensionDeploymentAync", "{\"ExtensionDeploymentParameter\":"
				+ "{\"ExtensionID\":" + extension + ",\"CommonDatabaseID\":" + common + "}}"), "\"ResourceID\" : (\\d+)");
		succeeds("CreateExtensionAssignmentAync", "{\"ExtensionAssignmentParameter\":{\"ExtensionDeploymentId\":"
				+ deployment + ",\"CompanyDBId\":" + company + "}}");
		String assignment = first(admin.get("ExtensionDeployments(" + deployment + ")/Assignments?$format=json").body,
				"ExtensionAssignments\\((\\d+)\\)");
		// The assignment is deleted first, and only then the deployment; afterwards both the
		// deployment and its extension answer 404.
		succeeds("DeleteExtensionAssignmentAync", "{\"ExtensionDeleteParameter\":{\"ExtensionAssignmentId\":" + assignment + "}}");
		succeeds("DeleteExtensionDeploymentAync", "{\"ExtensionDeleteParameter\":{\"ExtensionDeploymentId\":" + deployment + "}}");
		assertEquals(404, admin.get("ExtensionDeployments(" + deployment + ")").status);
		assertEquals(404, admin.get("Extensions(" + extension + ")").status);
	}

	/** Calls an asynchronous function (parameters as JSON); its task's JSON once the task has succeeded. */
	static String succeeds(String function, String json) throws Exception {
		// The first ID in the reply is the task's; the call fails the test unless the task reaches
		// Successful within statusOf's minute.
		Response started = admin.send("POST", BASE + function, json, "application/json");
		String task = first(started.body, "\"ID\" : (\\d+)");
		assertEquals("Successful", statusOf(task, "Successful|Failed|Cancelled"));
		// The task's JSON is returned so callers can read fields such as ResourceID.
		return admin.get("Tasks(" + task + ")?$format=json").body;
	}

	/** The status of a task once it matches the given ones (at most a minute). */
	static String statusOf(String task, String ends) throws Exception {
		// The empty start value matches no end, so the loop runs at least once.
		String status = "";
		// matches needs the whole status to match ends, so WaitingForApproval ends the wait only
		// when it is listed, as resellerTaskAuthorisation does.
		for (int i = 0; i < 60 && !status.matches(ends); i++) {
			// The first poll has no delay; at most 60 polls give about 59 s, and the last status
			// read is returned even if it does not match, so the caller's assertion shows it.
			Thread.sleep(i == 0 ? 0 : 1000);
			status = first(admin.get("Tasks(" + task + ")?$format=json").body, "\"Status\" : \"(\\w+)\"");
		}
		return status;
	}

	/**
	 * Task authorisations of resellers (the task types seeded with the server): the user of a reseller
	 * authorised to create customers has a customer made; another reseller's task waits for approval.
	 */
	@Test
	void resellerTaskAuthorisation() throws Exception {
		// Only the first reseller gets an authorisation, given by task type ID; the second has
		// none.
		assertEquals(204, admin.send("POST", BASE + "Resellers/CreateReseller", "{\"Reseller\":{\"Name\":\"Vandelay\","
				+ "\"Status\":\"Active\",\"Auths\":[{\"TaskTypeID\":3,\"PermissionType\":\"Authorized\"}]}}",
				"application/json").status);
		assertEquals(204, admin.send("POST", BASE + "Resellers/CreateReseller", "{\"Reseller\":{\"Name\":\"Pendant\","
				+ "\"Status\":\"Active\"}}", "application/json").status);
		Response auths = admin.get("TaskAuthorizations?$expand=TaskType&$format=json");
		// The authorisations listing must show a CreateCustomer task type.
		assertTrue(auths.body.contains("\"TaskTypeName\" : \"CreateCustomer\""), auths.body);

		Client authorised = resellerUser("Vandelay", "peggy");
		Client unauthorised = resellerUser("Pendant", "victor");
		// The new task's ID is the number in the CreateCustomerAsync field of the reply.
		String made = first(authorised.post("Customers/CreateCustomerAsync", "Customer",
				new LandscapeIT.Raw("{\"Name\":\"Kramerica\",\"Type\":\"Customer\",\"Status\":\"Active\"}")).body,
				"\"CreateCustomerAsync\" : (\\d+)");
		assertEquals("Successful", statusOf(made, "Successful|Failed|Cancelled"));
		String waiting = first(unauthorised.post("Customers/CreateCustomerAsync", "Customer",
				new LandscapeIT.Raw("{\"Name\":\"Monks\",\"Type\":\"Customer\",\"Status\":\"Active\"}")).body,
				"\"CreateCustomerAsync\" : (\\d+)");
		// The second reseller's task stops at WaitingForApproval and its customer is not created.
		assertEquals("WaitingForApproval", statusOf(waiting, "Successful|Failed|Cancelled|WaitingForApproval"));
		assertFalse(admin.get("Customers?$format=json").body.contains("Monks"));
		// the operator cancels the request (the task ends)
		String request = first(admin.get("TaskOperationRequests?$filter=Task/ID%20eq%20" + waiting + "&$format=json").body,
				"TaskOperationRequests\\((\\d+)\\)");
		assertEquals(204, admin.send("POST", BASE + "TaskOperationRequests/CancelTaskOperationRequests",
				"{\"TaskOperationRequests\":[{\"ID\":" + request + "}]}", "application/json").status);
		assertEquals("Cancelled", statusOf(waiting, "Successful|Failed|Cancelled"));
	}

	/** A domain user added to the reseller, logged on (on premise users other than operators need single sign-on on). */
	static Client resellerUser(String reseller, String name) throws Exception {
		// The reseller's ID is read from the Resellers(n) link of the name filter's reply.
		String id = first(admin.get("Resellers?$filter=Name%20eq%20'" + reseller + "'&$format=json").body, "Resellers\\((\\d+)\\)");
		SldServerIT.addUser(name, "Passw0rd-" + name);
		assertEquals(204, admin.send("POST", BASE + "Resellers(" + id + ")/AddUserToReseller", "{\"User\":{\"SystemUsername\":\""
				+ name + "\",\"Domain\":\"EXAMPLE\"}}", "application/json").status);
		Client user = new Client();
		// Single sign-on is switched on in the server's table only for this logon, and off again
		// in the finally block so other tests keep it off.
		sldData("UPDATE SInfos SET VALUE = 'true' WHERE NAME = 'sso_enabled'");
		try {
			assertEquals("true", value(user.post("LogonBySystemUser", "Account", "EXAMPLE\\" + name, "Password",
					"Passw0rd-" + name), "LogonBySystemUser"));
		} finally {
			sldData("UPDATE SInfos SET VALUE = 'false' WHERE NAME = 'sso_enabled'");
		}
		return user;
	}

	static String logOn(SldServerIT.Client client) {
		try {
			return value(client.post("LogonByNamedUser", "Account", SldServerIT.SITE_USER, "Password",
					SldServerIT.SITE_PASSWORD), "LogonByNamedUser");
		} catch (Exception | AssertionError notYet) {
			return null;
		}
	}

	/** Waits until the log holds the text after its first length bytes. */
	static void awaitLog(File log, long length, String text) throws Exception {
		// Checks once a second for at most 90 s; the assertion then shows the text read so far.
		long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(90);
		String written = "";
		while (!written.contains(text) && System.currentTimeMillis() < deadline) {
			Thread.sleep(1000);
			written = since(log, length);
		}
		assertTrue(written.contains(text), text + " in " + written);
	}

	static String since(File log, long length) throws Exception {
		byte[] all = Files.readAllBytes(log.toPath());
		// length must not exceed the file's current size, or the String constructor throws; only
		// the bytes after it are decoded.
		return new String(all, (int) length, all.length - (int) length, StandardCharsets.UTF_8);
	}

	/** A statement in the server's own database on the SQL Server stand-in (its user sldadmin). */
	static void sldData(String statement) throws Exception {
		// Each statement opens and closes its own connection with try-with-resources.
		try (Connection connection = DriverManager.getConnection("jdbc:sqlserver://localhost;databaseName=SLDModel.SLDData",
				"sldadmin", "sldadmin")) {
			connection.createStatement().execute(statement);
		}
	}

	/** The machine "localhost" (added once); its address relative to the service. */
	static synchronized String machine() throws Exception {
		// synchronized keeps two callers from both adding the machine; it is added with OsType
		// Linux only when the filter finds none.
		Response list = admin.get("Machines?$filter=Hostname%20eq%20'localhost'&$format=json");
		if (!list.body.contains("Machines(")) {
			Response added = admin.send("POST", BASE + "Machines", "{\"Hostname\":\"localhost\",\"OsType\":\"Linux\"}",
					"application/json");
			assertEquals(201, added.status, added.body);
			list = admin.get("Machines?$filter=Hostname%20eq%20'localhost'&$format=json");
		}
		// The returned text is the relative path Machines(n), appended to BASE where a link is
		// needed.
		return first(list.body, "(Machines\\(\\d+\\))");
	}

	/** An id for a new entity of a set whose ids the client reserves (ReserveIDs, as the console does). */
	static String reserveId() throws Exception {
		// Reserves one ID under the LicenseServer key and returns the first number after the
		// opening bracket.
		return first(admin.get("ReserveIDs?Key='LicenseServer'&Count=1").body, "\\[\\s*(\\d+)");
	}

	/** A text that names only a hardware key, as a licence file does (no licence: the server reads just that key). */
	static String licenceFileNaming(String hardwareKey) {
		// The file content is Base64 of the text HARDWARE-KEY= followed by the key.
		return Base64.getEncoder().encodeToString(("HARDWARE-KEY=" + hardwareKey).getBytes(StandardCharsets.UTF_8));
	}
}
