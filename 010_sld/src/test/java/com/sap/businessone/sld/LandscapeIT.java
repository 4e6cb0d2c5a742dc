/*
 * Integration tests that drive the running server's OData service through the shared admin client.
 * They upload, deploy, assign and configure extensions, follow tasks to their end, play an SLD
 * agent's polls and answers, and exercise components, shared folders, the web installer and HANA
 * database servers. startServer starts the server, writes a common database with one company over
 * JDBC, then reads the ids the service gives them. The static fields cache one upload, one
 * deployment and one assignment; extension(), deployment() and assignment() each build on the one
 * before and are synchronized, so tests share them in any order. waitFor polls a task each second,
 * up to a minute, and is the wait for all asynchronous work here.
 */
package com.sap.businessone.sld;

import static com.sap.businessone.sld.SldServerIT.BASE;
import static com.sap.businessone.sld.SldServerIT.admin;
import static com.sap.businessone.sld.SldServerIT.first;
import static com.sap.businessone.sld.SldServerIT.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.businessone.sld.SldServerIT.Response;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;


import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Extensions (upload, deploy, assign, properties), the task framework, the landscape (machines, SLD agents,
 * components, software repositories), shared folders and the installer's web mode, over HTTPS on the server
 * (started by SldServerIT). The
 * database server "localhost" (SQL Server stand-in) has a common database SBO-COMMON with one company,
 * SBODEMOUS, made here as the database server's own set-up would.
 */
class LandscapeIT {

	/**
	 * Registration text of every upload here. Its Deployment section declares ServiceUrl, and its
	 * Assignment section declares Color, limited to the valid values red and blue.
	 * extensionUpgradeFromFolder renames it and raises ExtVersion to make a package of its own.
	 */
	static final String ARD = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
			+ "<AddOnRegData SchemaVersion=\"3.0\" Type=\"LightAddOn\" ExtName=\"DemoExtension\" ExtVersion=\"1.0.0\""
			+ " Partner=\"ExampleVendor\" Partnernmsp=\"EXV\" DBType=\"BOTH\" ClientType=\"W\">\n"
			+ "<Version From=\"10.0\" To=\"10.1\"/>\n"
			+ "<Deployment><Property Name=\"ServiceUrl\" Value=\"http://localhost/demo\" Description=\"Where the add-on calls\""
			+ " Configurable=\"true\"/></Deployment>\n"
			+ "<Assignment><Property Name=\"Color\" Value=\"red\" Description=\"Colour\" Configurable=\"true\">"
			+ "<ValidValue DisplayValue=\"Red\" Value=\"red\"/><ValidValue DisplayValue=\"Blue\" Value=\"blue\"/></Property>"
			+ "</Assignment>\n"
			+ "<XApp Name=\"\" Path=\"\" FileName=\"\" PkgName=\"\"/>\n"
			+ "<AddOn Name=\"DemoExtension\"><x64 AddonExe=\"Demo.exe\" ExeDir=\"\" AddonSig=\"\"/></AddOn>\n"
			+ "</AddOnRegData>\n";

	/**
	 * Ids of the common database and of company SBODEMOUS as the service lists them; set once in
	 * startServer and built into later request bodies.
	 */
	static String commonDatabase;
	static String companyDatabase;
	/**
	 * Upload id filled by extension(); it stays null until a test first asks for it.
	 */
	static String extension;
	/**
	 * Deployment id read from the deploying task's ResourceID; the next field keeps that task's
	 * id, which tasks() inspects after it has ended.
	 */
	static String deployment;
	static String deploymentTask;

	@BeforeAll
	static void startServer() throws Exception {
		// The shared server starts first; the database folder property and the driver class
		// follow, before any JDBC connection below is opened.
		SldServerIT.startServer();
		// Database files are kept in db beside the server's tomcat folder.
		System.setProperty("standin.db.dir", new File(SldServerIT.tomcat.getParentFile(), "db").getAbsolutePath());
		Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
		// Runs the common tables script and three inserts in SBO-COMMON: a version row, one
		// localisation and the registration of company SBODEMOUS. The service then lists one
		// common and one company database.
		TenantsIT.sql("SBO-COMMON", TenantsIT.script("sbo-common-tables.sql"),
				"INSERT INTO SINF (Version, PatchLevel) VALUES (1000190, 0)",
				"INSERT INTO SLSD (Code, Name) VALUES ('US', 'USA')",
				"INSERT INTO SRGC (dbName, cmpName, LOC, versStr, dbUser) VALUES ('SBODEMOUS', 'Demo Company', 'USA', '1000190', 'sa')");
		String instance = SldServerIT.databaseInstance();
		// Keeps the number of the CommonDatabases(n) link in the listing, e.g. a body holding
		// CommonDatabases(5) gives "5"; the company's id is found the same way through a name
		// filter.
		commonDatabase = first(admin.get("DatabaseInstances(" + instance + ")/CommonDatabases?$format=json").body,
				"CommonDatabases\\((\\d+)\\)");
		companyDatabase = first(admin.get("CompanyDatabases?$filter=Name%20eq%20'SBODEMOUS'&$format=json").body,
				"CompanyDatabases\\((\\d+)\\)");
	}

	@AfterAll
	static void stopServer() throws Exception {
		SldServerIT.stopServer();
	}

	/** Extensions: a package with its .ard is uploaded to a common database; once deployed there, the same one again is refused. */
	@Test
	void extensionUpload() throws Exception {
		// extension() uploads once and keeps the trimmed body, so a plain number means the upload
		// answered with the new id.
		assertTrue(extension().matches("\\d+"), extension);
		Response extensions = admin.get("Extensions(" + extension + ")?$format=json");
		assertTrue(extensions.body.contains("\"Name\" : \"DemoExtension\""), extensions.body);
		// Deploying here makes the refusal below hold whatever order the tests run in, because the
		// same package is refused only once it is deployed.
		deployment();
		Response again = upload(commonDatabase);
		// The refusal carries code 90001 in compact JSON, with no spaces around the colon, unlike
		// the OData listings.
		assertTrue(again.body.contains("\"code\":\"90001\""), again.body);
	}

	/** Extensions: deployed to the common database by a task; its deployment property comes from the .ard. */
	@Test
	void extensionDeployment() throws Exception {
		// deployment() deploys on the first call and only returns the cached id afterwards.
		String id = deployment();
		Response deployment = admin.get("ExtensionDeployments(" + id + ")?$format=json");
		assertTrue(deployment.body.contains("\"Status\" : \"Installed\""), deployment.body);
		// Stage 2 reads ServiceUrl with the value declared in the Deployment section of ARD.
		assertEquals("http://localhost/demo", value(admin.post("GetExtensionProperty", "ExtensionId",
				Integer.valueOf(extension), "CompanyDBName", "SBODEMOUS", "Stage", 2, "Name", "ServiceUrl"),
				"GetExtensionProperty"));
	}

	/** Extensions: a deployed extension is upgraded by a package whose files sit in a folder without folder entries. */
	@Test
	void extensionUpgradeFromFolder() throws Exception {
		// A separate extension name keeps this upgrade away from the DemoExtension that the other
		// tests share.
		String ard = ARD.replace("DemoExtension", "FolderExtension");
		// The upload answers with the new extension's id; the executable's content is just the two
		// characters MZ.
		String id = SldServerIT.uploadExtension(commonDatabase, "Folder.ard", ard, "Demo.exe", "MZ").body.trim();
		// Deploys it first, as the upgrade below acts on a deployed extension.
		assertEquals("Successful", waitFor(task(admin.post("CreateExtensionDeploymentAync", "ExtensionDeploymentParameter",
				new Raw("{\"ExtensionID\":" + id + ",\"CommonDatabaseID\":" + commonDatabase + "}")))));
		// The zip's only entry is pkg/Folder.ard; there is no entry for the pkg/ folder itself,
		// which is the case under test.
		java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
		try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(zip)) {
			out.putNextEntry(new java.util.zip.ZipEntry("pkg/Folder.ard"));
			// Same .ard with ExtVersion 1.0.1, so the check at the end can tell that the upgrade
			// took place.
			out.write(ard.replace("ExtVersion=\"1.0.0\"", "ExtVersion=\"1.0.1\"").getBytes(StandardCharsets.UTF_8));
		}
		// Multipart body built by hand: a boundary made from the clock, one part named file
		// holding ext.zip, then the closing boundary with its two trailing dashes.
		String boundary = "----sld" + System.nanoTime();
		java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"ext.zip\"\r\n"
				+ "Content-Type: application/zip\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(zip.toByteArray());
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		// Posts to file/upgrade/<common database id>/none and asks for a text/plain answer.
		Response upgrade = admin.send("POST", BASE + "file/upgrade/" + commonDatabase + "/none", body.toByteArray(),
				"multipart/form-data; boundary=" + boundary, "Accept", "text/plain");
		assertEquals(200, upgrade.status, upgrade.body);
		Response extension = admin.get("Extensions(" + id + ")?$format=json");
		// The extension keeps its id and now reports version 1.0.1.
		assertTrue(extension.body.contains("\"Version\" : \"1.0.1\""), extension.body);
	}

	/** Extensions: the deployment is assigned to a company database by a task. */
	@Test
	void extensionAssignment() throws Exception {
		// assignment() deploys if needed and assigns the shared deployment to SBODEMOUS once per
		// run.
		assignment();
		Response assignments = admin.get("ExtensionDeployments(" + deployment + ")/Assignments?$format=json");
		assertTrue(assignments.body.contains("\"Enabled\" : true"), assignments.body);
	}

	/** Extensions: an assignment property is read and set; a value outside its valid values and an unknown stage are refused. */
	@Test
	void extensionProperties() throws Exception {
		// Color is an Assignment property, so the assignment must exist before Stage 1 can address
		// it.
		assignment();
		Integer id = Integer.valueOf(extension);
		// blue is one of Color's ValidValue entries, so it is stored and answered 204 with no
		// body.
		assertEquals(204, admin.post("SetExtensionProperty", "ExtensionId", id, "CompanyDBName", "SBODEMOUS",
				"Stage", 1, "Name", "Color", "Value", "blue").status);
		// green is neither red nor blue, so it is refused with 400 and code 90011, and the stored
		// value stays blue, as read next.
		Response invalid = admin.post("SetExtensionProperty", "ExtensionId", id, "CompanyDBName", "SBODEMOUS",
				"Stage", 1, "Name", "Color", "Value", "green");
		assertEquals(400, invalid.status, invalid.body);
		assertTrue(invalid.body.contains("\"code\" : \"90011\""), invalid.body);
		assertEquals("blue", value(admin.post("GetExtensionProperty", "ExtensionId", id, "CompanyDBName", "SBODEMOUS",
				"Stage", 1, "Name", "Color"), "GetExtensionProperty"));
		// Stage 3 is answered 404 with code 90010.
		Response stage = admin.post("GetExtensionProperty", "ExtensionId", id, "CompanyDBName", "SBODEMOUS",
				"Stage", 3, "Name", "Color");
		assertEquals(404, stage.status, stage.body);
		assertTrue(stage.body.contains("\"code\" : \"90010\""), stage.body);
		// The proxy reports the Partner attribute of the .ard as Vendor; an id that no extension
		// has gives 404 with code 500.
		assertTrue(admin.get("GetExtensionProxy?ExtensionID=" + id).body.contains("\"Vendor\" : \"ExampleVendor\""));
		Response unknown = admin.get("GetExtensionProxy?ExtensionID=99999");
		assertEquals(404, unknown.status, unknown.body);
		assertTrue(unknown.body.contains("\"code\" : \"500\""), unknown.body);
	}

	/**
	 * Tasks: one that fails (no such common database); a finished task's properties and result; cancelling it is
	 * refused; a task context committed and run; an unknown context refused.
	 */
	@Test
	void tasks() throws Exception {
		// No common database has id 99999, so the deployment task is created but ends Failed; its
		// resource type is still Extension.
		String task = task(admin.post("CreateExtensionDeploymentAync", "ExtensionDeploymentParameter",
				new Raw("{\"ExtensionID\":" + extension() + ",\"CommonDatabaseID\":99999}")));
		assertEquals("Failed", waitFor(task));
		Response failed = admin.get("Tasks(" + task + ")?$format=json");
		assertTrue(failed.body.contains("\"ResourceType\" : \"Extension\""), failed.body);
		// Ensures a successful deployment task exists, so the root level listing holds a
		// Successful CreateExtDeployment and deploymentTask names it.
		deployment();
		Response tasks = admin.get("TasksRootLevel?$filter=TaskType%20eq%20'CreateExtDeployment'&$format=json");
		assertTrue(tasks.body.contains("\"Status\" : \"Successful\""), tasks.body);
		String done = deploymentTask;
		// GetTaskProperties answers status and progress joined by a comma.
		assertEquals("Successful,100", first(admin.get("Tasks(" + done + ")/GetTaskProperties").body,
				"\"GetTaskProperties\" : \"([^\"]*)\""));
		assertTrue(value(admin.get("Tasks(" + done + ")/GetResult"), "GetResult").startsWith("Successful"));
		// A task that has already ended cannot be cancelled: code 300.
		Response cancel = admin.post("Tasks(" + done + ")/CancelTask");
		assertTrue(cancel.body.contains("\"code\" : \"300\""), cancel.body);
		// a task context is committed as a task of its own and run
		String context = value(admin.post("Tasks/CreateTaskContext", "TaskContextName", "landscape"), "CreateTaskContext");
		// CommitTaskContext answers with the id of the task that runs the context, which waitFor
		// follows to Successful.
		assertEquals("Successful", waitFor(value(admin.post("Tasks/CommitTaskContext", "TaskContextID", context),
				"CommitTaskContext")));
		// An id that CreateTaskContext never gave out is refused with code 314.
		Response unknown = admin.post("Tasks/CommitTaskContext", "TaskContextID", "no-such-context");
		assertTrue(unknown.body.contains("\"code\" : \"314\""), unknown.body);
	}

	/** Landscape: the server's machine, its SLD agent (none runs here: offline), components and repositories. */
	@Test
	void landscapeMachinesAndAgents() throws Exception {
		Response machines = admin.get("Machines?$filter=Hostname%20eq%20'localhost'&$format=json");
		assertTrue(machines.body.contains("\"Hostname\" : \"localhost\""), machines.body);
		// The id of machine localhost identifies it among the agent statuses.
		String machine = first(machines.body, "Machines\\((\\d+)\\)");
		Response agents = admin.post("GetAllSldAgentStatus");
		// The agent statuses come back as a JSON string inside the answer, so the match carries
		// escaped quotes.
		assertTrue(agents.body.contains("\\\"MachineId\\\":\\\"" + machine + "\\\",\\\"MachineStatus\\\":\\\"Available\\\","
				+ "\\\"SLDAgentStatus\\\":\\\"Offline\\\""), agents.body);
		assertEquals(200, admin.post("GetAllMachinesComponents").status);
		assertTrue(admin.post("GetRepositoriesObject").body.contains("B1SharedFolders"));
		assertEquals(200, admin.get("GetSoftwareRepository").status);
		// A repository on a host that cannot be reached is refused with code 513.
		Response repository = admin.post("AddSoftwareRepository", "RootUri", "//nohost.example/repo", "WizardUri", "",
				"UserName", "u", "UserPassword", "p", "Version", "1000190", "HanaEnabled", false, "SqlEnabled", true);
		assertTrue(repository.body.contains("\"code\" : \"513\""), repository.body);
	}

	/**
	 * SLD agents: an agent on another machine polls for commands (which registers it and its machine), answers
	 * the one the server sends it and reports its machine's status.
	 */
	@Test
	void sldAgentPollsForCommandsAndReportsStatus() throws Exception {
		String command = null;
		// Polls as agent 8 from agent2.invalid up to 20 times, 500 ms apart (about 10 s), until
		// the server hands out the client bitness command. The first poll registers the agent and
		// its machine.
		for (int i = 0; i < 20 && command == null; i++) {
			Response poll = admin.send("GET", BASE + "RequestCommand?AgentID=8", null, null,
					"Agent-Host-Name", "agent2.invalid", "Agent-OS-Name", "Linux");
			assertEquals(200, poll.status, poll.body);
			if (poll.body.contains("cmd=SBOClientHelper -clientBitness")) {
				// The command id is read from the command text, e.g. Command [id=17 gives 17.
				command = first(poll.body, "Command \\[id=(\\d+)");
			} else {
				Thread.sleep(500);
			}
		}
		assertTrue(command != null, "no command for the agent");
		// Result is Base64 with '*' for '='; for example, 64 encodes to NjQ= and is sent as NjQ*.
		String bitness = java.util.Base64.getEncoder().encodeToString("64".getBytes(StandardCharsets.UTF_8)).replace('=', '*');
		assertEquals("true", value(admin.post("ResponseCommand", "CommandID", Integer.valueOf(command), "AgentID", 8,
				"Result", bitness, "PayLoad", ""), "ResponseCommand"));
		// A command id with nothing pending for the agent answers false.
		assertEquals("false", value(admin.post("ResponseCommand", "CommandID", 99999, "AgentID", 8, "Result", bitness,
				"PayLoad", ""), "ResponseCommand"));
		Response workstations = admin.get("RetrieveWorkstations");
		assertTrue(workstations.body.contains("\"Hostname\" : \"agent2.invalid\""), workstations.body);

		// 4194304 of 8388608 KB used, so the machine log shows 4194304 / 8388608 = 50.0%.
		String status = "{\"CPUInfo\":{\"CpuMhz\":2400,\"TotalUserTime\":\"12\"},\"MEMInfo\":{\"TotalMemoryInMB\":8192,"
				+ "\"TotalMemoryInKB\":8388608,\"UsedMemoryInKB\":4194304},\"RestartRequired\":false}";
		// Same encoding as payload(): '-' and '_' replace '+' and '/', and '*' replaces the
		// padding.
		String payload = java.util.Base64.getEncoder().encodeToString(status.getBytes(StandardCharsets.UTF_8))
				.replace('+', '-').replace('/', '_').replace('=', '*');
		// The status goes under MachineId 8, the same number the agent polled with.
		assertEquals(204, admin.post("AddLogicalMachineStatusLog", "MachineId", 8, "PayLoad", payload).status);
		Response machine = admin.get("Machines?$filter=Hostname%20eq%20'agent2.invalid'&$format=json");
		// The OS type comes from the Agent-OS-Name header of the poll.
		assertTrue(machine.body.contains("\"OsType\" : \"Linux\""), machine.body);
		Response logs = admin.get("MachineLogs?$format=json");
		assertTrue(logs.body.contains("\"MemUtilization\" : \"50.0%\""), logs.body);
	}

	/**
	 * SLD agents: an agent on this machine (registered by its poll) is reported available by CheckSLDAgentStatus; a
	 * generic task whose command it answers without a result fails with the agent's answer in its result.
	 */
	@Test
	void sldAgentStatusAndGenericTaskResult() throws Exception {
		// This machine's own host name, so the agent registered by the poll is the one
		// CheckSLDAgentStatus looks up.
		String host = java.net.InetAddress.getLocalHost().getHostName();
		String task = null;
		// Up to 30 polls as agent 11, 500 ms apart; the status check and RunGenericTask run once,
		// after the first poll has registered the agent.
		for (int i = 0; i < 30; i++) {
			Response poll = admin.send("GET", BASE + "RequestCommand?AgentID=11", null, null,
					"Agent-Host-Name", host, "Agent-OS-Name", "Linux");
			if (task == null) {
				Response status = admin.get("CheckSLDAgentStatus?Hostname='" + host + "'");
				assertTrue(status.body.contains("\"Content\" : \"The SLD agent on " + host + " is available.\""), status.body);
				task = value(admin.post("RunGenericTask"), "RunGenericTask");
			}
			// Every command received is answered: the bitness command with 64, any other with
			// success, Base64 with '*' for '='.
			if (poll.body.contains("cmd=")) {
				String answer = poll.body.contains("-clientBitness") ? "64" : "success";
				admin.post("ResponseCommand", "CommandID", Integer.valueOf(first(poll.body, "Command \\[id=(\\d+)")),
						"AgentID", 11, "Result", java.util.Base64.getEncoder()
								.encodeToString(answer.getBytes(StandardCharsets.UTF_8)).replace('=', '*'), "PayLoad", "");
			}
			// The loop ends once the generic command itself has been answered.
			if (poll.body.contains("cmd=GenericCommand")) {
				break;
			}
			Thread.sleep(500);
		}
		// The answer success is no result for the generic command, so the task fails and its
		// result text ends with that answer.
		assertEquals("Failed", waitFor(task));
		assertEquals("Failed:The command on the machine did not return a result: success",
				value(admin.get("Tasks(" + task + ")/GetResult"), "GetResult"));
	}

	/**
	 * Installer in web mode: the landscape designer runs InstallWizard's agent bootstrap for a machine that is
	 * not here; the wizard stops at its repository page. A second wizard for the machine is a conflict; an
	 * unknown configuration is refused.
	 */
	@Test
	void installerWebModeThroughLandscapeDesigner() throws Exception {
		// Starts the bootstrap configuration for a host outside the landscape; the wizard stops at
		// Repository Preparation with its hint.
		Response page = admin.post("InitWizard", "Hostname", "nohost.invalid", "Configuration",
				"WebAgentConfiguration#Bootstrap", "ConfigData", "{}");
		assertTrue(page.body.contains("Repository Preparation"), page.body);
		assertTrue(page.body.contains("Correct the repository settings and try again."), page.body);
		Response again = admin.post("InitWizard", "Hostname", "nohost.invalid", "Configuration",
				"WebAgentConfiguration#Bootstrap", "ConfigData", "{}");
		// While the first wizard for the host is open, a second one is answered with a conflict
		// event, escaped inside the body.
		assertTrue(again.body.contains("\\\"type\\\":\\\"conflict\\\""), again.body);
		// Raw keeps the quoted string as written; its content is the escaped close event with
		// empty data and source.
		Raw close = new Raw("\"{\\\"data\\\":{},\\\"event\\\":{\\\"type\\\":\\\"close\\\",\\\"source\\\":\\\"\\\"}}\"");
		assertEquals("", value(admin.post("CloseWizard", "Hostname", "nohost.invalid", "Data", close), "CloseWizard"));
		// After the close, an unknown configuration name is refused with code 101, and closing
		// again still answers 200.
		Response unknown = admin.post("InitWizard", "Hostname", "nohost.invalid", "Configuration", "NoSuchConfiguration",
				"ConfigData", "{}");
		assertTrue(unknown.body.contains("\"code\" : \"101\""), unknown.body);
		assertEquals(200, admin.post("CloseWizard", "Hostname", "nohost.invalid", "Data", close).status);
	}

	/**
	 * Landscape: an analytics server and a UAP service are deleted with the detail row their component wrote
	 * into the server's database (ComponentDetails).
	 */
	@Test
	void componentsDeletedWithTheirDetails() throws Exception {
		// The localhost machine that OperationsIT adds if missing; both components are linked to
		// it.
		String machine = OperationsIT.machine();
		// Each pair names an entity set and the name that goes into ComponentDetails.SPType and
		// into its <name>_Id column.
		for (String[] each : new String[][] { { "AnalyticsServices", "B1ahServer" }, { "UAPServices", "UAPService" } }) {
			// Both ids come from ReserveIDs: one for the component and one for its detail row.
			String id = OperationsIT.reserveId();
			String detail = OperationsIT.reserveId();
			Response created = admin.send("POST", BASE + each[0], "{\"ID\":" + id + ",\"Name\":\"" + each[1]
					+ "\",\"Machine\":{\"__metadata\":{\"uri\":\"" + BASE + machine + "\"}}}", "application/json");
			assertEquals(201, created.status, created.body);
			try (Connection sld = DriverManager.getConnection("jdbc:sqlserver://localhost;databaseName=SLDModel.SLDData",
					"sldadmin", "sldadmin")) {
				// The detail row is written directly into the server's database and points at the
				// new component through B1ahServer_Id or UAPService_Id.
				sld.createStatement().execute("INSERT INTO ComponentDetails (ID, SPType, " + each[1] + "_Id) VALUES ("
						+ detail + ", '" + each[1] + "', " + id + ")");
				// Deleting the component must take the detail row with it: afterwards the
				// component answers 404 and no row with the detail id is left.
				Response deleted = admin.send("DELETE", BASE + each[0] + "(" + id + ")", null, null);
				assertEquals(200, deleted.status, deleted.body);
				assertEquals(404, admin.get(each[0] + "(" + id + ")").status);
				ResultSet left = sld.createStatement().executeQuery("SELECT COUNT(*) FROM ComponentDetails WHERE ID = " + detail);
				left.next();
				assertEquals(0, left.getInt(1));
			}
		}
	}

	/** Shared folders: a share of a machine that is not here is not accessible; a local path is no share address. */
	@Test
	void sharedFolders() throws Exception {
		// The Java literal yields the JSON value \\nohost.invalid\b1_shr, a share that cannot be
		// reached, refused with 514.
		Response remote = admin.send("POST", BASE + "SharedFolders",
				"{\"URI\":\"\\\\\\\\nohost.invalid\\\\b1_shr\",\"Status\":\"Active\"}", "application/json");
		assertTrue(remote.body.contains("\"code\" : \"514\""), remote.body);
		Response local = admin.send("POST", BASE + "SharedFolders", "{\"URI\":\"/tmp\",\"Status\":\"Active\"}",
				"application/json");
		// A local folder path is no share address: code 513.
		assertTrue(local.body.contains("\"code\" : \"513\""), local.body);
		// Neither attempt stored a folder.
		assertEquals("0", admin.get("SharedFolders/$count").body.trim());
		assertEquals(200, admin.get("SBOSharedFolders").status);
	}

	/**
	 * Uploads at most once and keeps the trimmed body as the id; synchronized so concurrent tests
	 * share one upload.
	 */
	static synchronized String extension() throws Exception {
		if (extension == null) {
			Response upload = upload(commonDatabase);
			assertEquals(200, upload.status, upload.body);
			extension = upload.body.trim();
		}
		return extension;
	}

	/**
	 * Deploys the shared extension once; the task must succeed, and its ResourceID becomes the
	 * deployment id.
	 */
	static synchronized String deployment() throws Exception {
		if (deployment == null) {
			String task = task(admin.post("CreateExtensionDeploymentAync", "ExtensionDeploymentParameter",
					new Raw("{\"ExtensionID\":" + extension() + ",\"CommonDatabaseID\":" + commonDatabase + "}")));
			assertEquals("Successful", waitFor(task));
			deploymentTask = task;
			deployment = first(admin.get("Tasks(" + task + ")?$format=json").body, "\"ResourceID\" : (\\d+)");
		}
		return deployment;
	}

	/**
	 * True once the shared deployment is assigned to SBODEMOUS; only assignment() reads and sets
	 * it.
	 */
	static boolean assigned;

	/**
	 * Assigns once, on top of deployment(), so the assignment tests need not know whether others
	 * ran first.
	 */
	static synchronized void assignment() throws Exception {
		if (!assigned) {
			String task = task(admin.post("CreateExtensionAssignmentAync", "ExtensionAssignmentParameter",
					new Raw("{\"ExtensionDeploymentId\":" + deployment() + ",\"CompanyDBId\":" + companyDatabase + "}")));
			assertEquals("Successful", waitFor(task));
			assigned = true;
		}
	}

	/** The task a ...Aync function answers with. */
	static String task(Response response) {
		// An async call answers 200 with the task entity; the first "ID" : n in the body is the
		// task id.
		assertEquals(200, response.status, response.body);
		return first(response.body, "\"ID\" : (\\d+)");
	}

	/** The status of the task once it has ended (at most a minute). */
	static String waitFor(String task) throws Exception {
		// Polls once a second, up to 60 times. Successful, Failed and Cancelled end the wait, and
		// any other status keeps it going.
		for (int i = 0; i < 60; i++) {
			String status = first(admin.get("Tasks(" + task + ")?$format=json").body, "\"Status\" : \"(\\w+)\"");
			if (status.matches("Successful|Failed|Cancelled")) {
				return status;
			}
			Thread.sleep(1000);
		}
		// A task still open after about a minute fails the test instead of returning a status that
		// is not final.
		throw new AssertionError("task " + task + " did not end");
	}

	static Response upload(String common) throws Exception {
		// Same file names and ARD on every call, so a second call sends the identical package.
		return SldServerIT.uploadExtension(common, "Demo.ard", ARD, "Demo.exe", "MZ");
	}

	/** A JSON value written as it is (an object parameter). */
	static final class Raw {
		/**
		 * Text that toString returns unchanged.
		 */
		final String json;

		Raw(String json) {
			this.json = json;
		}

		@Override
		public String toString() {
			return json;
		}
	}

	/**
	 * HANA database servers: one on the HANA stand-in (its common schema SBOCOMMON with one company, as the database
	 * server's own set-up holds them) is added, its companies are listed (the server's HANA platform writes the
	 * landscape rows there); the company's tenant does not keep the server from being deleted.
	 */
	@Test
	void hanaDatabaseServerAddedListedAndDeleted() throws Exception {
		// Loads the HANA driver; hana("SYSTEM") with no statements only makes sure the SYSTEM
		// schema exists.
		Class.forName("com.sap.db.jdbc.Driver");
		hana("SYSTEM");
		// SBOCOMMON gets the common tables, the SEVT_S sequence and the same three rows as
		// SBO-COMMON, with CURRENT_USER as the company's database user.
		hana("SBOCOMMON", TenantsIT.script("sbo-common-tables.sql"), "CREATE SEQUENCE SEVT_S",
				"INSERT INTO [SINF] ([Version], [PatchLevel]) VALUES (1000190, 0)",
				"INSERT INTO [SLSD] ([Code], [Name]) VALUES ('US', 'USA')",
				"INSERT INTO [SRGC] ([dbName], [cmpName], [LOC], [versStr], [dbUser]) VALUES ('SBOHANAUS', 'HANA Company', 'USA', '1000190', CURRENT_USER)");
		hana("SBOHANAUS", TenantsIT.script("sbo-company-tables.sql"));
		// Adds the database server; the answer's whole DatabaseInstances(n) link is kept as the
		// path for later calls.
		Response added = admin.post("AddDatabaseInstance", "DBInstance", "localhost:30015", "ServerType", "HANADB",
				"Username", "SYSTEM", "Password", "manager", "CommonDB", "SBOCOMMON", "IsTLSEnabled", "false", "EnableMerge", "false");
		assertEquals(200, added.status, added.body);
		String instance = first(added.body, "(DatabaseInstances\\(\\d+\\))");
		// With Refresh on, SBOHANAUS is listed, and a tenant holding it shows in the Tenants
		// listing.
		Response companies = admin.post(instance + "/GetCurrentUserCompanyDatabases", "Refresh", true);
		assertTrue(companies.body.contains("\"Name\" : \"SBOHANAUS\""), companies.body);
		assertTrue(admin.get("Tenants?$expand=CompanyDatabase&$format=json").body.contains("\"Name\" : \"SBOHANAUS\""));
		// Deletion succeeds although that tenant exists; the instance then answers 404 and the
		// tenant is gone.
		assertEquals("true", value(admin.post("DeleteDatabaseInstance", "DBInstance", "localhost:30015"), "DeleteDatabaseInstance"));
		assertEquals(404, admin.get(instance).status);
		assertFalse(admin.get("Tenants?$expand=CompanyDatabase&$format=json").body.contains("SBOHANAUS"));
	}

	/** SLD agents: a machine's detection of four components and its status logs, read back by date range. */
	@Test
	void sldAgentStoresComponentsAndStatusLogs() throws Exception {
		// The poll registers agent 10 with its machine agent4.invalid; the logs below are filed
		// under MachineId 10.
		assertEquals(200, admin.send("GET", BASE + "RequestCommand?AgentID=10", null, null, "Agent-Host-Name",
				"agent4.invalid", "Agent-OS-Name", "Linux").status);
		StringBuilder detection = new StringBuilder();
		for (int i = 1; i <= 4; i++) {
			// Four Component elements, part1 to part4 named Part 1 to Part 4, each with
			// configuration 1.0.
			detection.append("<Component><Id>part").append(i).append("</Id><Name>Part ").append(i)
					.append("</Name><ConfigParam>1.0</ConfigParam></Component>\n");
		}
		assertEquals(204, admin.post("AddComponentDetectionLog", "MachineId", 10, "PayLoad", payload(detection.toString())).status);
		Response components = admin.post("GetAllMachinesComponents");
		for (int i = 1; i <= 4; i++) {
			assertTrue(components.body.contains("Part " + i), components.body);
		}
		// Logged twice, so the data file below holds two lines for the host.
		String status = "{\"CPUInfo\":{\"CpuMhz\":2400,\"TotalUserTime\":\"12\"},\"MEMInfo\":{\"TotalMemoryInMB\":8192,"
				+ "\"TotalMemoryInKB\":8388608,\"UsedMemoryInKB\":2097152},\"RestartRequired\":false}";
		for (int i = 0; i < 2; i++) {
			assertEquals(204, admin.post("AddLogicalMachineStatusLog", "MachineId", 10, "PayLoad", payload(status)).status);
		}
		String machine = first(admin.get("Machines?$filter=Hostname%20eq%20'agent4.invalid'&$format=json").body,
				"(Machines\\(\\d+\\))");
		// Date range written as x<from>-<to>x, wide enough to hold both logs.
		Response logs = admin.send("POST", BASE + machine + "/GetAgentDataFile?data=x01/01/2000-12/31/2099x", null, null);
		// Counts the host name followed by a comma. Limit -1 keeps trailing empty pieces, so
		// a,agent4.invalid,b,agent4.invalid, splits into a, and b, and "" and counts 2.
		assertEquals(2, logs.body.split("agent4.invalid,", -1).length - 1, logs.body);
	}

	/**
	 * Tenants on this (Linux) machine: a new company's tenant reads the service unit's upgrade wizard on the share
	 * through the Linux share handler, which mounts the share (not reachable here) instead of reading its address as
	 * a folder of this machine.
	 */
	@Test
	void tenantCreationGoesToTheShareOnLinux() throws Exception {
		// Finds the service unit named localhost.
		String unit = first(admin.get("ServiceUnits?$filter=Name%20eq%20'localhost'&$format=json").body, "ServiceUnits\\((\\d+)\\)");
		// Three reserved ids for a group, a licence server and a package repository, written
		// directly into the server's database.
		String group = OperationsIT.reserveId();
		String licence = OperationsIT.reserveId();
		String repository = OperationsIT.reserveId();
		try (Connection sld = DriverManager.getConnection("jdbc:sqlserver://localhost;databaseName=SLDModel.SLDData",
				"sldadmin", "sldadmin"); Statement statement = sld.createStatement()) {
			statement.execute("INSERT INTO Grps (ID, Name) VALUES (" + group + ", 'Unit localhost')");
			statement.execute("INSERT INTO LicenseServers (ID, Name, AccessURL) VALUES (" + licence + ", 'licence', 'https://localhost')");
			// The SQL literal holds single backslashes: the wizard lies at
			// \\localhost\b1_shr\wizard.
			statement.execute("INSERT INTO B1InstallationPackageRepositories (ID, UpgradeWizardURI) VALUES (" + repository
					+ ", '\\\\localhost\\b1_shr\\wizard')");
			// Links the service unit to all three rows, so tenant creation on it reaches the
			// repository.
			statement.execute("UPDATE HostingUnits SET Grp_Id = " + group + ", LicenseServer_Id = " + licence
					+ ", InstallationPackageRepository_Id = " + repository + " WHERE ID = " + unit);
		}
		Response created = admin.send("POST", BASE + "Tenants/CreateTenantAsync", "{\"Tenant\":{\"CustomerID\":"
				+ TenantsIT.customer() + ",\"ServiceUnit\":{\"ID\":" + unit + "},\"CompanyDatabase\":{\"Name\":\"SBONEWCO\","
				+ "\"CompanyName\":\"New Co\",\"DefaultLang\":\"3\"},\"Users\":[]}}", "application/json");
		// Creation fails with code 3332, and the answer does not name b1_shr.
		assertTrue(created.body.contains("\"code\" : \"3332\""), created.body);
		assertFalse(created.body.contains("b1_shr"), created.body);
	}

	/** Runs statements of a schema file of the server core (SQL Server dialect) in a schema of the HANA stand-in. */
	static void hana(String schema, Object... statements) throws Exception {
		// Each call opens its own connection as SYSTEM, creates the schema if needed and makes it
		// current, so the statements run in it.
		try (Connection connection = DriverManager.getConnection("jdbc:sap://localhost:30015", "SYSTEM", "manager");
				Statement statement = connection.createStatement()) {
			statement.execute("CREATE SCHEMA IF NOT EXISTS " + schema);
			statement.execute("SET SCHEMA " + schema);
			for (Object each : statements) {
				// Each argument is a String or a String[] of a script's statements; blank ones are
				// skipped.
				for (String one : each instanceof String[] ? (String[]) each : new String[] { (String) each }) {
					if (!one.trim().isEmpty()) {
						// Rewrites SQL Server syntax: [TmSp_...] names lose their brackets first,
						// then other [ and ] become double quotes, e.g. [SINF] becomes "SINF", and
						// INT IDENTITY becomes HANA's identity clause. Reversed, the TmSp_ names
						// would already be quoted.
						statement.execute(one.replaceAll("\\[(TmSp_\\w+)\\]", "$1").replace('[', '"').replace(']', '"')
								.replace("INT IDENTITY", "INT GENERATED BY DEFAULT AS IDENTITY"));
					}
				}
			}
		}
	}

	/** An agent's payload: Base64 with '-', '_' and '*' for '+', '/' and '='. */
	static String payload(String text) {
		// Example: 64 is NjQ= in standard Base64 and is sent as NjQ*.
		return java.util.Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)).replace('+', '-')
				.replace('/', '_').replace('=', '*');
	}
}
