/*
 * Before all tests, registers the source server "dsmhost" and the company DSMCOMPANY in the COMMON
 * configuration, and keeps the company's schema name. One test writes a row through
 * getSrcDBConnection and reads it through getSQLServerConnection, which shows both reach the same
 * company database. The other tests check that a connection in COMMON sees COMP_CONFIG rows and
 * that an unknown schema gives no connection.
 */
package com.sap.businessone.dataconnection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.businessone.HostSetup;
import com.sap.businessone.config.CompanyConfig;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * DataSourceManager as the host uses it: connections to the IMCE (HANA) server by schema and to
 * the SQL Server company databases registered in the COMMON configuration.
 */
class DataSourceManagerTest {
	private static String schema;

	@BeforeAll
	static void registerCompany() throws Exception {
		int sid = HostSetup.sourceServerId("dsmhost");
		CompanyConfig companies = new CompanyConfig();
		// A null schema name means the company is not yet registered; addCompany then adds it and
		// returns the schema name.
		schema = companies.getSchemaName(sid, "DSMCOMPANY");
		if (schema == null) {
			schema = companies.addCompany(sid, "DSMCOMPANY");
		}
	}

	@Test
	void companySchemaLeadsToItsSqlServerDatabase() throws Exception {
		try (Connection conn = DataSourceManager.getSrcDBConnection(schema); Statement stmt = conn.createStatement()) {
			assertTrue(conn.getMetaData().getURL().contains("databaseName=DSMCOMPANY"));
			// The table is created only if missing and emptied before the insert, so it holds
			// exactly one row, 'DE', on every run.
			stmt.execute("CREATE TABLE IF NOT EXISTS CINF (LawsSet NVARCHAR(10))");
			stmt.execute("DELETE FROM CINF");
			stmt.execute("INSERT INTO CINF VALUES ('DE')");
		}
		try (Connection conn = DataSourceManager.getSQLServerConnection(schema); Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery("SELECT LawsSet FROM CINF")) {
			assertTrue(rs.next());
			assertEquals("DE", rs.getString(1));
		}
	}

	@Test
	void imceConnectionWorksInTheGivenSchema() throws Exception {
		try (Connection conn = DataSourceManager.getIMCEServerConnection("COMMON"); Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM \"COMP_CONFIG\"")) {
			assertTrue(rs.next());
			// At least one row exists, because registerCompany has added DSMCOMPANY to
			// COMP_CONFIG.
			assertTrue(rs.getInt(1) >= 1);
		}
	}

	@Test
	void unknownSchemaGivesNoConnection() throws Exception {
		// A schema with no registered company gives null rather than throwing.
		assertNull(DataSourceManager.getSQLServerConnection("NO_SUCH_SCHEMA"));
	}
}
