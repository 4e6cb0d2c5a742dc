/*
 * Integration tests that drive the server's HTTP API as the administrator client of SldServerIT,
 * checking its jobs on database servers, company databases, tenants, resellers, users and backups
 * against real SQL Server-style databases reached over JDBC. startServer must run first: it starts
 * the server, builds the common database SBO-COMMON and the company database SBODEMOUS from the
 * bundled schema scripts, registers the database server "localhost" once, and keeps its path in
 * the shared field instance. The tests share one server and its data, so each one looks up or
 * lazily creates what it needs through company(), beta(), betaTenant(), customer() and tenantOf().
 * beta(), betaTenant() and customer() are synchronized and check for existing rows before creating
 * them, so they work in any test order. The sql() and run() helpers write to or read from a
 * database directly, beside the API, to seed rows and to confirm what the server changed.
 */
package com.sap.businessone.sld;

import static com.sap.businessone.sld.SldServerIT.admin;
import static com.sap.businessone.sld.SldServerIT.first;
import static com.sap.businessone.sld.SldServerIT.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.businessone.sld.SldServerIT.Response;
import com.sap.businessone.sld.constants.AlgorithmEnum;
import com.sap.businessone.sld.function.DKeyBaseService;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The server's jobs on database servers, their common and company databases, tenants, resellers and
 * service units, system users and backups, over HTTPS on the server that SldServerIT starts. The
 * database server "localhost" is the SQL Server stand-in: the test plays its own set-up and makes
 * the common database SBO-COMMON and the company database SBODEMOUS from the schema files that ship
 * with the server core, then registers the server once.
 */
class TenantsIT {

	/**
	 * Name of the company database that set-up creates and lists in SBO-COMMON's SRGC company
	 * table; most tests reach it through company() or tenantOf(COMPANY).
	 */
	static final String COMPANY = "SBODEMOUS";
	/** A second company database, SBOBETA (see beta()). */
	static final String BETA = "SBOBETA";
	/**
	 * Entity path "DatabaseInstances(id)" of the server registered in startServer. Every
	 * per-server call is prefixed with it, so it must be set before any test runs.
	 */
	static String instance;

	/**
	 * Order matters: the server must be up before the HTTP calls, and the databases must hold
	 * their rows before AddDatabaseInstance, which reads the common database as it registers the
	 * server.
	 */
	@BeforeAll
	static void startServer() throws Exception {
		// Starts the shared server and fills SldServerIT's admin client, tomcat location and BASE
		// URL that the rest of this class uses.
		SldServerIT.startServer();
		// The database directory sits beside the tomcat directory. The drop test reads this
		// property back to find a database's file on disk.
		System.setProperty("standin.db.dir", new File(SldServerIT.tomcat.getParentFile(), "db").getAbsolutePath());
		// Loading the driver class registers it with DriverManager, which sql() and run() use for
		// every connection.
		Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
		// The common database gets its full schema, a version row, localization US with one chart
		// of accounts for it, and one SRGC row listing SBODEMOUS under the current database user.
		// These are the values the first test expects back from the server.
		sql("SBO-COMMON", script("sbo-common-tables.sql"),
				"INSERT INTO SINF (Version, PatchLevel) VALUES (930110, 3)",
				"INSERT INTO SLSD (Code, Name) VALUES ('US', 'USA')",
				"INSERT INTO SLSC (Code, Name, LocCode, Type) VALUES ('US1', 'Standard', 'US', 'C')",
				"INSERT INTO SRGC (dbName, cmpName, LOC, versStr, dbUser) VALUES ('" + COMPANY
						+ "', 'OEC Computers', 'USA', '930110', CURRENT_USER)");
		// The company database gets its schema, a CINF row with version and trial days, and user 1
		// "manager" as superuser. Its DomainUser column names the domain account that
		// companyUserBoundToDomainUser expects the binding to find.
		sql(COMPANY, script("sbo-company-tables.sql"),
				"INSERT INTO CINF (Version, TrailDays, CompnyName) VALUES (930110, 30, 'OEC Computers')",
				"INSERT INTO OUSR (USERID, USER_CODE, U_NAME, SUPERUSER, ALLOWENCES, DomainUser) VALUES (1, 'manager', 'Manager',"
						+ " 'Y', REPEAT('0', 1000), 'EXAMPLE\\alice')");
		// EnableMerge false means a second registration of the same host is refused instead of
		// merged, which databaseServerWithCommonDatabase checks with a 409.
		Response added = admin.post("AddDatabaseInstance", "DBInstance", "localhost", "ServerType", "MSSQL2019",
				"Username", "sa", "Password", "Passw0rd", "CommonDB", "SBO-COMMON", "B1ShrLogsEnabled", "N",
				"IsTLSEnabled", "false", "EnableMerge", "false");
		// The body is passed as the assertion message so a failure shows the server's own answer;
		// the same pattern is used throughout.
		assertEquals(200, added.status, added.body);
		// The answer names the new entity as "DatabaseInstances(n)"; the captured digits are
		// rebuilt into the path kept in instance.
		instance = "DatabaseInstances(" + first(added.body, "DatabaseInstances\\((\\d+)\\)") + ")";
	}

	@AfterAll
	static void stopServer() throws Exception {
		// Runs after every test in the class, so the server and its data stay up across all of
		// them.
		SldServerIT.stopServer();
	}

	/** Registering a database server finds its common database (version, localizations, charts); its settings change. */
	@Test
	void databaseServerWithCommonDatabase() throws Exception {
		// The registered server's common databases are listed as JSON; their name and version come
		// from the SINF row seeded in set-up.
		Response commons = admin.get(instance + "/CommonDatabases?$format=json");
		assertTrue(commons.body.contains("\"Name\" : \"SBO-COMMON\""), commons.body);
		assertTrue(commons.body.contains("\"Version\" : \"930110\""), commons.body);
		// The common database's own entity path, needed for the localization and chart calls
		// below.
		String common = "CommonDatabases(" + first(commons.body, "CommonDatabases\\((\\d+)\\)") + ")";
		assertEquals("930110", value(admin.post("CommonDatabases/GetCommonDatabaseVersion", "DBInstance", "localhost",
				"CommonDB", "SBO-COMMON"), "GetCommonDatabaseVersion"));
		// Localizations and charts come back as "code,name" strings built from the SLSD and SLSC
		// rows; the chart list is filtered by the localization code.
		assertTrue(admin.get(common + "/GetLocalizationList").body.contains("\"US,USA\""));
		assertTrue(admin.get(common + "/GetChartOfAccountList?Localization='US'").body.contains("\"US1,Standard\""));
		// Updating the server sets a backup path that the entity then reports; later tests also
		// send this path when they update the server.
		Response updated = admin.post("UpdateDatabaseInstance", "DBInstance", "localhost", "ServerType", "MSSQL2019",
				"Username", "sa", "Password", "Passw0rd", "BackupFilePath", "/backups", "B1ShrLogsEnabled", "N");
		assertEquals(200, updated.status, updated.body);
		assertTrue(admin.get(instance + "?$format=json").body.contains("\"BackupFilePath\" : \"/backups\""));
		// the same server again, without merging
		Response again = admin.post("AddDatabaseInstance", "DBInstance", "localhost", "ServerType", "MSSQL2019",
				"Username", "sa", "Password", "Passw0rd", "CommonDB", "SBO-COMMON", "EnableMerge", "false");
		// Re-adding "localhost" without merging must give 409 with error code 506, and the first
		// registration stays in place.
		assertEquals(409, again.status, again.body);
		assertTrue(again.body.contains("\"506\""), again.body);
	}

	/** PAL permissions on a database server without AFL (the stand-in has none) are refused with 320, not reported done. */
	@Test
	void palPermissionRefusedWithoutAFL() throws Exception {
		// The server must refuse with status 500 and code 320 rather than answer success.
		Response pal = admin.post("EnablePALPermission", "DBInstance", "localhost");
		assertEquals(500, pal.status, pal.body);
		assertTrue(pal.body.contains("\"320\""), pal.body);
	}

	/** A database server without common database (this machine by its address) is registered, then deleted; an unknown host is refused. */
	@Test
	void databaseServerDeleted() throws Exception {
		Response added = admin.post("AddDatabaseInstance", "DBInstance", "127.0.0.1", "ServerType", "MSSQL2019",
				"Username", "sa", "Password", "Passw0rd", "CommonDB", "NOCOMMON", "EnableMerge", "false");
		assertEquals(200, added.status, added.body);
		String id = first(added.body, "DatabaseInstances\\((\\d+)\\)");
		assertEquals("0", admin.get("DatabaseInstances(" + id + ")/CommonDatabases/$count").body.trim());
		// DeleteDatabaseInstance is addressed by host name, not by id; afterwards the id answers
		// 404.
		assertEquals("true", value(admin.post("DeleteDatabaseInstance", "DBInstance", "127.0.0.1"), "DeleteDatabaseInstance"));
		assertEquals(404, admin.get("DatabaseInstances(" + id + ")").status);

		// A host that cannot be resolved is refused with 500 and code 806, and no entry for it is
		// left in the server list.
		Response unknown = admin.post("AddDatabaseInstance", "DBInstance", "nohost.invalid", "ServerType", "MSSQL2019",
				"Username", "sa", "Password", "Passw0rd", "CommonDB", "SBO-COMMON", "EnableMerge", "false");
		assertEquals(500, unknown.status, unknown.body);
		assertTrue(unknown.body.contains("\"806\""), unknown.body);
		assertFalse(admin.get("DatabaseInstances?$format=json").body.contains("nohost.invalid"));
	}

	/**
	 * A company database on the database server: found by CheckDatabaseExist, its open sessions listed,
	 * and dropped with it (DeleteDB=true) although a session is open on it.
	 */
	@Test
	void companyDatabaseCheckedListedAndDropped() throws Exception {
		// A throw-away company database is built and listed in SRGC so the test can drop it
		// without touching SBODEMOUS or SBOBETA.
		sql("SBOACME", script("sbo-company-tables.sql"),
				"INSERT INTO CINF (Version, TrailDays, CompnyName) VALUES (930110, 30, 'Acme')");
		sql("SBO-COMMON", "INSERT INTO SRGC (dbName, cmpName, LOC, versStr, dbUser) VALUES ('SBOACME', 'Acme', 'USA', '930110',"
				+ " CURRENT_USER)");
		assertEquals("true", value(admin.post(instance + "/CheckDatabaseExist", "DBName", "SBOACME"), "CheckDatabaseExist"));
		assertEquals("false", value(admin.post(instance + "/CheckDatabaseExist", "DBName", "SBONONE"), "CheckDatabaseExist"));

		// Refresh true makes the server read SRGC again, so the newly listed company gets its
		// company database entity.
		assertTrue(admin.post(instance + "/GetCurrentUserCompanyDatabases", "Refresh", true).body.contains("\"Name\" : \"SBOACME\""));
		String company = "CompanyDatabases(" + first(admin.get("CompanyDatabases?$filter=Name%20eq%20'SBOACME'&$format=json").body,
				"CompanyDatabases\\((\\d+)\\)") + ")";
		// File of the new database under the directory set in startServer; its lower-case name
		// with the .mv.db ending is what must vanish after the drop.
		File files = new File(System.getProperty("standin.db.dir"), "sqlserver/sboacme.mv.db");
		// This connection stays open on purpose: the drop must go ahead despite it, and it must
		// also show up in the session list below.
		try (Connection open = DriverManager.getConnection("jdbc:sqlserver://localhost;databaseName=SBOACME", "sa", "Passw0rd")) {
			Response sessions = admin.get(company + "/GetActiveConnectionList");
			assertEquals(200, sessions.status, sessions.body);
			// Each session is reported as "host,company name,login," with the login in upper case.
			assertTrue(sessions.body.contains("\"localhost,Acme,SA,\""), sessions.body);

			// its tenant first (it refers to the company database)
			Response tenant = admin.send("DELETE", SldServerIT.BASE + "Tenants(" + tenantOf("SBOACME") + ")", null, null);
			assertEquals(200, tenant.status, tenant.body);
			Response deleted = admin.send("DELETE", SldServerIT.BASE + company + "?DeleteDB=true", null, null);
			// Either 200 or 204 counts as success for the delete.
			assertTrue(deleted.status == 200 || deleted.status == 204, deleted.status + " " + deleted.body);
			// The drop must have ended the session this test holds open.
			assertTrue(open.isClosed());
		}
		assertFalse(files.exists());
		assertEquals("false", value(admin.post(instance + "/CheckDatabaseExist", "DBName", "SBOACME"), "CheckDatabaseExist"));
		// Removes the SRGC row so later refreshes do not find a company whose database is gone.
		sql("SBO-COMMON", "DELETE FROM SRGC WHERE dbName = 'SBOACME'");
	}

	/** The common database's company list becomes company databases, each with a tenant; refresh finds new ones. */
	@Test
	void companyDatabasesAndTenants() throws Exception {
		// The company list row from set-up comes back with its company name and localization.
		Response companies = admin.get("CompanyDatabases?$filter=Name%20eq%20'" + COMPANY + "'&$format=json");
		assertTrue(companies.body.contains("\"CompanyName\" : \"OEC Computers\""), companies.body);
		assertTrue(companies.body.contains("\"Localization\" : \"US\""), companies.body);
		// GetTenantInfo, called with the tenant id from tenantOf, names the company database the
		// tenant belongs to.
		Response info = admin.get("GetTenantInfo?TenantId=" + tenantOf(COMPANY));
		assertTrue(info.body.contains("\"CompanyDatabaseName\" : \"" + COMPANY + "\""), info.body);

		Response mine = admin.post(instance + "/GetCurrentUserCompanyDatabases");
		assertTrue(mine.body.contains("\"Name\" : \"" + COMPANY + "\""), mine.body);

		// Lists one more company in SRGC only; no database is created for it, and the row stays
		// for the rest of the run.
		sql("SBO-COMMON", "INSERT INTO SRGC (dbName, cmpName, LOC, versStr, dbUser) VALUES ('SBODEMODE', 'OEC Gmbh', 'USA',"
				+ " '930110', CURRENT_USER)");
		// With Refresh true the answer holds only the companies found by this refresh: the new one
		// appears, the already known SBODEMOUS does not.
		Response refreshed = admin.post(instance + "/GetCompanyDatabases", "Refresh", true);
		assertTrue(refreshed.body.contains("\"Name\" : \"SBODEMODE\""), refreshed.body);
		assertFalse(refreshed.body.contains(COMPANY), refreshed.body);
	}

	/** A company database's trial period, its users, and a tenant's dynamic key. */
	@Test
	void companyTrialPeriodUsersAndDynamicKey() throws Exception {
		String company = company();
		// Reads the current value first because other runs may already have extended it; the check
		// below compares against this value plus 10.
		int days = Integer.parseInt(value(admin.get(company + "/GetTrialPeriod"), "GetTrialPeriod"));
		assertEquals("true", value(admin.post(company + "/SetTrialPeriod", "ExtendTrialPeriod", 10), "SetTrialPeriod"));
		assertEquals(days + 10, Integer.parseInt(value(admin.get(company + "/GetTrialPeriod"), "GetTrialPeriod")));

		String tenant = "Tenants(" + tenantOf(COMPANY) + ")";
		Response users = admin.post(tenant + "/LoadTenantUsers");
		assertEquals(200, users.status, users.body);
		assertTrue(users.body.contains("\"SBOUsername\" : \"manager\""), users.body);
		assertTrue(users.body.contains("\"IsSuperuser\" : true"), users.body);
		// The dynamic key generated for the tenant becomes the company database's CurrentDkeyID.
		String key = value(admin.post(tenant + "/GenerateTenantDynamicKey"), "GenerateTenantDynamicKey");
		assertTrue(admin.get(company + "?$format=json").body.contains("\"CurrentDkeyID\" : \"" + key + "\""));
		// without a company the server's current key is handed out
		String current = value(admin.post("GenerateDynamicKey"), "GenerateDynamicKey");
		assertEquals(current, value(admin.get("GetDynamicKeyOfCompany?KeyID=''"), "GUID"));
	}

	/** A company user bound to the domain account the company database names for it. */
	@Test
	void companyUserBoundToDomainUser() throws Exception {
		// Synchronising reads the manager's DomainUser from the company database and binds it; it
		// answers "true" when the user exists there.
		assertEquals("true", value(admin.post("CompanyDatabases/SynchronizeSBOUserBinding", "DBInstance", "localhost",
				"CompanyDB", COMPANY, "SBOUser", "manager"), "SynchronizeSBOUserBinding"));
		Response bindings = admin.get("SBOUserBindings?$format=json");
		assertTrue(bindings.body.contains("\"SBOUsername\" : \"manager\""), bindings.body);
		Response users = admin.get("GetAllUserDetails");
		// The bound domain account appears as a system user whose role name is the company user
		// role.
		assertTrue(users.body.contains("\"SystemUsername\" : \"alice\""), users.body);
		assertTrue(users.body.contains("\"Name\" : \"SAP Business One User\""), users.body);
		String onCompany = "?DBInstance='localhost'&CompanyDB='" + COMPANY + "'&";
		// The expected value holds a doubled backslash because value() returns it as the JSON
		// answer escapes it.
		assertEquals("EXAMPLE\\\\alice", value(admin.get("GetSystemUserBySBOUserOnCompany" + onCompany + "SBOUser='manager'"),
				"GetSystemUserBySBOUserOnCompany"));
		// %5C is the URL-encoded backslash between domain and account name.
		assertEquals("manager", value(admin.get("GetSBOUserOnCompanyBySystemUser" + onCompany + "SystemUser='EXAMPLE%5Calice'"),
				"GetSBOUserOnCompanyBySystemUser"));
		// A domain account with no binding on this company is refused with 403 and code 1006.
		Response unbound = admin.get("GetSBOUserOnCompanyBySystemUser" + onCompany + "SystemUser='EXAMPLE%5Cbob'");
		assertEquals(403, unbound.status, unbound.body);
		assertTrue(unbound.body.contains("\"1006\""), unbound.body);
		// a user the company does not have
		assertEquals("false", value(admin.post("CompanyDatabases/SynchronizeSBOUserBinding", "DBInstance", "localhost",
				"CompanyDB", COMPANY, "SBOUser", "nobody"), "SynchronizeSBOUserBinding"));
	}

	/** The database server's default service unit with its tenants, assigned to a new reseller. */
	@Test
	void resellersAndServiceUnits() throws Exception {
		// Registering the database server created a service unit named after its host; the test
		// takes its id from the filtered list.
		Response units = admin.get("ServiceUnits?$filter=Name%20eq%20'localhost'&$format=json");
		String unit = first(units.body, "ServiceUnits\\((\\d+)\\)");
		// the unit's tenants (the companies of its common database)
		Response simulations = admin.get("ServiceUnits(" + unit + ")/GetLastUpgradeSimulations");
		assertTrue(simulations.body.contains("\"CompanyDBName\" : \"" + COMPANY + "\""), simulations.body);
		// Resellers are created with a JSON body; success is 204 with no content.
		assertEquals(204, admin.send("POST", SldServerIT.BASE + "Resellers/CreateReseller",
				"{\"Reseller\":{\"Name\":\"Channel One\",\"ContactPerson\":\"Bob\",\"Status\":\"Active\"}}", "application/json").status);
		String reseller = "Resellers(" + first(admin.get("Resellers?$filter=Name%20eq%20'Channel%20One'&$format=json").body,
				"Resellers\\((\\d+)\\)") + ")";
		// Assigning the service unit to the reseller must show up from both sides: in the
		// reseller's units and in the list of resellers assigning that unit.
		assertEquals("true", value(admin.post(reseller + "/AssignResource", "ResourceType", "ServiceUnit", "ResourceID",
				Integer.valueOf(unit)), "AssignResource"));
		assertTrue(admin.get(reseller + "/GetServiceUnitsOfReseller").body.contains("ServiceUnits(" + unit + ")"));
		Response assigning = admin.post("Resellers/GetAssigningResellers", "ResourceType", "ServiceUnit", "ResourceID",
				Integer.valueOf(unit));
		assertTrue(assigning.body.contains("\"Name\" : \"Channel One\""), assigning.body);
	}

	/** A customer (made by its task) and a system user added to it. */
	@Test
	void customerUsers() throws Exception {
		// customer() creates the customer only once, so repeated calls from other tests reuse it.
		String customer = "Customers(" + customer() + ")";
		assertEquals(204, admin.send("POST", SldServerIT.BASE + customer + "/AddUser",
				"{\"User\":{\"SystemUsername\":\"dave\",\"Domain\":\"EXAMPLE\"}}", "application/json").status);
		// The capture keeps the whole "Groups(n)" path, not just the number, so it can be used
		// directly as a prefix.
		String group = first(admin.get(customer + "/Group").body, "(Groups\\(\\d+\\))");
		Response users = admin.get(group + "/GetAllUsers");
		assertTrue(users.body.contains("\"SystemUsername\" : \"dave\""), users.body);
	}

	/** Registering a tenant: refused for a company database that has one, and on a service unit without group. */
	@Test
	void tenantRegistrationRules() throws Exception {
		// The same default service unit as in resellersAndServiceUnits; the body template leaves
		// the company name as %s for the two cases.
		String unit = first(admin.get("ServiceUnits?$filter=Name%20eq%20'localhost'&$format=json").body, "ServiceUnits\\((\\d+)\\)");
		String tenant = "{\"Tenant\":{\"CustomerID\":" + customer() + ",\"ServiceUnit\":{\"ID\":" + unit
				+ "},\"CompanyDatabase\":{\"Name\":\"%s\"},\"Users\":[]}}";
		// A company database that already has a tenant is refused with 409 and code 3330.
		Response known = admin.send("POST", SldServerIT.BASE + "Tenants/RegisterTenantAsync", String.format(tenant, COMPANY),
				"application/json");
		assertEquals(409, known.status, known.body);
		assertTrue(known.body.contains("\"3330\""), known.body);
		// the database server's default service unit has no group
		Response noGroup = admin.send("POST", SldServerIT.BASE + "Tenants/RegisterTenantAsync", String.format(tenant, "SBONEW"),
				"application/json");
		assertEquals(400, noGroup.status, noGroup.body);
		assertTrue(noGroup.body.contains("\"3018\""), noGroup.body);
	}

	/** A system user (domain account) made an operator; once only. */
	@Test
	void systemUserOperators() throws Exception {
		// The new operator is listed with the operator role name and added to group 1.
		Response created = admin.send("POST", SldServerIT.BASE + "Users/CreateOperator",
				"{\"Operator\":{\"SystemUsername\":\"carol\",\"Domain\":\"EXAMPLE\"}}", "application/json");
		assertEquals(204, created.status, created.body);
		Response operators = admin.get("GetAllOperatorDetails");
		assertTrue(operators.body.contains("\"SystemUsername\" : \"carol\""), operators.body);
		assertTrue(operators.body.contains("\"Name\" : \"Cloud Operator\""), operators.body);
		assertTrue(admin.get("Groups(1)/GetAllUsers").body.contains("\"SystemUsername\" : \"carol\""));
		// The same account spelled in other letter case, domain included, is refused with 409 and
		// code 4200, so the duplicate check ignores case.
		Response twice = admin.send("POST", SldServerIT.BASE + "Users/CreateOperator",
				"{\"Operator\":{\"SystemUsername\":\"CAROL\",\"Domain\":\"example\"}}", "application/json");
		assertEquals(409, twice.status, twice.body);
		assertTrue(twice.body.contains("\"4200\""), twice.body);
	}

	/** Backups of a company database through the backup service registered for the database server's machine. */
	@Test
	void backupThroughTheBackupService() throws Exception {
		// the backup service of the database server's machine: takes requests, no open sessions
		List<String> requests = new CopyOnWriteArrayList<>();
		// Port 0 lets the system choose a free port; the chosen port is read back when the
		// service's link is registered.
		HttpServer backupService = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// Every request under /backup/ is recorded as "path body" and answered with "false", which
		// the server reads as no open sessions. The handler runs on the HTTP server's thread while
		// the test reads the list, hence the copy-on-write list.
		backupService.createContext("/backup/", exchange -> {
			try (InputStream in = exchange.getRequestBody()) {
				requests.add(exchange.getRequestURI().getPath() + " " + new String(SldServerIT.Client.readAll(in),
						StandardCharsets.UTF_8));
			}
			byte[] answer = "false".getBytes(StandardCharsets.UTF_8);
			// The exact content length is sent before the body is written, as HttpServer requires.
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		backupService.start();
		try {
			// The backup service is bound to the machine of the registered database server, which
			// is how the server finds it for "localhost".
			String machine = first(admin.get(instance + "/Machine").body, "Machines\\((\\d+)\\)");
			Response registered = admin.send("POST", SldServerIT.BASE + "BackupServices", "{\"ID\":1,\"Name\":\"backup\","
					+ "\"Link\":\"http://localhost:" + backupService.getAddress().getPort() + "/backup\","
					+ "\"Machine\":{\"__metadata\":{\"uri\":\"Machines(" + machine + ")\"}}}", "application/json");
			assertEquals(201, registered.status, registered.body);
			// The interface version is expected to be 4.
			assertEquals("4", value(admin.post("RSPGetInterfaceVersion"), "RSPGetInterfaceVersion"));

			// One schema backup makes exactly two calls in order: the session check, then the
			// backup, whose body names the schema and the given GUID.
			assertEquals("true", value(admin.post("RSPBackupSchema", "ServerName", "localhost", "SchemaName", COMPANY,
					"Zip", "No", "GUID", "g-1", "KillOtherSessions", "Cancel"), "RSPBackupSchema"));
			assertEquals(2, requests.size(), requests.toString());
			assertTrue(requests.get(0).startsWith("/backup/checkOpenSessions "), requests.get(0));
			assertTrue(requests.get(1).startsWith("/backup/backup "), requests.get(1));
			assertTrue(requests.get(1).contains("\"" + COMPANY + "\"") && requests.get(1).contains("g-1"), requests.get(1));

			// a company database's own backup and its schedule (five fields: minute hour day month weekday)
			String company = company();
			// Indexes 2 and 3 assume no other backup request arrived since the two above; the list
			// keeps growing across the whole method.
			assertEquals("true", value(admin.post(company + "/CreateBackup"), "CreateBackup"));
			assertTrue(requests.get(2).startsWith("/backup/backup "), requests.toString());
			assertEquals("true", value(admin.post(company + "/ScheduleBackup", "BackupCron", "30 2 * * 6"), "ScheduleBackup"));
			assertTrue(requests.get(3).startsWith("/backup/schedule ") && requests.get(3).contains("30 2 * * 6"), requests.toString());
			assertTrue(admin.get(company + "?$format=json").body.contains("\"BackupCron\" : \"30 2 * * 6\""));
			// Hour 25 lies outside the 0 to 23 range of a five-field cron schedule, so it is
			// refused with 400 and code 15000.
			Response wrongCron = admin.post(company + "/ScheduleBackup", "BackupCron", "30 25 * * 6");
			assertEquals(400, wrongCron.status, wrongCron.body);
			assertTrue(wrongCron.body.contains("\"15000\""), wrongCron.body);

			// An unknown schema is refused with 404 and code 15013, and an unknown server with 404
			// and code 15011, before the backup service is called.
			Response unknownSchema = admin.post("RSPBackupSchema", "ServerName", "localhost", "SchemaName", "NOSUCH");
			assertEquals(404, unknownSchema.status, unknownSchema.body);
			assertTrue(unknownSchema.body.contains("\"15013\""), unknownSchema.body);
			Response unknownServer = admin.post("RSPBackupServer", "ServerName", "nohost");
			assertEquals(404, unknownServer.status, unknownServer.body);
			assertTrue(unknownServer.body.contains("\"15011\""), unknownServer.body);
		} finally {
			// Stopped in finally so the port and handler thread are released even when an
			// assertion fails.
			backupService.stop(0);
		}
	}

	/** A company user logs on with the password its company database holds; a wrong one is refused (100000027) without a session. */
	@Test
	void companyUserLogsOn() throws Exception {
		// beta() makes sure SBOBETA and its hashed manager password exist before the log-on.
		beta();
		// A fresh client without a session; its cookies carry the session once a log-on succeeds.
		SldServerIT.Client user = new SldServerIT.Client();
		// A wrong password answers "100000027" and leaves the client unauthenticated, so the next
		// call gets 401; the right one answers "0".
		assertEquals("100000027", value(user.post("LogonBySBOUser", "DBInstance", "localhost", "CompanyDB", BETA, "Account", "manager",
				"Password", "Wrong-1"), "LogonBySBOUser"));
		assertEquals(401, user.get("CompanyDatabases").status);
		assertEquals("0", value(user.post("LogonBySBOUser", "DBInstance", "localhost", "CompanyDB", BETA, "Account", "manager",
				"Password", "Secret-1"), "LogonBySBOUser"));
		assertEquals(200, user.get("CompanyDatabases").status);
	}

	/** A company user's $expand is checked on every set of its path, the third one too (Machines: not the user's). */
	@Test
	void companyUserExpandIsCheckedToItsEnd() throws Exception {
		beta();
		SldServerIT.Client user = new SldServerIT.Client();
		assertEquals("0", value(user.post("LogonBySBOUser", "DBInstance", "localhost", "CompanyDB", BETA, "Account", "manager",
				"Password", "Secret-1"), "LogonBySBOUser"));
		// Two levels of $expand stay within what the company user may read. The third level,
		// Machine, must be refused with 403 rather than silently expanded.
		assertEquals(200, user.get("Tenants?$expand=CompanyDatabase/DatabaseInstance").status);
		Response deep = user.get("Tenants?$expand=CompanyDatabase/DatabaseInstance/Machine");
		assertEquals(403, deep.status, deep.body);
	}

	/** The users logged on to a company database (its USR5 log-ons without log-out), with their client and time. */
	@Test
	void companyLoggedOnUsers() throws Exception {
		String company = beta();
		// Three log-on rows: two without log-out time and one with it, which must not be listed.
		sql(BETA, "INSERT INTO USR5 (UserCode, Action, WinUsrName, ClientIP, ClientName, Date, Time, AliveDurtn, LogoutTime)"
				+ " VALUES ('manager', 'I', 'alice', '10.0.0.5', 'PC-ALICE', CURRENT_DATE, 100000, 1440, NULL),"
				+ " ('clerk', 'I', 'bob', '10.0.0.6', 'PC-BOB', CURRENT_DATE, 100500, 1440, NULL),"
				+ " ('gone', 'I', 'carl', '10.0.0.7', 'PC-CARL', CURRENT_DATE, 100000, 1440, 103000)");
		Response users = admin.get(company + "/GetCompanyLoginSBOUsers");
		// Fields are matched in the server's output order, so a reordering would fail this check.
		assertTrue(users.body.contains("\"UserCode\" : \"manager\", \"LoginUserName\" : \"alice\", \"LoginCompany\" : \"" + BETA
				+ "\", \"ClientName\" : \"PC-ALICE\", \"ClientAddress\" : \"10.0.0.5\""), users.body);
		assertTrue(users.body.contains("\"UserCode\" : \"clerk\""), users.body);
		// The second row's time field gives a time ending ":05:00", and its AliveDurtn comes back
		// as ActivatedDuration.
		assertTrue(users.body.contains(":05:00\", \"ActivatedDuration\" : \"1440\""), users.body);
		assertFalse(users.body.contains("gone"), users.body);
	}

	/** A company database's last pre-upgrade check, and its status changed (company list status V, then L). */
	@Test
	void companyPreUpgradeResultAndStatus() throws Exception {
		String company = beta();
		// One pre-upgrade run with a single check whose result code is W.
		sql(BETA, "INSERT INTO PUTR (SerialNum, CompanyVer, TargetVer, EndTime) VALUES (1, 930110, 100019, '20261201 10:30:00AM')",
				"INSERT INTO PUTR1 (SerialNum, TestID, TestDesc, Result, SAPNote) VALUES (1, 7, 'Free disk space', 'W', '2345678')");
		Response result = admin.get(company + "/GetLastPreUpgradeResult");
		// The answer is a JSON string holding escaped quotes; the W result appears as Type
		// "Warning" and the end time is reformatted.
		assertTrue(result.body.contains("\"LastPreUpgradeTime:\\\"2026-12-01 10:30:00\\\",Result:[{CheckID:\\\"7\\\", Type:\\\"Warning\\\","
				+ " Description:\\\"Free disk space\\\""), result.body);

		// Status V comes from the rows beta() wrote.
		assertTrue(admin.get(company + "?$format=json").body.contains("\"CompanyStatus\" : \"V\""));
		// After the update the company database's own CINF row holds L. This status stays on
		// SBOBETA for later tests.
		assertEquals(204, admin.post(company + "/UpdateCompanyStatus", "Status", "L").status);
		assertEquals("L", run(BETA, "sa", "Passw0rd", "SELECT CompanySta FROM CINF"));
	}

	/**
	 * A company's database logins (credential levels 1 and 2): made on the database server, where they log on,
	 * published with their fields, and given new passwords by RefreshCompanyDBCredentials (the old one then fails).
	 */
	@Test
	void companyDatabaseLogins() throws Exception {
		// betaTenant() gives the tenant the customer, group, trusted-connection flag and unit
		// version that the credential calls need.
		String company = beta();
		String tenant = betaTenant();
		// Level 1 creates the write login and level 2 the read-only one with the "_RO" ending.
		// Each login is then published under Nomen, with its password under Tessera.
		assertEquals("true", value(admin.post(company + "/SetupNotitiaMandatum", "Level", 1), "SetupNotitiaMandatum"));
		Response write = admin.post(company + "/GetNotitiaMandatum", "Readonly", false);
		assertTrue(write.body.contains("\"Nomen\" : \"SAPB1_DB_USER_SBOBETA\", \"Tessera\" : \""), write.body);
		assertEquals("true", value(admin.post(company + "/SetupNotitiaMandatum", "Level", 2), "SetupNotitiaMandatum"));
		Response read = admin.post(company + "/GetNotitiaMandatum", "Readonly", true);
		assertTrue(read.body.contains("\"Nomen\" : \"SAPB1_DB_USER_SBOBETA_RO\""), read.body);
		assertTrue(read.body.contains("\"Readonly\" : true"), read.body);

		// The write login's password from the tenant information must really log on to the
		// database.
		String password = betaLoginPassword(tenant);
		assertEquals("1", run(BETA, "SAPB1_DB_USER_SBOBETA", password, "SELECT COUNT(*) FROM OUSR"));
		// After the refresh the password differs, the old one is refused with SQLException, and
		// the new one logs on.
		assertEquals(204, admin.post(tenant + "/RefreshCompanyDBCredentials").status);
		String changed = betaLoginPassword(tenant);
		assertNotEquals(password, changed);
		assertThrows(SQLException.class, () -> run(BETA, "SAPB1_DB_USER_SBOBETA", password, "SELECT 1"));
		assertEquals("1", run(BETA, "SAPB1_DB_USER_SBOBETA", changed, "SELECT COUNT(*) FROM OUSR"));
	}

	/**
	 * A domain user bound to a company user (its OUSR DomainUser) confirms the binding with the company user's
	 * password, then takes its own database login (credential level 2), which logs on, and the database server's
	 * share; a domain user not bound on the company is refused (1006). Non-operators log on with single sign-on on.
	 */
	@Test
	void boundDomainUserConfirmsAndTakesItsOwnLogin() throws Exception {
		String company = beta();
		// Adds a second domain user on the server side, with the password it logs on with below.
		SldServerIT.addUser("frank", "Frank-Passw0rd");
		// Moves SBOBETA's manager binding to the new domain user; SBODEMOUS keeps the earlier
		// domain account, so that account is bound on SBODEMOUS only.
		sql(BETA, "UPDATE OUSR SET DomainUser = 'EXAMPLE\\frank' WHERE USER_CODE = 'manager'");
		for (String each : new String[] { BETA, COMPANY }) { // alice: bound on SBODEMOUS only
			assertEquals("true", value(admin.post("CompanyDatabases/SynchronizeSBOUserBinding", "DBInstance", "localhost",
					"CompanyDB", each, "SBOUser", "manager"), "SynchronizeSBOUserBinding"));
		}
		// Level 2 is needed for the per-user login that the domain user takes below.
		assertEquals("true", value(admin.post(company + "/SetupNotitiaMandatum", "Level", 2), "SetupNotitiaMandatum"));
		// Sets the shared folder path and user that GetShrPathCredentials must return; the backup
		// path is sent again with them.
		assertEquals(200, admin.post("UpdateDatabaseInstance", "DBInstance", "localhost", "ServerType", "MSSQL2019", "Username", "sa",
				"Password", "Passw0rd", "BackupFilePath", "/backups", "B1ShrLogsEnabled", "N", "B1ShrPath", "\\\\fileserver\\b1_shr",
				"B1ShrUser", "EXAMPLE\\sldsvc").status);
		// Single sign-on is switched on directly in the server's data, and switched back in
		// finally so other tests log on as before.
		run("SLDModel.SLDData", "sldadmin", "sldadmin", "UPDATE SInfos SET VALUE = 'true' WHERE NAME = 'sso_enabled'");
		try {
			SldServerIT.Client frank = new SldServerIT.Client();
			// The domain user logs on as a system user first; Confirm then checks the company
			// user's password, with the same answers as a company user's log-on.
			assertEquals("true", value(frank.post("LogonBySystemUser", "Account", "EXAMPLE\\frank", "Password", "Frank-Passw0rd"),
					"LogonBySystemUser"));
			assertEquals("100000027", value(frank.post("Confirm", "DBInstance", "localhost", "CompanyDB", BETA, "SBOUser", "manager",
					"Password", "Wrong-1"), "Confirm"));
			assertEquals("0", value(frank.post("Confirm", "DBInstance", "localhost", "CompanyDB", BETA, "SBOUser", "manager",
					"Password", "Secret-1"), "Confirm"));
			assertTrue(admin.get("SBOUserBindings?$format=json").body.contains("\"Confirmed\" : true")); // Confirm alone sets it

			String login = "SAPB1_DB_USER_" + BETA + "_6D616E61676572"; // hex of manager
			Response own = frank.post(company + "/GetNotitiaMandatum", "Readonly", false);
			assertTrue(own.body.contains("\"Nomen\" : \"" + login + "\""), own.body);
			// The session id is the key for the Tessera value: the password is encrypted for this
			// session with TripleDES.
			String session = frank.cookies.getCookieStore().getCookies().stream().filter(c -> c.getName().equals("JSESSIONID"))
					.findFirst().get().getValue();
			// The Tessera text still holds JSON escapes: escaped line breaks are removed and "\/"
			// is turned back into "/" before the Base64 decoding.
			String password = new String(DKeyBaseService.unmarshallFromBase64(first(own.body, "\"Tessera\" : \"([^\"]*)\"")
					.replace("\\r\\n", "").replace("\\/", "/"), session, AlgorithmEnum.getByAlias("TripleDES")), StandardCharsets.UTF_8);
			// The decrypted password must log on as the domain user's own login and read the
			// company's users.
			assertEquals("manager", run(BETA, login, password, "SELECT USER_CODE FROM OUSR WHERE USERID = 1"));
			Response readonly = frank.post(company + "/GetNotitiaMandatum", "Readonly", true);
			assertTrue(readonly.body.contains("\"Nomen\" : \"" + login + "_RO\""), readonly.body);
			Response share = frank.post(company + "/GetShrPathCredentials");
			// The share user and path come back with their backslashes escaped as JSON.
			assertTrue(share.body.contains("\"B1ShrUser\" : \"EXAMPLE\\\\sldsvc\"")
					&& share.body.contains("\"B1ShrPath\" : \"\\\\\\\\fileserver\\\\b1_shr\""), share.body);

			// The class's own system user is bound on SBODEMOUS, not SBOBETA, so the login request
			// is refused with 403 and code 1006.
			SldServerIT.Client alice = new SldServerIT.Client();
			assertEquals("true", value(alice.post("LogonBySystemUser", "Account", SldServerIT.SYSTEM_USER, "Password",
					SldServerIT.SYSTEM_PASSWORD), "LogonBySystemUser"));
			Response unbound = alice.post(company + "/GetNotitiaMandatum", "Readonly", false);
			assertEquals(403, unbound.status, unbound.body);
			assertTrue(unbound.body.contains("\"1006\""), unbound.body);
		} finally {
			run("SLDModel.SLDData", "sldadmin", "sldadmin", "UPDATE SInfos SET VALUE = 'false' WHERE NAME = 'sso_enabled'");
		}
	}

	/** A system user bound to a tenant becomes a user of its company database (the company's users synchronised). */
	@Test
	void tenantUserBoundAndSynchronised() throws Exception {
		String tenant = betaTenant();
		// Force true binds a new system user under a company user code that does not exist yet,
		// which the server then creates in the company database.
		Response bound = admin.send("POST", SldServerIT.BASE + tenant + "/BindUser",
				"{\"Users\":[{\"SystemUsername\":\"gina\",\"SboUsername\":\"gina\"}],\"Force\":true}", "application/json");
		assertEquals(204, bound.status, bound.body);
		// The new user is expected in OUSR under USERID 3, next to the manager user that beta()
		// wrote.
		assertEquals("gina", run(BETA, "sa", "Passw0rd", "SELECT USER_CODE FROM OUSR WHERE USERID = 3"));
		// Synchronising also changes existing users: manager's PwdNeverEx becomes Y.
		assertEquals("Y", run(BETA, "sa", "Passw0rd", "SELECT PwdNeverEx FROM OUSR WHERE USER_CODE = 'manager'"));
		// An empty user list is accepted and answers "true".
		assertEquals("true", value(admin.send("POST", SldServerIT.BASE + tenant + "/UpdateUser", "{\"Users\":[]}", "application/json"),
				"UpdateUser"));
	}

	/**
	 * The company database SBOBETA ("CompanyDatabases(id)"), made once and found on the database server:
	 * its user manager has the password Secret-1 (hashed as the company database keeps it: SHA-256 of
	 * code, password and salt in UTF-16LE with its terminating zero), status V in the company list.
	 */
	static synchronized String beta() throws Exception {
		// Found when an earlier test already made SBOBETA; then nothing is created and only its
		// path is returned.
		Response found = admin.get("CompanyDatabases?$filter=Name%20eq%20'" + BETA + "'&$format=json");
		if (!found.body.contains("CompanyDatabases(")) {
			MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
			// Code, password and salt are hashed as one UTF-16LE string.
			sha256.update("managerSecret-1s4lt".getBytes(StandardCharsets.UTF_16LE));
			StringBuilder hash = new StringBuilder();
			// digest(new byte[2]) adds two zero bytes, the UTF-16LE terminating zero, before
			// finishing. The 32-byte result becomes 64 upper-case hex digits.
			for (byte each : sha256.digest(new byte[2])) {
				hash.append(String.format("%02X", each));
			}
			// The hash and salt go into the manager's OUSR row with dType S. The ONNM row sets the
			// AutoKey for object code '12'.
			sql(BETA, script("sbo-company-tables.sql"),
					"INSERT INTO CINF (Version, TrailDays, CompnyName, CompanySta) VALUES (930110, 30, 'Beta', 'V')",
					"INSERT INTO OUSR (USERID, USER_CODE, U_NAME, SUPERUSER, ALLOWENCES, GROUPS, PASSWORD, STData, dType)"
							+ " VALUES (1, 'manager', 'Manager', 'Y', REPEAT('0', 1000), 0, '" + hash + "', 's4lt', 'S')",
					"INSERT INTO ONNM (ObjectCode, AutoKey) VALUES ('12', 2)");
			// SBOBETA is listed with status V, then a refresh makes the server create its company
			// database entity, which is looked up again.
			sql("SBO-COMMON", "INSERT INTO SRGC (dbName, cmpName, LOC, versStr, dbUser, cmpStatus) VALUES ('" + BETA
					+ "', 'Beta', 'USA', '930110', CURRENT_USER, 'V')");
			assertTrue(admin.post(instance + "/GetCurrentUserCompanyDatabases", "Refresh", true).body.contains(BETA));
			found = admin.get("CompanyDatabases?$filter=Name%20eq%20'" + BETA + "'&$format=json");
		}
		return "CompanyDatabases(" + first(found.body, "CompanyDatabases\\((\\d+)\\)") + ")";
	}

	/**
	 * Cached path of SBOBETA's tenant, filled once by betaTenant() so its group and changes are
	 * made only once per run.
	 */
	static String betaTenant;

	/**
	 * The tenant of SBOBETA ("Tenants(id)") as its registration leaves it (here it stops at the shared
	 * folder, an outside host): with a customer and a group, its company database with the trusted-connection
	 * flag false, on a service unit of a three-part version above 882.073.00 (the company's own database
	 * logins, no Windows logins). A tenant found on the server has none of these; the test writes them.
	 */
	static synchronized String betaTenant() throws Exception {
		// Called first, outside the cache check, so SBOBETA and its tenant exist before the tenant
		// id is looked up.
		beta();
		if (betaTenant == null) {
			String tenant = tenantOf(BETA);
			// Group 501 is created with a fixed id; a second creation would not give 201, which is
			// another reason for caching the result.
			assertEquals(201, admin.send("POST", SldServerIT.BASE + "Groups", "{\"ID\":501,\"Name\":\"Beta users\"}", "application/json").status);
			// The tenant's customer and group are written straight into the server's own data
			// because the API offers no way to set them on an existing tenant.
			run("SLDModel.SLDData", "sldadmin", "sldadmin", "UPDATE Tenants SET Customer_Id = " + customer() + ", Grp_Id = 501 WHERE ID = " + tenant);
			// A POST with the X-HTTP-METHOD header MERGE changes only the given field.
			assertEquals(200, admin.send("POST", SldServerIT.BASE + beta(), "{\"IsTrustedConnection\":false}", "application/json",
					"X-HTTP-METHOD", "MERGE").status);
			String unit = first(admin.get("Tenants(" + tenant + ")/ServiceUnit").body, "(ServiceUnits\\(\\d+\\))");
			// The answer to this MERGE is not checked; the GET below confirms the version instead.
			admin.send("POST", SldServerIT.BASE + unit, "{\"Version\":\"930.110.03\"}", "application/json", "X-HTTP-METHOD", "MERGE");
			assertTrue(admin.get(unit + "?$format=json").body.contains("\"Version\" : \"930.110.03\""));
			betaTenant = "Tenants(" + tenant + ")";
		}
		return betaTenant;
	}

	/** The password of SBOBETA's write login, as the tenant's information gives it. */
	static String betaLoginPassword(String tenant) throws Exception {
		// The tenant id is taken back out of the "Tenants(n)" path.
		Response info = admin.get("GetTenantInfo?TenantId=" + first(tenant, "(\\d+)"));
		assertTrue(info.body.contains("\"Nomen\" : \"SAPB1_DB_USER_SBOBETA\""), info.body);
		assertTrue(info.body.contains("\"Readonly\" : false"), info.body);
		// The pattern reads a JSON string up to its closing quote, skipping backslash-escaped
		// characters, so escaped quotes do not end it. Only "\/" is then unescaped.
		return first(info.body, "\"Tessera\" : \"((?:[^\"\\\\]|\\\\.)*)\"").replace("\\/", "/");
	}

	/** The company database SBODEMOUS ("CompanyDatabases(id)"). */
	static String company() throws Exception {
		// Looked up on every call, without caching.
		return "CompanyDatabases(" + first(admin.get("CompanyDatabases?$filter=Name%20eq%20'" + COMPANY + "'&$format=json").body,
				"CompanyDatabases\\((\\d+)\\)") + ")";
	}

	/** The id of the customer Globex (made once, by the CreateCustomer task). */
	static synchronized String customer() throws Exception {
		Response found = admin.get("Customers?$filter=Name%20eq%20'Globex'&$format=json");
		// Uses the existing customer when the filter finds one; otherwise creates it through
		// SldServerIT.customer.
		return found.body.contains("Customers(") ? first(found.body, "Customers\\((\\d+)\\)") : SldServerIT.customer("Globex");
	}

	/** The id of the tenant of a company database (the database server's companies with their tenants). */
	static String tenantOf(String company) throws Exception {
		// The pattern needs TenantId to come before CompanyDatabaseName in the same object, with
		// no "}" between them; a different field order in the answer would break the match.
		return first(admin.get(instance + "/GetCompaniesInfo").body,
				"\"TenantId\" : (\\d+)[^}]*\"CompanyDatabaseName\" : \"" + company + "\"");
	}

	/** The statements of a schema file of the server core (META-INF). */
	static String[] script(String name) throws Exception {
		// The scripts are read from /META-INF on the test class path.
		try (InputStream in = TenantsIT.class.getResourceAsStream("/META-INF/" + name)) {
			// Statements are split at a semicolon followed by a line break; a semicolon inside a
			// line stays in its statement. Empty pieces are skipped in sql().
			return new String(SldServerIT.Client.readAll(in), StandardCharsets.UTF_8).split(";\\s*\\n");
		}
	}

	/** Runs one statement in a database of the SQL Server stand-in as the given login; the first value it answers (null for none). */
	static String run(String database, String user, String password, String statement) throws Exception {
		// Opens a new connection for each call, so a changed or refused password shows at once, as
		// SQLException from getConnection.
		try (Connection connection = DriverManager.getConnection("jdbc:sqlserver://localhost;databaseName=" + database, user,
				password); Statement each = connection.createStatement()) {
			// execute returns false for updates, which answer null; a query answers the first
			// column of its first row, or null when it has no rows.
			if (!each.execute(statement)) {
				return null;
			}
			try (ResultSet result = each.getResultSet()) {
				return result.next() ? result.getString(1) : null;
			}
		}
	}

	/** Runs statements in a database of the SQL Server stand-in, as its administrator sa. */
	static void sql(String database, Object... statements) throws Exception {
		// Every statement runs as sa on one connection and one Statement, in the order given.
		try (Connection connection = DriverManager.getConnection("jdbc:sqlserver://localhost;databaseName=" + database,
				"sa", "Passw0rd"); Statement statement = connection.createStatement()) {
			for (Object each : statements) {
				// Each argument is a single statement or a String[] such as script() returns; any
				// other type fails with ClassCastException.
				for (String one : each instanceof String[] ? (String[]) each : new String[] { (String) each }) {
					// Blank pieces, such as the one after a script's last semicolon, are skipped
					// because executing them would fail.
					if (!one.trim().isEmpty()) {
						statement.execute(one);
					}
				}
			}
		}
	}
}
