package com.sap.businessone;

import com.sap.businessone.config.CommonConfig;
import com.sap.businessone.config.CompanyConfig;
import com.sap.businessone.config.SourceDBConfig;
import com.sap.businessone.dataconnection.PropertiesObject;
import com.sap.businessone.licenseProxy.service.impl.DefaultSLDInfoHolder;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import standin.licenseserver.LicenseServerStandIn;

/**
 * Plays the installer's and host's part for the tests: the host folder (catalina.home, set by the
 * build) with conf/dataconnection.properties, the COMMON configuration schema in the HANA
 * stand-in, the stored SLD location, and one licence server stand-in for the whole test run.
 */
public final class HostSetup {
	public static final String IMCE_URL = "jdbc:sap://localhost:30015/?databaseName=B1AH";
	public static final String IMCE_USER = "SYSTEM";
	public static final String IMCE_PASSWORD = "manager";

	private static LicenseServerStandIn licenseServer;
	private static int licensePort;
	private static boolean commonSchemaReady;

	private HostSetup() {
	}

	/** The licence server stand-in, started once on a free port of this machine. */
	public static synchronized LicenseServerStandIn licenseServer() throws Exception {
		if (licenseServer == null) {
			licensePort = freePort();
			licenseServer = LicenseServerStandIn.start(licensePort);
		}
		return licenseServer;
	}

	public static synchronized int licensePort() throws Exception {
		licenseServer();
		return licensePort;
	}

	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * conf/dataconnection.properties as the installer leaves it: new key pair, encrypted IMCE
	 * connection data.
	 */
	public static synchronized void prepareHostFolder() throws IOException {
		File conf = new File(System.getProperty("catalina.home"), "conf");
		conf.mkdirs();
		File dataConnection = new File(conf, "dataconnection.properties");
		if (!dataConnection.exists()) {
			dataConnection.createNewFile();
		}
		PropertiesObject properties = PropertiesObject.getInstance();
		properties.reset();
		if (properties.getProperty("IMCE_ENC_KEYA") == null) {
			properties.setKeyPairs();
			properties.setIMCE_URL(IMCE_URL);
			properties.setIMCE_USER(IMCE_USER);
			properties.setIMCE_PSSWORD(IMCE_PASSWORD);
		}
	}

	/** The COMMON schema with the module's configuration tables, created with its own scripts. */
	public static synchronized void prepareCommonSchema() throws Exception {
		if (commonSchemaReady) {
			return;
		}
		prepareHostFolder();
		// the server's schema of the SYSTEM user, and the schema the installer creates
		execute(IMCE_URL, IMCE_USER, IMCE_PASSWORD, "CREATE SCHEMA IF NOT EXISTS \"SYSTEM\"",
				"CREATE SCHEMA IF NOT EXISTS \"COMMON\"");
		CommonConfig commonConfig = new CommonConfig();
		if (!commonConfig.isTableExists()) {
			commonConfig.createTable();
		}
		SourceDBConfig sourceConfig = new SourceDBConfig();
		if (!sourceConfig.isTableExists()) {
			sourceConfig.createTable();
		}
		CompanyConfig companyConfig = new CompanyConfig();
		if (!companyConfig.isTableExists()) {
			companyConfig.createTable();
		}
		commonSchemaReady = true;
	}

	/** The ID of the SQL Server source server on the host (port 1433), registered in COMMON first when it is not yet. */
	public static synchronized int sourceServerId(String host) throws Exception {
		prepareCommonSchema();
		SourceDBConfig sources = new SourceDBConfig();
		if (sources.getSrvID(host, 1433) <= 0) {
			sources.addSrcDB(host, 1433, SourceDBConfig.ServerType.MSSQL2019, "sa",
					PropertiesObject.getInstance().getEncString("sapassword"));
		}
		return sources.getSrvID(host, 1433);
	}

	/**
	 * Stores the SLD location (the licence server stand-in) and the CORBA-only deployment model the
	 * way the licence proxy stores them.
	 */
	public static synchronized void storeCorbaSLDInfo() throws Exception {
		prepareCommonSchema();
		Map<String, String> location = new HashMap<String, String>();
		location.put("licenseAddr", "localhost");
		location.put("licensePort", String.valueOf(licensePort()));
		location.put("licenseProtocol", "corba");
		DefaultSLDInfoHolder holder = new DefaultSLDInfoHolder();
		holder.setSLDServerInfo(location);
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("licenseDeploymentModel", "OP_Simple");
		holder.updateSLDInfo(parameters);
	}

	public static void execute(String url, String user, String password, String... statements) throws Exception {
		Class.forName(url.startsWith("jdbc:sap:") ? "com.sap.db.jdbc.Driver" : "com.microsoft.sqlserver.jdbc.SQLServerDriver");
		try (Connection conn = DriverManager.getConnection(url, user, password); Statement stmt = conn.createStatement()) {
			for (String sql : statements) {
				stmt.execute(sql);
			}
		}
	}
}
