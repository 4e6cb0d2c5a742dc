/*
 * Integration tests that start the server's asynchronous provisioning jobs over its HTTP API and
 * check what they leave behind in the SQL Server databases and the LDAP directory. A one-time
 * setup starts the server and creates the common database and two company databases by script. It
 * then registers four database instances and inserts by SQL the landscape rows no function
 * creates, keeping the two tenant ids in static fields. Each job's answer yields a task id, which
 * `started` polls until the task leaves Pending and `ended` polls until it leaves Pending,
 * Processing and Committing. All tests share one server, so tests look up where a tenant currently
 * is rather than assuming it.
 */
package com.sap.businessone.sld;

import static com.sap.businessone.sld.SldServerIT.BASE;
import static com.sap.businessone.sld.SldServerIT.admin;
import static com.sap.businessone.sld.SldServerIT.first;
import static com.sap.businessone.sld.SldServerIT.value;
import static com.sap.businessone.sld.TenantsIT.script;
import static com.sap.businessone.sld.TenantsIT.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.businessone.sld.SldServerIT.Response;
import com.unboundid.ldap.sdk.SearchScope;

import java.io.File;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The asynchronous provisioning jobs over HTTPS on the server SldServerIT starts: each answers with
 * its task, whose tree the task manager then runs. The SQL Server stand-in holds the common database
 * SBO-COMMON with the companies SBOACME and SBOBETA; the rows no function creates (service units
 * with group, licence server, storage and software repository; tenants with group, customer and
 * shared folder) are put into the server's database by SQL.
 */
class ProvisioningIT {

	/** The tenants of the companies SBOACME and SBOBETA. */
	static String acme, beta;

	/**
	 * Runs once before all tests. The server must be up before its folder is read, and the tenant
	 * ids can only be read after the database instances are registered.
	 */
	@BeforeAll
	static void startServer() throws Exception {
		SldServerIT.startServer();
		// The parent folder of the server's installation holds the db folder and the repository,
		// shared and storage folders set up below.
		File server = SldServerIT.tomcat.getParentFile();
		// tenantMovedOffShareStorage reads this property back to find the backup files.
		System.setProperty("standin.db.dir", new File(server, "db").getAbsolutePath());
		// Loads the SQL Server JDBC driver class so that connections can be opened for it before
		// any script runs.
		Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
		// Comes before the company databases, because its SRGC rows list SBOACME and SBOBETA as
		// companies.
		commonDatabase();
		for (String company : new String[] { "SBOACME", "SBOBETA" }) {
			// Each company database gets its tables, a CINF row carrying its own name, the
			// superuser manager and one ONNM row.
			sql(company, script("sbo-company-tables.sql"),
					"INSERT INTO CINF (Version, TrailDays, CompnyName) VALUES (930110, 30, '" + company + "')",
					"INSERT INTO OUSR (USERID, USER_CODE, U_NAME, SUPERUSER, ALLOWENCES) VALUES (1, 'manager', 'Manager', 'Y', REPEAT('0', 1000))",
					"INSERT INTO ONNM (ObjectCode, AutoKey) VALUES ('12', 2)");
		}
		for (String[] each : new String[][] { { "localhost", "SBO-COMMON" }, { "127.0.0.1", "NOCOMMON" }, { "127.0.0.2", "NOCOMMON" },
				{ "127.0.0.3", "NOCOMMON" } }) {
			assertEquals(200, admin.post("AddDatabaseInstance", "DBInstance", each[0], "ServerType", "MSSQL2017", "Username", "sa",
					"Password", "Passw0rd", "CommonDB", each[1], "EnableMerge", "false").status);
		}
		// The ids come from the localhost instance's GetCompaniesInfo, so the instances must be
		// registered first.
		acme = tenantOf("SBOACME");
		beta = tenantOf("SBOBETA");
		// the software repository (with the licence server's installer folder, as the code names it)
		String folder = server.getAbsolutePath();
		// The path uses backslashes as the server's code names it. Where java.io's separator is
		// '/', mkdirs makes a single folder under repository whose name contains the backslashes.
		new File(folder + "/repository\\UpgradeCD\\Packages\\Server Tools\\").mkdirs();
		// A format template whose subquery turns a company database name into its id, used by the
		// two tenant UPDATEs at the end.
		String company = "(SELECT id FROM CompanyDBs WHERE name = '%s')";
		// The fixed ids are used by later code: 910 is the licence server of all units, 911 one of
		// no unit, 920 the shared folder, 930 local storage, 931 a UNC share, and 940 and 941
		// repositories at 930.110.00 and 930.120.00. Units 950 (target), 951 (upgrade, repository
		// 941) and 952 (share, storage 931) copy commondb_id from the HostingUnits rows already
		// present. Rows are inserted before the rows that refer to them.
		for (String each : new String[] {
				"INSERT INTO Grps (id, name) VALUES (900, 'SU localhost'), (901, 'Globex'), (902, 'Acme'), (903, 'Beta'), (904, 'SU target'), (905, 'SU upgrade'),"
						+ " (906, 'SU share')",
				"INSERT INTO LicenseServers (id, accessurl, name, port, status, lifecyclestatus, version, logicalmachine_id)"
						+ " SELECT 910, 'https://localhost:31000', 'localhost', 31000, 'Online', 'Running', '930.100.00', id FROM LogicalMachines WHERE hostname = 'localhost'"
						+ " UNION SELECT 911, 'https://localhost:31000', 'deploy', 31000, 'Online', 'Running', '930.100.00', id FROM LogicalMachines WHERE hostname = 'localhost'",
				"INSERT INTO SharedFolders (id, status, uri) VALUES (920, 'Active', '" + folder + "/shared')",
				"INSERT INTO TenantsStorages (id, status, uri) VALUES (930, 'Active', '" + folder + "/storage'),"
						+ " (931, 'Active', '\\\\storagehost\\tenants\\storage')",
				"INSERT INTO B1InstallationPackageRepositories (id, rooturi, sqlenabled, status, version) VALUES (940, '" + folder
						+ "/repository', TRUE, 'Online', '930.110.00'), (941, '" + folder + "/repository2', TRUE, 'Online', '930.120.00')",
				"UPDATE HostingUnits SET version = '930.110.00', grp_id = 900, licenseserver_id = 910, sharedfolder_id = 920,"
						+ " tenantsstorage_id = 930, installationpackagerepository_id = 940 WHERE name = 'localhost'",
				"INSERT INTO HostingUnits (id, name, purpose, status, mode, version, commondb_id, grp_id, licenseserver_id, sharedfolder_id,"
						+ " tenantsstorage_id, installationpackagerepository_id) SELECT 950, 'target', 'Productive', 'Online', 'Running',"
						+ " '930.110.00', commondb_id, 904, 910, 920, 930, 940 FROM HostingUnits UNION SELECT 951, 'upgrade', 'Productive',"
						+ " 'Online', 'Running', '930.120.00', commondb_id, 905, 910, 920, 930, 941 FROM HostingUnits UNION SELECT 952, 'share',"
						+ " 'Productive', 'Online', 'Running', '930.110.00', commondb_id, 906, 910, 920, 931, 940 FROM HostingUnits",
				"INSERT INTO Customers (id, name, type, status, installationnumber, grp_id) VALUES (960, 'Globex', 'Customer', 'Online', '0123456789', 901)",
				"INSERT INTO B1SharedFolders (id, status, uri) VALUES (980, 'Active', 'SBOACME'), (981, 'Active', 'SBOBETA')",
				"UPDATE Tenants SET purpose = 'Productive', customer_id = 960, grp_id = 902, b1sharedfolder_id = 980 WHERE companydb_id = "
						+ String.format(company, "SBOACME"),
				"UPDATE Tenants SET purpose = 'Productive', customer_id = 960, grp_id = 903, b1sharedfolder_id = 981 WHERE companydb_id = "
						+ String.format(company, "SBOBETA") }) {
			// Each statement runs against SLDModel.SLDData as sldadmin, in array order.
			TenantsIT.run("SLDModel.SLDData", "sldadmin", "sldadmin", each);
		}
	}

	@AfterAll
	static void stopServer() throws Exception {
		SldServerIT.stopServer();
	}

	/**
	 * A service unit with a new common database, and a common database, each as its task, with an SLD agent that runs
	 * their CreateCommon commands: both end Successful, the common databases are registered and their add-ons read
	 * (the built-in one numbered in SARI and registered as an extension of the common database's version).
	 */
	@Test
	void commonDatabasesCreatedAndRegistered() throws Exception {
		// Two CreateCommon commands are expected: one from the new unit's tree and one from
		// CreateCommonDatabaseAsync. The agent must be running first, because each task waits on
		// it.
		agent(2);
		assertEquals("Successful", serviceUnit("second", "127.0.0.1"));
		// The job is first awaited until it leaves Pending, then until it ends.
		assertEquals("Successful", ended(started(admin.post("CommonDatabases/CreateCommonDatabaseAsync", "DBName", "SBO-COMMON",
				"DBInstanceID", Integer.valueOf(instance("127.0.0.2")), "SoftwareRepositoryID", 940), "CreateCommonDatabaseAsync")));
		// The message argument names the instance whose list lacks SBO-COMMON.
		for (String each : new String[] { "127.0.0.1", "127.0.0.2" }) {
			assertTrue(admin.get("DatabaseInstances(" + instance(each) + ")/CommonDatabases?$format=json").body
					.contains("\"Name\" : \"SBO-COMMON\""), each);
		}
		// commonDatabase inserts the built-in add-on with AddOnId -1, so reading 1 shows that the
		// creation numbered it.
		assertEquals("1", TenantsIT.run("SBO-COMMON", "sa", "Passw0rd", "SELECT AddOnId FROM SARI WHERE AName = 'SBOScript'"));
		String extension = admin.get("Extensions?$filter=Name%20eq%20'SBOScript'&$format=json").body;
		// The extension's version and platform are those of the common database (SINF 930110) and
		// of SARI's AddPlat X.
		assertTrue(extension.contains("\"Version\" : \"930.110.00\"") && extension.contains("\"Platform\" : \"X\""), extension);
	}

	/**
	 * The domain groups in the directory's Users container: a new service unit's tree makes the unit's group,
	 * GenerateDomainGroups the missing ones of a unit and its tenants (members of the unit's group), a system user
	 * bound to a tenant is a member of the tenant's group until it is unbound, and a deleted unit's group goes. With
	 * domain groups management Off, binding leaves the directory alone.
	 */
	@Test
	void domainGroupsFollowUnitsAndTenants() throws Exception {
		// The directory entry must exist before bind can add it to a group.
		SldServerIT.domainController.add("dn: cn=gina,cn=Users,dc=example,dc=com", "objectClass: user", "cn: gina");
		// Set On before the unit is created, so that the unit's tree makes its group.
		management("On");
		agent(1);
		assertEquals("Successful", serviceUnit("grouped", "127.0.0.3"));
		String grouped = unit("grouped");
		// Unit groups are named B1S_<unit name>_<unit id>.
		assertEquals(1, groups("(cn=B1S_grouped_" + grouped + ")"));

		String localhost = unit("localhost");
		assertEquals(204, admin.post("ServiceUnits(" + localhost + ")/GenerateDomainGroups").status);
		String tenantGroup = "B1T_Acme_" + acme;
		// The tenant group's name joins Grps 902's name (Acme) with the tenant id. After
		// generation, it is a member of the localhost unit's group.
		assertEquals(1, groups("(&(cn=B1S_localhost_" + localhost + ")" + member(tenantGroup) + ")"));

		// SBOACME with its own database logins
		unbindable("SBOACME", false);
		String member = "(&(cn=" + tenantGroup + ")" + member("gina") + ")";
		bind(acme, "gina");
		assertEquals(1, groups(member));
		// Membership goes away on unbind, so the check after the Off bind below starts from zero.
		unbind(acme, "gina");
		assertEquals(0, groups(member));

		assertEquals(204, admin.post("ServiceUnits(" + grouped + ")/DeleteServiceUnit").status);
		// Deleting the unit removes its group from the Users container.
		assertEquals(0, groups("(cn=B1S_grouped_" + grouped + ")"));

		management("Off");
		bind(acme, "gina");
		// With management Off, the user's membership stays at zero after binding.
		assertEquals(0, groups(member));
	}

	/** A service unit with a new common database on the given database server, as its task: the status the task ends with. */
	static String serviceUnit(String name, String server) throws Exception {
		// The body is built by concatenation. The version must match repository 940 (930.110.00),
		// and 910, 920 and 930 are the ids from setup.
		String unit = "{\"ServiceUnit\":{\"Name\":\"" + name + "\",\"Version\":\"930.110.00\",\"CommonDatabase\":{\"Name\":\"SBO-COMMON\","
				+ "\"DatabaseInstance\":{\"ID\":" + instance(server) + "}},\"LicenseServer\":{\"ID\":910},\"SharedFolder\":{\"ID\":920},"
				+ "\"TenantsStorage\":{\"ID\":930},\"SoftwareRepository\":{\"ID\":940}}}";
		return ended(started(admin.send("POST", BASE + "ServiceUnits/CreateServiceUnitAsync", unit, "application/json"),
				"CreateServiceUnitAsync"));
	}

	/** Sets domain groups management (Global.DomainGroups.Management). */
	static void management(String value) throws Exception {
		// The function's answer must be "true". The value is a string such as On or Off.
		assertEquals("true", value(admin.post("AddGlobalSetting", "Name", "Global.DomainGroups.Management", "Value", value,
				"Type", "String", "IsSensitive", false), "AddGlobalSetting"));
	}

	/** A company's trusted connection, and its tenant's customer with no licences to release when a user is unbound. */
	static void unbindable(String company, boolean trusted) throws Exception {
		// The pattern captures the whole entity path, for example CompanyDatabases(3), which is
		// then used directly as the URL.
		String companyDatabase = first(admin.get("CompanyDatabases?$filter=Name%20eq%20'" + company + "'&$format=json").body,
				"(CompanyDatabases\\(\\d+\\))");
		// A MERGE sent as POST with X-HTTP-METHOD. Its answer is not checked.
		admin.send("POST", BASE + companyDatabase, "{\"IsTrustedConnection\":" + trusted + "}", "application/json", "X-HTTP-METHOD", "MERGE");
		// Both tenants have customer 960, so this clears the installation number for either
		// company.
		admin.send("POST", BASE + "Customers(960)", "{\"InstallationNumber\":\"\"}", "application/json", "X-HTTP-METHOD", "MERGE");
	}

	/** Binds a system user to a tenant (as the company user of the same name). */
	static void bind(String tenant, String user) throws Exception {
		// Force is true, and the company user has the system user's name. BindUser answers 204,
		// while UnbindUser answers 200.
		assertEquals(204, admin.send("POST", BASE + "Tenants(" + tenant + ")/BindUser", "{\"Users\":[{\"SystemUsername\":\"" + user
				+ "\",\"SboUsername\":\"" + user + "\"}],\"Force\":true}", "application/json").status);
	}

	/** Unbinds a system user from a tenant. */
	static void unbind(String tenant, String user) throws Exception {
		// The user's binding is found by system user name, with User expanded so its Users(n) id
		// can be captured.
		String id = first(admin.get("OSUserBindings?$filter=SystemUser%20eq%20'" + user + "'&$expand=User&$format=json").body,
				"Users\\((\\d+)\\)");
		assertEquals(200, admin.post("Tenants(" + tenant + ")/UnbindUser", "UserID", Integer.valueOf(id)).status);
	}

	/** How many entries of the directory's Users container the filter finds. */
	static int groups(String filter) throws Exception {
		// SearchScope.ONE searches only the direct children of the Users container, not the
		// container entry itself.
		return SldServerIT.domainController.search("cn=Users,dc=example,dc=com", SearchScope.ONE, filter).getEntryCount();
	}

	/** The filter of a group's member, an entry of the Users container. */
	static String member(String name) {
		// The entries are added with lower-case cn and dc, but this filter writes the DN in upper
		// case, so matching depends on DN values comparing without regard to case.
		return "(member=cn=" + name + ",CN=Users,DC=EXAMPLE,DC=COM)";
	}

	/**
	 * The Windows logins of domain users bound to a tenant whose company has a trusted connection (SBOBETA): BindUser
	 * gives each its login, the login's users in the company and in SBO-COMMON (db_owner), its company user and the
	 * tenant group's membership; UnbindUser takes them away again, except a sysadmin's login; a migration of the tenant
	 * (there and back) moves the login without an error in its attach step.
	 */
	@Test
	void windowsLoginsFollowBoundDomainUsers() throws Exception {
		management("On");
		String unit = unitOf(beta);
		// The tenant's group must exist before bind can add the users to it.
		assertEquals(204, admin.post("ServiceUnits(" + unit + ")/GenerateDomainGroups").status);
		unbindable("SBOBETA", true);
		for (String user : new String[] { "hugo", "ivan" }) {
			SldServerIT.domainController.add("dn: cn=" + user + ",cn=Users,dc=example,dc=com", "objectClass: user", "cn: " + user,
					"sAMAccountName: " + user);
			bind(beta, user);
			// Each of the three checks must count 1: the login, its SBOBETA user and its
			// SBO-COMMON administrator.
			assertEquals("111", windowsLogin(user));
			assertEquals(1, groups("(&(cn=B1T_Beta_" + beta + ")" + member(user) + ")"));
		}
		assertEquals("2", TenantsIT.run("SBOBETA", "sa", "Passw0rd", "SELECT COUNT(*) FROM OUSR WHERE USER_CODE IN ('hugo', 'ivan')"));

		// Makes the second user's login an administrator, which UnbindUser must then keep.
		TenantsIT.run("master", "sa", "Passw0rd", "ALTER USER \"EXAMPLE\\ivan\" ADMIN TRUE");
		for (String user : new String[] { "hugo", "ivan" }) {
			unbind(beta, user);
			assertEquals(0, groups("(&(cn=B1T_Beta_" + beta + ")" + member(user) + ")"));
		}
		// The plain user loses all three. The administrator keeps all three.
		assertEquals("000", windowsLogin("hugo"));
		assertEquals("111", windowsLogin("ivan"));
		// Binding again restores the plain user's login and users.
		bind(beta, "hugo");
		assertEquals("111", windowsLogin("hugo"));

		management("Off");
		String localhost = unit("localhost");
		File log = new File(SldServerIT.tomcat, "logs/sld.log");
		// The tenant first moves away, then back to its unit. For example, if it is on localhost,
		// the targets are 950 and then localhost; on any other unit, the targets are localhost and
		// then that unit.
		for (String target : new String[] { unit.equals(localhost) ? "950" : localhost, unit }) {
			// Only what the log gains during this migration is searched.
			long before = log.length();
			assertEquals("Successful", migrate(beta, target));
			String written = OperationsIT.since(log, before);
			// Fails on an ERROR or WARN line logged from DBMgrService, BaseUserManager or
			// AttachTenantToTarget, and shows the new log text.
			assertFalse(Pattern.compile("(ERROR|WARN) +\\[.*(DBMgrService|BaseUserManager|AttachTenantToTarget) - ").matcher(written).find(), written);
			assertEquals("111", windowsLogin("hugo"));
		}
	}

	/**
	 * The Windows login EXAMPLE\<user> on the SQL Server stand-in, as 1 or 0 for each of: the login, its user in SBOBETA
	 * (the user whose sid is the login's), its user in SBO-COMMON with db_owner (an administrator there).
	 */
	static String windowsLogin(String user) throws Exception {
		String login = "'EXAMPLE\\" + user + "'";
		// The three counts are joined as text, each expected to be 0 or 1. For example, 101 would
		// mean a login and an SBO-COMMON administrator but no SBOBETA user. The second query
		// matches SBOBETA's users to the login by sid, and the third compares names without regard
		// to case.
		return TenantsIT.run("master", "sa", "Passw0rd", "SELECT COUNT(*) FROM sys.server_principals WHERE name = " + login)
				+ TenantsIT.run("master", "sa", "Passw0rd", "SELECT COUNT(*) FROM [SBOBETA].sys.database_principals u,"
						+ " sys.server_principals l WHERE u.sid = l.sid AND l.name = " + login)
				+ TenantsIT.run("SBO-COMMON", "sa", "Passw0rd", "SELECT COUNT(*) FROM INFORMATION_SCHEMA.USERS WHERE IS_ADMIN"
						+ " AND UPPER(USER_NAME) = UPPER(" + login + ")");
	}

	/** A licence server deployment as its task. */
	@Test
	void licenceServerDeploymentRunsAsTask() throws Exception {
		// (a licence server of no unit: a failed deployment leaves it in Maintenance) past its update to the SLD agent's
		// command, which finds no agent on the licence server's machine
		String deploy = started(admin.post("LicenseServers(911)/DeployLicenseServerAsync", "SoftwareRepositoryId", 940),
				"DeployLicenseServerAsync");
		// The ending status is not checked. The result is judged only from the subtasks' error
		// code and message.
		ended(deploy);
		String result = admin.get("Tasks(" + deploy + ")/SubTasks?$format=json").body;
		assertTrue(result.contains("\"ErrorCode\" : \"602\"") && result.contains("Workstation on machine localhost cannot be found"), result);
	}

	/**
	 * A tenant moved between two service units that both have domain groups: its tree ends with the relationship
	 * steps, after which the tenant's group is a member of the new unit's group and no longer of the old unit's.
	 */
	@Test
	void migratedTenantChangesDomainGroup() throws Exception {
		management("On");
		String localhost = unit("localhost");
		// Both units need groups, so the tenant group has a unit group on either side.
		for (String unit : new String[] { localhost, "950" }) {
			assertEquals(204, admin.post("ServiceUnits(" + unit + ")/GenerateDomainGroups").status);
		}
		String from = unitOf(beta);
		// The target is whichever of localhost and 950 the tenant is not on now.
		String to = from.equals(localhost) ? "950" : localhost;
		String member = member("B1T_Beta_" + beta);
		// The wildcard matches the unit group whatever the unit's name.
		assertEquals(1, groups("(&(cn=B1S_*_" + from + ")" + member + ")"));
		assertEquals("Successful", migrate(beta, to));
		assertEquals(0, groups("(&(cn=B1S_*_" + from + ")" + member + ")"));
		assertEquals(1, groups("(&(cn=B1S_*_" + to + ")" + member + ")"));
	}

	/** A tenant moved to another service unit, and another one's upgrade simulated, each as its task. */
	@Test
	void tenantJobsRunAsTasks() throws Exception {
		// offline, backup and restore on the SQL Server stand-in, attached to the unit
		assertEquals("Successful", migrate(beta, "950"));
		// The upgrade to unit 951 (the newer repository) is only checked to have started, not
		// awaited.
		started(admin.send("POST", BASE + "Tenants(" + acme + ")/TenantUpgradeAsync", "{\"TargetServiceUnitID\":951,"
				+ "\"TenantUpgradeParam\":{\"NewCompanyDBName\":\"SBOACME2\",\"UpgradeSimulation\":true}}", "application/json"),
				"TenantUpgradeAsync");
	}

	/**
	 * A tenant moved off a unit whose tenants storage is a share (\\storagehost\tenants\storage): its backup and
	 * restore on the SQL Server stand-in name one file, which lies in the stand-in's folder, and nothing is written at the
	 * machine's root. The tenant of SBOBETA goes to that unit (from where it is) and back to the unit localhost.
	 */
	@Test
	void tenantMovedOffShareStorage() throws Exception {
		// Earlier tests may have moved the tenant, so it is moved to unit 952 only if it is
		// elsewhere.
		if (!unitOf(beta).equals("952")) {
			assertEquals("Successful", migrate(beta, "952"));
		}
		assertEquals("Successful", migrate(beta, unit("localhost")));
		// The share path is found under the property's folder, as
		// sqlserver/storagehost/tenants/storage.
		String[] backups = new File(System.getProperty("standin.db.dir"), "sqlserver/storagehost/tenants/storage/SBOBETA").list();
		assertTrue(backups != null && backups.length == 1, "one backup of SBOBETA in the stand-in's folder");
		// Nothing may have been created at the root folder of the machine.
		assertFalse(new File("/storagehost").exists());
		// what the server's own code wrote under that name (java.io: a folder of its working directory)
		SldServerIT.deleteTree(new File("\\\\storagehost\\tenants\\storage"));
	}

	/** A tenant moved to another service unit, as its task: the status the task ends with. */
	static String migrate(String tenant, String unit) throws Exception {
		// Integer.valueOf sends the unit id as a number and throws on a non-numeric id.
		return ended(started(admin.post("Tenants(" + tenant + ")/MigrateTenantAsync", "TargetServiceUnitID", Integer.valueOf(unit)),
				"MigrateTenantAsync"));
	}

	/** The task of the answer: a tree whose root the task manager takes up (it leaves Pending). */
	static String started(Response answer, String function) throws Exception {
		// The task id is read from the job's answer under the function's name.
		String task = value(answer, function);
		// The tree must already have at least one subtask when the answer arrives: 1 or 12 match,
		// but 0 and 05 do not.
		assertTrue(admin.get("Tasks(" + task + ")/SubTasks/$count").body.trim().matches("[1-9]\\d*"));
		String status = "Pending";
		// Polls at most 60 times, one second apart, until the status is no longer Pending.
		for (int i = 0; i < 60 && status.equals("Pending"); i++) {
			Thread.sleep(1000);
			status = first(admin.get("Tasks(" + task + ")?$format=json").body, "\"Status\" : \"(\\w+)\"");
		}
		// Fails if the task is still Pending after about a minute. Any other status is accepted.
		assertNotEquals("Pending", status, function + ": task " + task);
		return task;
	}

	/** The status a task ends with (waiting while it is Pending, Processing or Committing). */
	static String ended(String task) throws Exception {
		String status = "Pending";
		// Waits at most about 120 seconds. A status still in progress is returned as it is, so a
		// caller that expects Successful then fails.
		for (int i = 0; i < 120 && status.matches("Pending|Processing|Committing"); i++) {
			Thread.sleep(1000);
			status = first(admin.get("Tasks(" + task + ")?$format=json").body, "\"Status\" : \"(\\w+)\"");
		}
		return status;
	}

	/** The common database SBO-COMMON: its companies, and a built-in add-on not yet numbered. */
	static void commonDatabase() throws Exception {
		// SINF gives the common database version 930110. SARI's add-on starts with AddOnId -1,
		// which the common database test expects registration to number.
		sql("SBO-COMMON", script("sbo-common-tables.sql"), "INSERT INTO SINF (Version, PatchLevel) VALUES (930110, 3)",
				"INSERT INTO SRGC (dbName, cmpName, LOC, versStr, dbUser) VALUES ('SBOACME', 'Acme', 'USA', '930110', CURRENT_USER),"
						+ " ('SBOBETA', 'Beta', 'USA', '930110', CURRENT_USER)",
				"INSERT INTO SARI (AddOnId, NameSpace, AName, PName, AddOnVer, AddPlat) VALUES (-1, 'SBOScript', 'SBOScript', 'SAP', '930110', 'X')");
	}

	/**
	 * An SLD agent on another machine, polling until it has run the given number of CreateCommon commands: as the
	 * setup wizard that such a command starts, it makes the common database where there is none (the stand-in's
	 * database servers share their databases: a service unit's tree has deleted SBO-COMMON first) and sets the
	 * command's task Successful before it answers "success".
	 */
	static void agent(int commands) throws Exception {
		// The agent runs on its own thread while the test goes on. An exception ends that thread
		// and does not reach the test method.
		new Thread(() -> {
			try {
				// Only CreateCommon commands count toward the total. Every other command is
				// answered but not counted.
				for (int done = 0; done < commands;) {
					Response poll = admin.send("GET", BASE + "RequestCommand?AgentID=12", null, null, "Agent-Host-Name",
							"agent5.invalid", "Agent-OS-Name", "Linux");
					// A poll with no command is repeated at once, without a pause.
					if (!poll.body.contains("Command [id=")) {
						continue;
					}
					if (poll.body.contains("-UpgradeComponent Common")) {
						// A unit's tree has deleted SBO-COMMON, so when SINF is gone, the database
						// is made again.
						if ("0".equals(TenantsIT.run("SBO-COMMON", "sa", "Passw0rd",
								"SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = 'SINF'"))) {
							commonDatabase();
						}
						// The command text carries the task's token. The task is found by that
						// token, and its id is captured.
						String task = first(admin.get("Tasks?$filter=Token%20eq%20'" + first(poll.body, "task=([^,]+)")
								+ "'&$format=json").body, "Tasks\\((\\d+)\\)");
						// The task is marked Successful before the command is answered.
						admin.send("POST", BASE + "Tasks(" + task + ")", "{\"Status\":\"Successful\"}", "application/json",
								"X-HTTP-METHOD", "MERGE");
						done++;
					}
					// Every command is answered, with 64 for a -clientBitness command and success
					// for all others.
					admin.post("ResponseCommand", "CommandID", Integer.valueOf(first(poll.body, "Command \\[id=(\\d+)")),
							"AgentID", 12, "Result", LandscapeIT.payload(poll.body.contains("-clientBitness") ? "64" : "success"),
							"PayLoad", "");
				}
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}).start();
		// Waits up to about 15 seconds for the agent's workstation to be listed before the caller
		// starts its jobs.
		for (int i = 0; i < 30 && !admin.get("RetrieveWorkstations").body.contains("agent5.invalid"); i++) {
			Thread.sleep(500);
		}
	}

	/** The id of a database server. */
	static String instance(String name) throws Exception {
		// Database instances are looked up by name, such as localhost or 127.0.0.1.
		return first(admin.get("DatabaseInstances?$filter=Name%20eq%20'" + name + "'&$format=json").body, "DatabaseInstances\\((\\d+)\\)");
	}

	/** The id of a service unit. */
	static String unit(String name) throws Exception {
		// Service units are looked up by name, such as localhost or grouped.
		return first(admin.get("ServiceUnits?$filter=Name%20eq%20'" + name + "'&$format=json").body, "ServiceUnits\\((\\d+)\\)");
	}

	/** The id of the service unit of a tenant. */
	static String unitOf(String tenant) throws Exception {
		return first(admin.get("Tenants(" + tenant + ")/ServiceUnit").body, "ServiceUnits\\((\\d+)\\)");
	}

	/** The id of the tenant of a company database. */
	static String tenantOf(String company) throws Exception {
		// The pattern matches a TenantId followed by the company's name within the same JSON
		// object, because [^}]* cannot cross a closing brace.
		return first(admin.get("DatabaseInstances(" + instance("localhost") + ")/GetCompaniesInfo").body,
				"\"TenantId\" : (\\d+)[^}]*\"CompanyDatabaseName\" : \"" + company + "\"");
	}

}
