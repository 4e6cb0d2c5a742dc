/*
 * Deploys the report package into a company from registerCompany and checks that one system
 * report, one menu entry and one permission exist. It then uninstalls through the deployer from
 * ContentDeployerFactory and checks that all three counts drop to zero.
 */
package com.sap.businessone.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sap.businessone.content.ContentDeployerFactory;
import com.sap.businessone.dataconnection.DataSourceManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/**
 * The report package's uninstall as the host calls it (ContentDeployerFactory.getCRDeployerInst(schema).unInstall()):
 * the deployed report, its menu entry and its permission leave the company database.
 */
class ReportPackageUninstallTest {

	@Test
	void uninstallRemovesTheReportsMenuEntriesAndPermissions() throws Exception {
		String schema = DeploymentExample.registerCompany();
		DeploymentExample.deployReportPackage(schema);
		// The counts are compared as one string, in the order system reports, menu entries,
		// permissions, so a mismatch shows all three at once.
		assertEquals("1 1 1", rows(schema));

		ContentDeployerFactory.getCRDeployerInst(schema).unInstall();

		assertEquals("0 0 0", rows(schema));
	}

	/** The numbers of system reports in RDOC, and of menu entries and permissions of RCRI0001. */
	private static String rows(String schema) throws Exception {
		try (Connection conn = DataSourceManager.getSQLServerConnection(schema); Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery("SELECT (SELECT COUNT(*) FROM RDOC WHERE IsIMCE = 'Y' AND Author = 'System'),"
						+ " (SELECT COUNT(*) FROM OCMN WHERE ObjectKey = 'RCRI0001'), (SELECT COUNT(*) FROM CDPM WHERE ObjectKey = 'RCRI0001')")) {
			rs.next();
			return rs.getInt(1) + " " + rs.getInt(2) + " " + rs.getInt(3);
		}
	}
}
