/*
 * Tests the model resource DAO that a DeployContext builds for company MDLCOMPANY and package 3.
 * Each test seeds a repository table in _SYS_REPO with package ids chosen to catch loose prefix
 * matches. The first test deletes inactive objects of two packages and checks which rows remain.
 * The second reads active objects and checks that only the company's own package tree is returned.
 */
package com.sap.businessone.model.renew.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sap.businessone.HostSetup;
import com.sap.businessone.model.renew.config.DeployConfig;
import com.sap.businessone.model.renew.connection.B1AConnectionProvider;
import com.sap.businessone.model.renew.context.DeployContext;
import com.sap.businessone.model.renew.sdk.Model;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The repository reads and the clean-up that a package delete runs when HANA refuses the delete,
 * on the HANA stand-in's _SYS_REPO tables.
 */
class HANAModelResourceDaoTest {

	@Test
	void inactiveObjectsOfThePackageAndItsSubpackagesOnlyAreDeleted() throws Exception {
		// Each test prepares COMMON and replaces its table's contents, so neither test depends on
		// the order in which they run.
		HostSetup.prepareCommonSchema();
		HostSetup.execute(HostSetup.IMCE_URL, HostSetup.IMCE_USER, HostSetup.IMCE_PASSWORD,
				"CREATE SCHEMA IF NOT EXISTS \"MDLCOMPANY\"", "CREATE SCHEMA IF NOT EXISTS \"_SYS_REPO\"",
				"CREATE TABLE IF NOT EXISTS \"_SYS_REPO\".\"INACTIVE_OBJECT\" (\"PACKAGE_ID\" NVARCHAR(256),"
						+ " \"OBJECT_NAME\" NVARCHAR(256), \"OBJECT_SUFFIX\" NVARCHAR(64))",
				"DELETE FROM \"_SYS_REPO\".\"INACTIVE_OBJECT\"",
				"INSERT INTO \"_SYS_REPO\".\"INACTIVE_OBJECT\" VALUES ('sap.mdlcompany.fin', 'A', 'calculationview'),"
						+ " ('sap.mdlcompany.fin.sales', 'B', 'calculationview'), ('sap.mdlcompany.finance', 'C', 'calculationview'),"
						+ " ('sap.mdlcompany.my_pkg', 'D', 'calculationview'), ('sap.mdlcompany.myxpkg', 'E', 'calculationview')");
		DeployContext context = new DeployContext(new B1AConnectionProvider(), new DeployConfig("MDLCOMPANY", "3"), null);

		context.getModelResourceDao().deleteInActiveModels("sap.mdlcompany.fin");
		context.getModelResourceDao().deleteInActiveModels("sap.mdlcompany.my_pkg");

		List<String> left = new ArrayList<String>();
		try (Connection conn = DriverManager.getConnection(HostSetup.IMCE_URL, HostSetup.IMCE_USER, HostSetup.IMCE_PASSWORD);
				Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery("SELECT OBJECT_NAME FROM \"_SYS_REPO\".\"INACTIVE_OBJECT\" ORDER BY OBJECT_NAME")) {
			while (rs.next()) {
				left.add(rs.getString(1));
			}
		}
		// Only C (finance) and E (myxpkg) remain. A, B and D belong to the deleted packages or to
		// their subpackages.
		assertEquals("[C, E]", left.toString());
	}

	@Test
	void deployedModelsAreThoseOfTheCompanysRootPackageOnly() throws Exception {
		HostSetup.prepareCommonSchema();
		HostSetup.execute(HostSetup.IMCE_URL, HostSetup.IMCE_USER, HostSetup.IMCE_PASSWORD,
				"CREATE SCHEMA IF NOT EXISTS \"MDLCOMPANY\"", "CREATE SCHEMA IF NOT EXISTS \"_SYS_REPO\"",
				"CREATE TABLE IF NOT EXISTS \"_SYS_REPO\".\"ACTIVE_OBJECT\" (\"PACKAGE_ID\" NVARCHAR(256),"
						+ " \"OBJECT_NAME\" NVARCHAR(256), \"OBJECT_SUFFIX\" NVARCHAR(64))",
				"DELETE FROM \"_SYS_REPO\".\"ACTIVE_OBJECT\"",
				"INSERT INTO \"_SYS_REPO\".\"ACTIVE_OBJECT\" VALUES ('sap.mdlcompany.fin', 'A', 'calculationview'),"
						+ " ('sap.mdlcompany1.fin', 'B', 'calculationview')");
		DeployContext context = new DeployContext(new B1AConnectionProvider(), new DeployConfig("MDLCOMPANY", "3"), null);

		List<Model> deployed = context.getModelResourceDao().getDeployedModels();

		assertEquals(1, deployed.size());
		assertEquals("sap.mdlcompany.fin", deployed.get(0).getPackageName());
	}
}
