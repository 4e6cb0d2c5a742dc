package com.sap.businessone.sld;

import static com.sap.businessone.sld.SldServerIT.admin;
import static com.sap.businessone.sld.SldServerIT.first;
import static com.sap.businessone.sld.SldServerIT.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.businessone.sld.SldServerIT.Response;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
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

	static final String COMPANY = "SBODEMOUS";
	static String instance;

	@BeforeAll
	static void startServer() throws Exception {
		SldServerIT.startServer();
		System.setProperty("standin.db.dir", new File(SldServerIT.tomcat.getParentFile(), "db").getAbsolutePath());
		Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
		sql("SBO-COMMON", script("sbo-common-tables.sql"),
				"INSERT INTO SINF (Version, PatchLevel) VALUES (930110, 3)",
				"INSERT INTO SLSD (Code, Name) VALUES ('US', 'USA')",
				"INSERT INTO SLSC (Code, Name, LocCode, Type) VALUES ('US1', 'Standard', 'US', 'C')",
				"INSERT INTO SRGC (dbName, cmpName, LOC, versStr, dbUser) VALUES ('" + COMPANY
						+ "', 'OEC Computers', 'USA', '930110', CURRENT_USER)");
		sql(COMPANY, script("sbo-company-tables.sql"),
				"INSERT INTO CINF (Version, TrailDays, CompnyName) VALUES (930110, 30, 'OEC Computers')",
				"INSERT INTO OUSR (USERID, USER_CODE, U_NAME, SUPERUSER, ALLOWENCES, DomainUser) VALUES (1, 'manager', 'Manager',"
						+ " 'Y', REPEAT('0', 1000), 'EXAMPLE\\alice')");
		Response added = admin.post("AddDatabaseInstance", "DBInstance", "localhost", "ServerType", "MSSQL2019",
				"Username", "sa", "Password", "Passw0rd", "CommonDB", "SBO-COMMON", "B1ShrLogsEnabled", "N",
				"IsTLSEnabled", "false", "EnableMerge", "false");
		assertEquals(200, added.status, added.body);
		instance = "DatabaseInstances(" + first(added.body, "DatabaseInstances\\((\\d+)\\)") + ")";
	}

	@AfterAll
	static void stopServer() throws Exception {
		SldServerIT.stopServer();
	}

	/** Registering a database server finds its common database (version, localizations, charts); its settings change. */
	@Test
	void databaseServerWithCommonDatabase() throws Exception {
		Response commons = admin.get(instance + "/CommonDatabases?$format=json");
		assertTrue(commons.body.contains("\"Name\" : \"SBO-COMMON\""), commons.body);
		assertTrue(commons.body.contains("\"Version\" : \"930110\""), commons.body);
		String common = "CommonDatabases(" + first(commons.body, "CommonDatabases\\((\\d+)\\)") + ")";
		assertEquals("930110", value(admin.post("CommonDatabases/GetCommonDatabaseVersion", "DBInstance", "localhost",
				"CommonDB", "SBO-COMMON"), "GetCommonDatabaseVersion"));
		assertTrue(admin.get(common + "/GetLocalizationList").body.contains("\"US,USA\""));
		assertTrue(admin.get(common + "/GetChartOfAccountList?Localization='US'").body.contains("\"US1,Standard\""));
		Response updated = admin.post("UpdateDatabaseInstance", "DBInstance", "localhost", "ServerType", "MSSQL2019",
				"Username", "sa", "Password", "Passw0rd", "BackupFilePath", "/backups", "B1ShrLogsEnabled", "N");
		assertEquals(200, updated.status, updated.body);
		assertTrue(admin.get(instance + "?$format=json").body.contains("\"BackupFilePath\" : \"/backups\""));
		// the same server again, without merging
		Response again = admin.post("AddDatabaseInstance", "DBInstance", "localhost", "ServerType", "MSSQL2019",
				"Username", "sa", "Password", "Passw0rd", "CommonDB", "SBO-COMMON", "EnableMerge", "false");
		assertEquals(409, again.status, again.body);
		assertTrue(again.body.contains("\"506\""), again.body);
	}

	/** A database server without common database (this machine by its address) is registered, then deleted; an unknown host is refused. */
	@Test
	void databaseServerDeleted() throws Exception {
		Response added = admin.post("AddDatabaseInstance", "DBInstance", "127.0.0.1", "ServerType", "MSSQL2019",
				"Username", "sa", "Password", "Passw0rd", "CommonDB", "NOCOMMON", "EnableMerge", "false");
		assertEquals(200, added.status, added.body);
		String id = first(added.body, "DatabaseInstances\\((\\d+)\\)");
		assertEquals("0", admin.get("DatabaseInstances(" + id + ")/CommonDatabases/$count").body.trim());
		assertEquals("true", value(admin.post("DeleteDatabaseInstance", "DBInstance", "127.0.0.1"), "DeleteDatabaseInstance"));
		assertEquals(404, admin.get("DatabaseInstances(" + id + ")").status);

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
		sql("SBOACME", script("sbo-company-tables.sql"),
				"INSERT INTO CINF (Version, TrailDays, CompnyName) VALUES (930110, 30, 'Acme')");
		sql("SBO-COMMON", "INSERT INTO SRGC (dbName, cmpName, LOC, versStr, dbUser) VALUES ('SBOACME', 'Acme', 'USA', '930110',"
				+ " CURRENT_USER)");
		assertEquals("true", value(admin.post(instance + "/CheckDatabaseExist", "DBName", "SBOACME"), "CheckDatabaseExist"));
		assertEquals("false", value(admin.post(instance + "/CheckDatabaseExist", "DBName", "SBONONE"), "CheckDatabaseExist"));

		assertTrue(admin.post(instance + "/GetCurrentUserCompanyDatabases", "Refresh", true).body.contains("\"Name\" : \"SBOACME\""));
		String company = "CompanyDatabases(" + first(admin.get("CompanyDatabases?$filter=Name%20eq%20'SBOACME'&$format=json").body,
				"CompanyDatabases\\((\\d+)\\)") + ")";
		File files = new File(System.getProperty("standin.db.dir"), "sqlserver/sboacme.mv.db");
		try (Connection open = DriverManager.getConnection("jdbc:sqlserver://localhost;databaseName=SBOACME", "sa", "Passw0rd")) {
			Response sessions = admin.get(company + "/GetActiveConnectionList");
			assertEquals(200, sessions.status, sessions.body);
			assertTrue(sessions.body.contains("\"localhost,Acme,SA,\""), sessions.body);

			// its tenant first (it refers to the company database)
			Response tenant = admin.send("DELETE", SldServerIT.BASE + "Tenants(" + tenantOf("SBOACME") + ")", null, null);
			assertEquals(200, tenant.status, tenant.body);
			Response deleted = admin.send("DELETE", SldServerIT.BASE + company + "?DeleteDB=true", null, null);
			assertTrue(deleted.status == 200 || deleted.status == 204, deleted.status + " " + deleted.body);
			assertTrue(open.isClosed());
		}
		assertFalse(files.exists());
		assertEquals("false", value(admin.post(instance + "/CheckDatabaseExist", "DBName", "SBOACME"), "CheckDatabaseExist"));
		sql("SBO-COMMON", "DELETE FROM SRGC WHERE dbName = 'SBOACME'");
	}

	/** The common database's company list becomes company databases, each with a tenant; refresh finds new ones. */
	@Test
	void companyDatabasesAndTenants() throws Exception {
		Response companies = admin.get("CompanyDatabases?$filter=Name%20eq%20'" + COMPANY + "'&$format=json");
		assertTrue(companies.body.contains("\"CompanyName\" : \"OEC Computers\""), companies.body);
		assertTrue(companies.body.contains("\"Localization\" : \"US\""), companies.body);
		Response info = admin.get("GetTenantInfo?TenantId=" + tenantOf(COMPANY));
		assertTrue(info.body.contains("\"CompanyDatabaseName\" : \"" + COMPANY + "\""), info.body);

		Response mine = admin.post(instance + "/GetCurrentUserCompanyDatabases");
		assertTrue(mine.body.contains("\"Name\" : \"" + COMPANY + "\""), mine.body);

		sql("SBO-COMMON", "INSERT INTO SRGC (dbName, cmpName, LOC, versStr, dbUser) VALUES ('SBODEMODE', 'OEC Gmbh', 'USA',"
				+ " '930110', CURRENT_USER)");
		Response refreshed = admin.post(instance + "/GetCompanyDatabases", "Refresh", true);
		assertTrue(refreshed.body.contains("\"Name\" : \"SBODEMODE\""), refreshed.body);
		assertFalse(refreshed.body.contains(COMPANY), refreshed.body);
	}

	/** A company database's trial period, its users, and a tenant's dynamic key. */
	@Test
	void companyTrialPeriodUsersAndDynamicKey() throws Exception {
		String company = company();
		int days = Integer.parseInt(value(admin.get(company + "/GetTrialPeriod"), "GetTrialPeriod"));
		assertEquals("true", value(admin.post(company + "/SetTrialPeriod", "ExtendTrialPeriod", 10), "SetTrialPeriod"));
		assertEquals(days + 10, Integer.parseInt(value(admin.get(company + "/GetTrialPeriod"), "GetTrialPeriod")));

		String tenant = "Tenants(" + tenantOf(COMPANY) + ")";
		Response users = admin.post(tenant + "/LoadTenantUsers");
		assertEquals(200, users.status, users.body);
		assertTrue(users.body.contains("\"SBOUsername\" : \"manager\""), users.body);
		assertTrue(users.body.contains("\"IsSuperuser\" : true"), users.body);
		String key = value(admin.post(tenant + "/GenerateTenantDynamicKey"), "GenerateTenantDynamicKey");
		assertTrue(admin.get(company + "?$format=json").body.contains("\"CurrentDkeyID\" : \"" + key + "\""));
	}

	/** A company user bound to the domain account the company database names for it. */
	@Test
	void companyUserBoundToDomainUser() throws Exception {
		assertEquals("true", value(admin.post("CompanyDatabases/SynchronizeSBOUserBinding", "DBInstance", "localhost",
				"CompanyDB", COMPANY, "SBOUser", "manager"), "SynchronizeSBOUserBinding"));
		Response bindings = admin.get("SBOUserBindings?$format=json");
		assertTrue(bindings.body.contains("\"SBOUsername\" : \"manager\""), bindings.body);
		Response users = admin.get("GetAllUserDetails");
		assertTrue(users.body.contains("\"SystemUsername\" : \"alice\""), users.body);
		assertTrue(users.body.contains("\"Name\" : \"SAP Business One User\""), users.body);
		String onCompany = "?DBInstance='localhost'&CompanyDB='" + COMPANY + "'&";
		assertEquals("EXAMPLE\\\\alice", value(admin.get("GetSystemUserBySBOUserOnCompany" + onCompany + "SBOUser='manager'"),
				"GetSystemUserBySBOUserOnCompany"));
		assertEquals("manager", value(admin.get("GetSBOUserOnCompanyBySystemUser" + onCompany + "SystemUser='EXAMPLE%5Calice'"),
				"GetSBOUserOnCompanyBySystemUser"));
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
		Response units = admin.get("ServiceUnits?$filter=Name%20eq%20'localhost'&$format=json");
		String unit = first(units.body, "ServiceUnits\\((\\d+)\\)");
		// the unit's tenants (the companies of its common database)
		Response simulations = admin.get("ServiceUnits(" + unit + ")/GetLastUpgradeSimulations");
		assertTrue(simulations.body.contains("\"CompanyDBName\" : \"" + COMPANY + "\""), simulations.body);
		assertEquals(204, admin.send("POST", SldServerIT.BASE + "Resellers/CreateReseller",
				"{\"Reseller\":{\"Name\":\"Channel One\",\"ContactPerson\":\"Bob\",\"Status\":\"Active\"}}", "application/json").status);
		String reseller = "Resellers(" + first(admin.get("Resellers?$filter=Name%20eq%20'Channel%20One'&$format=json").body,
				"Resellers\\((\\d+)\\)") + ")";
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
		String customer = "Customers(" + customer() + ")";
		assertEquals(204, admin.send("POST", SldServerIT.BASE + customer + "/AddUser",
				"{\"User\":{\"SystemUsername\":\"dave\",\"Domain\":\"EXAMPLE\"}}", "application/json").status);
		String group = first(admin.get(customer + "/Group").body, "(Groups\\(\\d+\\))");
		Response users = admin.get(group + "/GetAllUsers");
		assertTrue(users.body.contains("\"SystemUsername\" : \"dave\""), users.body);
	}

	/** Registering a tenant: refused for a company database that has one, and on a service unit without group. */
	@Test
	void tenantRegistrationRules() throws Exception {
		String unit = first(admin.get("ServiceUnits?$filter=Name%20eq%20'localhost'&$format=json").body, "ServiceUnits\\((\\d+)\\)");
		String tenant = "{\"Tenant\":{\"CustomerID\":" + customer() + ",\"ServiceUnit\":{\"ID\":" + unit
				+ "},\"CompanyDatabase\":{\"Name\":\"%s\"},\"Users\":[]}}";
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
		Response created = admin.send("POST", SldServerIT.BASE + "Users/CreateOperator",
				"{\"Operator\":{\"SystemUsername\":\"carol\",\"Domain\":\"EXAMPLE\"}}", "application/json");
		assertEquals(204, created.status, created.body);
		Response operators = admin.get("GetAllOperatorDetails");
		assertTrue(operators.body.contains("\"SystemUsername\" : \"carol\""), operators.body);
		assertTrue(operators.body.contains("\"Name\" : \"Cloud Operator\""), operators.body);
		assertTrue(admin.get("Groups(1)/GetAllUsers").body.contains("\"SystemUsername\" : \"carol\""));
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
		HttpServer backupService = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		backupService.createContext("/backup/", exchange -> {
			try (InputStream in = exchange.getRequestBody()) {
				requests.add(exchange.getRequestURI().getPath() + " " + new String(SldServerIT.Client.readAll(in),
						StandardCharsets.UTF_8));
			}
			byte[] answer = "false".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		backupService.start();
		try {
			String machine = first(admin.get(instance + "/Machine").body, "Machines\\((\\d+)\\)");
			Response registered = admin.send("POST", SldServerIT.BASE + "BackupServices", "{\"ID\":1,\"Name\":\"backup\","
					+ "\"Link\":\"http://localhost:" + backupService.getAddress().getPort() + "/backup\","
					+ "\"Machine\":{\"__metadata\":{\"uri\":\"Machines(" + machine + ")\"}}}", "application/json");
			assertEquals(201, registered.status, registered.body);
			assertEquals("4", value(admin.post("RSPGetInterfaceVersion"), "RSPGetInterfaceVersion"));

			assertEquals("true", value(admin.post("RSPBackupSchema", "ServerName", "localhost", "SchemaName", COMPANY,
					"Zip", "No", "GUID", "g-1", "KillOtherSessions", "Cancel"), "RSPBackupSchema"));
			assertEquals(2, requests.size(), requests.toString());
			assertTrue(requests.get(0).startsWith("/backup/checkOpenSessions "), requests.get(0));
			assertTrue(requests.get(1).startsWith("/backup/backup "), requests.get(1));
			assertTrue(requests.get(1).contains("\"" + COMPANY + "\"") && requests.get(1).contains("g-1"), requests.get(1));

			// a company database's own backup and its schedule (five fields: minute hour day month weekday)
			String company = company();
			assertEquals("true", value(admin.post(company + "/CreateBackup"), "CreateBackup"));
			assertTrue(requests.get(2).startsWith("/backup/backup "), requests.toString());
			assertEquals("true", value(admin.post(company + "/ScheduleBackup", "BackupCron", "30 2 * * 6"), "ScheduleBackup"));
			assertTrue(requests.get(3).startsWith("/backup/schedule ") && requests.get(3).contains("30 2 * * 6"), requests.toString());
			assertTrue(admin.get(company + "?$format=json").body.contains("\"BackupCron\" : \"30 2 * * 6\""));
			Response wrongCron = admin.post(company + "/ScheduleBackup", "BackupCron", "30 25 * * 6");
			assertEquals(400, wrongCron.status, wrongCron.body);
			assertTrue(wrongCron.body.contains("\"15000\""), wrongCron.body);

			Response unknownSchema = admin.post("RSPBackupSchema", "ServerName", "localhost", "SchemaName", "NOSUCH");
			assertEquals(404, unknownSchema.status, unknownSchema.body);
			assertTrue(unknownSchema.body.contains("\"15013\""), unknownSchema.body);
			Response unknownServer = admin.post("RSPBackupServer", "ServerName", "nohost");
			assertEquals(404, unknownServer.status, unknownServer.body);
			assertTrue(unknownServer.body.contains("\"15011\""), unknownServer.body);
		} finally {
			backupService.stop(0);
		}
	}

	/** The company database SBODEMOUS ("CompanyDatabases(id)"). */
	static String company() throws Exception {
		return "CompanyDatabases(" + first(admin.get("CompanyDatabases?$filter=Name%20eq%20'" + COMPANY + "'&$format=json").body,
				"CompanyDatabases\\((\\d+)\\)") + ")";
	}

	/** The id of the customer Globex (made once, by the CreateCustomer task). */
	static synchronized String customer() throws Exception {
		Response found = admin.get("Customers?$filter=Name%20eq%20'Globex'&$format=json");
		if (!found.body.contains("Customers(")) {
			Response created = admin.send("POST", SldServerIT.BASE + "Customers/CreateCustomer", "{\"Customer\":{\"Name\":\"Globex\","
					+ "\"Type\":\"Customer\",\"InstallationNumber\":\"0123456789\",\"Status\":\"Active\"}}", "application/json");
			assertEquals(204, created.status, created.body);
			found = admin.get("Customers?$filter=Name%20eq%20'Globex'&$format=json");
		}
		return first(found.body, "Customers\\((\\d+)\\)");
	}

	/** The id of the tenant of a company database (the database server's companies with their tenants). */
	static String tenantOf(String company) throws Exception {
		return first(admin.get(instance + "/GetCompaniesInfo").body,
				"\"TenantId\" : (\\d+)[^}]*\"CompanyDatabaseName\" : \"" + company + "\"");
	}

	/** The statements of a schema file of the server core (META-INF). */
	static String[] script(String name) throws Exception {
		try (InputStream in = TenantsIT.class.getResourceAsStream("/META-INF/" + name)) {
			return new String(SldServerIT.Client.readAll(in), StandardCharsets.UTF_8).split(";\\s*\\n");
		}
	}

	/** Runs statements in a database of the SQL Server stand-in, as its administrator sa. */
	static void sql(String database, Object... statements) throws Exception {
		try (Connection connection = DriverManager.getConnection("jdbc:sqlserver://localhost;databaseName=" + database,
				"sa", "Passw0rd"); Statement statement = connection.createStatement()) {
			for (Object each : statements) {
				for (String one : each instanceof String[] ? (String[]) each : new String[] { (String) each }) {
					if (!one.trim().isEmpty()) {
						statement.execute(one);
					}
				}
			}
		}
	}
}
