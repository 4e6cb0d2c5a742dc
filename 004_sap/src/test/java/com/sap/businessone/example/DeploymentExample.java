/*
 * Registers a company and then runs three content deployments against it through the same factory
 * calls a host application uses, printing a one-line summary or failure for each. registerCompany
 * prepares the model server's catalog rows and the company schema, and returns the schema name
 * that every later method opens its connections with. Each deploy method first stages its input: a
 * zipped package row in OWPK, a zip file under catalina.home, or the OHMM row seeded at
 * registration. It then calls the deployer and reads back what was written. The company tables
 * must exist before any deploy method runs, which is why main calls registerCompany first.
 */
package com.sap.businessone.example;

import com.sap.businessone.HostSetup;
import com.sap.businessone.config.CompanyConfig;
import com.sap.businessone.content.ContentCategory;
import com.sap.businessone.content.ContentDeployer;
import com.sap.businessone.content.ContentDeployerFactory;
import com.sap.businessone.cr.deployment.object.ReportItem;
import com.sap.businessone.dashboard.DashboardManager;
import com.sap.businessone.dashboard.deployment.DashboardMetaInfo;
import com.sap.businessone.dashboard.deployment.DashboardPackage;
import com.sap.businessone.dataconnection.DataSourceManager;
import com.sap.businessone.model.renew.config.DeployConfig;
import com.sap.businessone.model.renew.instance.ModelDeployerFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Base64;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Plays the host web application's part for the content jobs of this module: it registers a
 * company (source server and company in the COMMON configuration, the company database with the
 * tables the jobs use), then deploys a dashboard package, the report package and a model package
 * the way the host does, and prints what each job did.
 */
public class DeploymentExample {
	/**
	 * Server and company names under which registerCompany looks up the company or adds it.
	 */
	public static final String SERVER = "b1host";
	public static final String COMPANY = "SBODEMOUS";
	/**
	 * AbsEntry of the OWPK row that deployDashboardPackage replaces and hands to the dashboard
	 * deployer.
	 */
	public static final int DASHBOARD_PACKAGE = 1;
	/**
	 * DocEntry of the OHMM row that registerCompany seeds as row 2. It is a String because it is
	 * both passed to DeployConfig and appended to SQL text.
	 */
	public static final String MODEL_PACKAGE = "2";

	/**
	 * The jobs run in order. report prints the failure of a job without stopping the next one, so
	 * the model status is still printed when the model deployment throws.
	 */
	public static void main(String[] args) throws Exception {
		String schema = registerCompany();
		System.out.println("company schema: " + schema);
		report("dashboard", () -> deployDashboardPackage(schema));
		report("report", () -> deployReportPackage(schema));
		report("model", () -> deployModelPackage(schema));
		System.out.println("model package status: " + modelPackageStatus(schema));
	}

	/**
	 * A deployment step that returns its summary line. Unlike Supplier, it may throw checked
	 * exceptions.
	 */
	interface Job {
		String run() throws Exception;
	}

	/**
	 * Catching Throwable rather than Exception also keeps errors such as a missing class in one
	 * deployer from ending main before the later jobs run.
	 */
	private static void report(String name, Job job) {
		try {
			System.out.println(name + " deployment: " + job.run());
		} catch (Throwable t) {
			System.out.println(name + " deployment failed: " + t);
		}
	}

	/** Source server and company in COMMON, and the company database's tables; answers the schema. */
	public static synchronized String registerCompany() throws Exception {
		// The id returned here is the key for the company lookup and registration below.
		int sid = HostSetup.sourceServerId(SERVER);
		// catalog views of the HANA server that the model deployer reads (the stand-in database has none)
		HostSetup.execute(HostSetup.IMCE_URL, HostSetup.IMCE_USER, HostSetup.IMCE_PASSWORD,
				"CREATE TABLE IF NOT EXISTS \"SYSTEM\".\"M_HOST_INFORMATION\" (\"KEY\" NVARCHAR(64), \"VALUE\" NVARCHAR(256))",
				"DELETE FROM \"SYSTEM\".\"M_HOST_INFORMATION\"",
				"INSERT INTO \"SYSTEM\".\"M_HOST_INFORMATION\" VALUES ('sid', 'HDB'), ('net_publicname', 'localhost'), ('sapsystem', '00')",
				"CREATE SCHEMA IF NOT EXISTS \"SYS\"",
				"CREATE OR REPLACE VIEW \"SYS\".\"PROCEDURES\" AS SELECT ROUTINE_SCHEMA AS SCHEMA_NAME, ROUTINE_NAME AS PROCEDURE_NAME FROM INFORMATION_SCHEMA.ROUTINES");
		// An existing registration is reused, so repeated calls from main and from the test's
		// @BeforeAll get the same schema. Only an unknown company is added.
		CompanyConfig companies = new CompanyConfig();
		String schema = companies.getSchemaName(sid, COMPANY);
		if (schema == null) {
			schema = companies.addCompany(sid, COMPANY);
		}
		try (Connection conn = DataSourceManager.getSQLServerConnection(schema); Statement stmt = conn.createStatement()) {
			// CINF marks a prepared company database. When it exists, the views, tables,
			// procedures and seed rows below are taken as present and the whole block is skipped,
			// so repeated calls do not fail on CREATE statements that lack IF NOT EXISTS.
			if (!hasTable(conn, "CINF")) {
				// the catalog view of SQL Server that the content deployers read (the stand-in database has none)
				stmt.execute("CREATE SCHEMA sys");
				// Every routine in the database is listed as a procedure of type 'P', so the two
				// aliases created below appear as procedures to whatever reads sys.objects.
				stmt.execute("CREATE VIEW sys.objects AS SELECT ROUTINE_NAME AS name, 'P' AS type FROM INFORMATION_SCHEMA.ROUTINES");
				// The script is split on semicolons into single statements, so it must contain no
				// semicolon other than statement ends. Blank pieces, such as the text after the
				// last semicolon, are not executed.
				for (String sql : companyTables().split(";")) {
					if (!sql.trim().isEmpty()) {
						stmt.execute(sql);
					}
				}
				// the report procedures of the company database, as the stand-in database can hold them (Java aliases)
				stmt.execute("CREATE ALIAS SBO_B1A_DEL_CR AS $$ void delete(java.sql.Connection c, String docCode) throws java.sql.SQLException {"
						+ " for (String t : new String[] {\"DELETE FROM CDPM WHERE ObjectKey = ?\", \"DELETE FROM OCMN WHERE ObjectKey = ?\","
						+ " \"DELETE FROM RDOC WHERE DocCode = ?\"}) { try (java.sql.PreparedStatement p = c.prepareStatement(t)) {"
						+ " p.setString(1, docCode); p.executeUpdate(); } } } $$");
				// Permission ids continue from MAX(PermId) + 1 over CDPM. On an empty table ISNULL
				// turns the null maximum into 0, so the first id is 1. The object type is stored
				// as text.
				stmt.execute("CREATE ALIAS SBO_B1A_CR_ADD_PERM AS $$ void add(java.sql.Connection c, String name, int type, String docCode)"
						+ " throws java.sql.SQLException { try (java.sql.PreparedStatement p = c.prepareStatement(\"INSERT INTO CDPM"
						+ " (PermId, Name, ObjectType, ObjectKey) SELECT ISNULL(MAX(PermId), 0) + 1, ?, ?, ? FROM CDPM\")) {"
						+ " p.setString(1, name); p.setString(2, String.valueOf(type)); p.setString(3, docCode); p.executeUpdate(); } } $$");
				// LawsSet 'US' matches the US folder that deployReportPackage writes its package
				// into.
				stmt.execute("INSERT INTO CINF (Version, LawsSet, InstallNo) VALUES ('930280', 'US', '0020000001')");
				// OHMM row 2 is the package that MODEL_PACKAGE names. Its Status starts as 'I',
				// and the test expects 'E' after a failed deployment.
				stmt.execute("INSERT INTO OHMM (DocEntry, ModelAuth, ModelName, Status, ModelVer) VALUES (2, 'PARTNER', 'Partner models', 'I', '1.0')");
			}
		}
		return schema;
	}

	/**
	 * Scans every table in the connection's metadata without a catalog or schema filter, so a
	 * table of that name in any visible schema counts. Names are compared ignoring case because
	 * the database may report them in upper case.
	 */
	private static boolean hasTable(Connection conn, String table) throws java.sql.SQLException {
		try (ResultSet tables = conn.getMetaData().getTables(null, null, null, new String[] { "TABLE" })) {
			while (tables.next()) {
				if (table.equalsIgnoreCase(tables.getString("TABLE_NAME"))) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Reads the script from the class path as UTF-8 and drops lines that start with "--", so
	 * comment lines never join a statement when the text is split on semicolons. A comment that is
	 * indented, or that follows code on the same line, is kept. If the resource is missing, the
	 * stream is null and constructing the Scanner fails.
	 */
	private static String companyTables() {
		try (InputStream in = DeploymentExample.class.getResourceAsStream("/com/sap/businessone/content/b1_company_tables.sql");
				Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name())) {
			StringBuilder sql = new StringBuilder();
			while (scanner.hasNextLine()) {
				String line = scanner.nextLine();
				if (!line.startsWith("--")) {
					sql.append(line).append('\n');
				}
			}
			return sql.toString();
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A partner dashboard package stored in OWPK, deployed by the dashboard deployer: it is read
	 * from the company database and extracted into the dashboard folder.
	 */
	public static String deployDashboardPackage(String schema) throws Exception {
		// Dashboards are extracted under catalina.home/dashboards. The property is set before the
		// deployer is created, and the test finds Info.xml under dashboards/SBODEMOUS/PARTNER1.
		File dashboards = new File(System.getProperty("catalina.home"), "dashboards");
		System.setProperty(DashboardManager.getDashboardDirProp(), dashboards.getAbsolutePath());
		try (Connection conn = DataSourceManager.getSQLServerConnection(schema)) {
			try (Statement stmt = conn.createStatement()) {
				// The row is deleted and inserted again so that repeated runs replace it rather
				// than adding a second row with the same AbsEntry.
				stmt.execute("DELETE FROM OWPK WHERE AbsEntry = " + DASHBOARD_PACKAGE);
			}
			try (PreparedStatement ps = conn.prepareStatement(
					"INSERT INTO OWPK (AbsEntry, PackagCode, Author, Version, ISIMDB, Content) VALUES (?, 'PARTNER1', 'Partner', '1.0', 'Y', ?)")) {
				ps.setInt(1, DASHBOARD_PACKAGE);
				// Content is a zip holding a single Info.xml that declares package PARTNER1 1.0
				// with dashboard D01 and one query. The returned summary shows these values.
				ps.setBytes(2, zip("Info.xml", "<Package><Code>PARTNER1</Code><Version>1.0</Version>"
						+ "<Dashboard code=\"D01\" name=\"Sales\" note=\"Sales by month\" status=\"A\"/>"
						+ "<UserQueryGroup><Query name=\"SalesByMonth\" category=\"PARTNER1_D01_QUERY\">SELECT 1</Query></UserQueryGroup>"
						+ "</Package>"));
				ps.executeUpdate();
			}
		}
		// The deployer is given only the schema and AbsEntry, so the OWPK row must be written
		// first. With JDBC's default auto-commit, the row is stored once executeUpdate returns.
		ContentDeployer deployer = ContentDeployerFactory.getInstance(ContentCategory.DASHBOARD, schema, DASHBOARD_PACKAGE);
		deployer.install();
		DashboardPackage deployed = new DashboardPackage(schema, DASHBOARD_PACKAGE);
		// Builds, for example, "package PARTNER1 1.0 in <dir>: D01 (Sales, 1 queries)", with one
		// entry for each extracted dashboard.
		StringBuilder result = new StringBuilder("package " + deployed.getPacakgeCode() + " " + deployed.getVersion() + " in "
				+ DashboardPackage.getPackageDestDir(schema, DASHBOARD_PACKAGE) + ":");
		for (DashboardMetaInfo dashboard : deployed.getDashboardMetaInfoList()) {
			result.append(' ').append(dashboard.getCode()).append(" (").append(dashboard.getName()).append(", ")
					.append(dashboard.getQueryList().size()).append(" queries)");
		}
		return result.toString();
	}

	/**
	 * The report package of the company's country (content/CR/US/CR_Reports.B1P) with one report,
	 * deployed by the report deployer into RDOC, OCMN and CDPM.
	 */
	public static String deployReportPackage(String schema) throws Exception {
		// The package goes under catalina.home/content/CR/US, matching the company's LawsSet.
		// mkdirs creates any missing folders and does nothing when they already exist.
		File packageFile = new File(System.getProperty("catalina.home"), "content/CR/US/CR_Reports.B1P");
		packageFile.getParentFile().mkdirs();
		// The report name is Base64-encoded in both the header and the detail file. The test reads
		// "Sales Analysis" back from RDOC.DocName, so the stored name is decoded.
		String name = Base64.getEncoder().encodeToString("Sales Analysis".getBytes(StandardCharsets.UTF_8));
		String header = "<REPORTS><REPORT><FILE>RCRI0001.xml</FILE><VERSION>1</VERSION><ISIMCE>Y</ISIMCE><ID>RCRI0001</ID>"
				+ "<NAME>" + name + "</NAME><AUTHOR>System</AUTHOR><DESC>Sales</DESC><LASTUPDATE>20150307</LASTUPDATE>"
				+ "<MenuPath><GUID>1</GUID><Name>Sales Reports</Name><ObjectKey>RCRI0001</ObjectKey><ObjectType>232</ObjectType>"
				+ "<Parent>43520</Parent><SortOrder>1</SortOrder><SubMenu>0</SubMenu><Type>R</Type></MenuPath></REPORT></REPORTS>";
		StringBuilder detail = new StringBuilder("<Report>");
		// Writes one element for each ReportItem that has a tag name, filled by sampleValue
		// according to its column type. Items without a tag are left out.
		for (ReportItem item : ReportItem.values()) {
			if (item.getTagName() != null) {
				detail.append('<').append(item.getTagName()).append('>').append(sampleValue(item, name)).append("</")
						.append(item.getTagName()).append('>');
			}
		}
		detail.append("</Report>");
		try (OutputStream out = new FileOutputStream(packageFile)) {
			// The zip holds header.xml and the detail file the header names, RCRI0001.xml.
			// Arguments are passed as name, content pairs.
			out.write(zip("header.xml", header, "RCRI0001.xml", detail.toString()));
		}
		ContentDeployerFactory.getCRDeployerInst(schema).install();
		try (Connection conn = DataSourceManager.getSQLServerConnection(schema); Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM RDOC WHERE IsIMCE = 'Y'")) {
			rs.next();
			return rs.getInt(1) + " report(s) in RDOC";
		}
	}

	/**
	 * Picks a value that fits the item's database type. Numbers get 0. Single characters get Y for
	 * ISIMCE, C for CATEGORY and N otherwise. Datetimes get the header's LASTUPDATE value, and
	 * images get empty text. Any other type takes the text branch: the encoded name, the author,
	 * the notes or empty text. A null type would throw NullPointerException from the string
	 * switch.
	 */
	private static String sampleValue(ReportItem item, String encodedName) {
		switch (item.getDBType()) {
		case "smallint":
		case "int":
			return "0";
		case "char":
			return item == ReportItem.ISIMCE ? "Y" : item == ReportItem.CATEGORY ? "C" : "N";
		case "datetime":
			return "20150307";
		case "image":
			return "";
		default:
			return item == ReportItem.DOCNAME ? encodedName : item == ReportItem.AUTHOR ? "System"
					: item == ReportItem.NOTES ? "Amounts in US$" : "";
		}
	}

	/** The partner model package of OHMM, deployed by the B1A model deployer. */
	public static String deployModelPackage(String schema) {
		// Any failure of deploy propagates as an exception, and the test expects ModelException.
		// The resulting package status is read separately through modelPackageStatus.
		ModelDeployerFactory.getB1AModelDeployer(new DeployConfig(schema, MODEL_PACKAGE)).deploy();
		return "deployed";
	}

	/**
	 * Returns the Status of the model package's OHMM row, or null when the row does not exist.
	 */
	public static String modelPackageStatus(String schema) throws Exception {
		try (Connection conn = DataSourceManager.getSQLServerConnection(schema); Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery("SELECT Status FROM OHMM WHERE DocEntry = " + MODEL_PACKAGE)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/** A zip file of the given name/content pairs. */
	private static byte[] zip(String... entries) throws java.io.IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			// Entries alternate name and content, so their count must be even. With an odd count,
			// the last name has no content and indexing entries[i + 1] throws
			// ArrayIndexOutOfBoundsException.
			for (int i = 0; i < entries.length; i += 2) {
				zip.putNextEntry(new ZipEntry(entries[i]));
				zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
			}
		}
		// The bytes are read only after try-with-resources has closed the zip stream, because
		// closing writes the archive's central directory. Read earlier, the archive would be
		// incomplete.
		return bytes.toByteArray();
	}
}
