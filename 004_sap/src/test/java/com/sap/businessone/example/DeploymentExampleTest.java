/*
 * Runs the example's deployments against one company schema that @BeforeAll registers once and all
 * tests share. Because the schema is shared, each test sets up or removes the rows it depends on:
 * the report tests reset or add RDOC rows themselves, and the model test checks the status row
 * left by a failed deployment. After each deployment, the tests inspect the database and the files
 * under catalina.home and the temporary folder.
 */
package com.sap.businessone.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.businessone.dataconnection.DataSourceManager;
import com.sap.businessone.model.renew.exception.ModelException;
import com.sap.businessone.util.FileUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The content jobs through DeploymentExample, which plays the host web application: dashboard,
 * report and model deployment into a company on the database stand-ins.
 */
class DeploymentExampleTest {
	/**
	 * Set once by registerCompany and used by every test.
	 */
	private static String schema;

	@BeforeAll
	static void registerCompany() throws Exception {
		schema = DeploymentExample.registerCompany();
	}

	@Test
	void dashboardPackageIsExtractedFromTheCompanyDatabase() throws Exception {
		String result = DeploymentExample.deployDashboardPackage(schema);

		assertTrue(result.contains("PARTNER1 1.0"), result);
		assertTrue(result.contains("D01 (Sales, 1 queries)"), result);
		// The extraction path is dashboards/<company>/<package code>, here SBODEMOUS and PARTNER1.
		assertTrue(new File(System.getProperty("catalina.home"), "dashboards/SBODEMOUS/PARTNER1/Info.xml").exists());
	}

	@Test
	void reportPackageOfA1000190CompanyIsMaterializedOnceFromTheTemporaryFolder() throws Exception {
		// The temporary US folder is cleared first, so the header.xml found afterwards comes from
		// this test's deployments.
		File extracted = new File(System.getProperty("java.io.tmpdir"), "US");
		FileUtil.deleteRecursive(extracted, true);
		try (Connection conn = DataSourceManager.getSQLServerConnection(schema); Statement stmt = conn.createStatement()) {
			// The procedure removes the report's RDOC, OCMN and CDPM rows, and the company version
			// is then changed, so the first deployment below starts with no report.
			stmt.execute("CALL SBO_B1A_DEL_CR('RCRI0001')");
			stmt.execute("UPDATE CINF SET Version = '1000190'");
		}
		DeploymentExample.deployReportPackage(schema);
		// Deploying twice must still leave one report and, according to the join below, one
		// permission row.
		String result = DeploymentExample.deployReportPackage(schema);

		assertEquals("1 report(s) in RDOC", result);
		assertTrue(new File(extracted, "header.xml").exists(), "extracted under the temporary folder");
		try (Connection conn = DataSourceManager.getSQLServerConnection(schema); Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery("SELECT r.DocName, m.Name, COUNT(p.PermId), r.Notes FROM RDOC r INNER JOIN OCMN m"
						+ " ON m.ObjectKey = r.DocCode LEFT JOIN CDPM p ON p.ObjectKey = r.DocCode GROUP BY r.DocName, m.Name, r.Notes")) {
			assertTrue(rs.next());
			assertEquals("Sales Analysis", rs.getString(1));
			assertEquals("Sales Reports", rs.getString(2));
			// The COUNT of CDPM rows for the report. A value of 1 means the second deployment
			// added no second permission.
			assertEquals(1, rs.getInt(3));
			assertEquals("Amounts in US$", rs.getString(4));
		}
	}

	@Test
	void reportPackageUpdateLeavesAUserReportOfTheSameNameAsItIs() throws Exception {
		// Makes sure RCRI0001 exists before a user report with the same DocName is added.
		DeploymentExample.deployReportPackage(schema);
		try (Connection conn = DataSourceManager.getSQLServerConnection(schema); Statement stmt = conn.createStatement()) {
			stmt.execute("INSERT INTO RDOC (DocCode, DocName, Author, Notes, Category, IsIMCE)"
					+ " VALUES ('USER0001', 'Sales Analysis', 'manager', 'My own layout', 'C', 'Y')");
			// Stale notes on the packaged report show whether the update rewrites it; they must
			// come back as "Amounts in US$".
			stmt.execute("UPDATE RDOC SET Notes = 'Old notes' WHERE DocCode = 'RCRI0001'");
			try {
				DeploymentExample.deployReportPackage(schema);

				try (ResultSet rs = stmt.executeQuery("SELECT DocCode, Author, Notes FROM RDOC WHERE DocName = 'Sales Analysis' ORDER BY DocCode")) {
					assertTrue(rs.next());
					assertEquals("RCRI0001 System Amounts in US$", rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3));
					assertTrue(rs.next());
					assertEquals("USER0001 manager My own layout", rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3));
				}
			} finally {
				// The user row is removed even when an assertion fails, since other tests use the
				// same schema.
				stmt.execute("DELETE FROM RDOC WHERE DocCode = 'USER0001'");
			}
		}
	}

	@Test
	void modelDeploymentFailureIsRecordedOnThePackage() throws Exception {
		// The deployment must throw ModelException and leave the package's OHMM Status at 'E'.
		assertThrows(ModelException.class, () -> DeploymentExample.deployModelPackage(schema));

		assertEquals("E", DeploymentExample.modelPackageStatus(schema));
	}
}
