/*
 * Registers the source server through HostSetup and deletes any earlier SCOPECOMPANY row, so the
 * company starts unconfigured. It then checks that insertOrUpdateCompanyWithScope inserts a row
 * whose schema name equals the company name and whose SID is the server's ID.
 */
package com.sap.businessone.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.businessone.HostSetup;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The company configuration of the COMMON schema (COMP_CONFIG) on the HANA stand-in.
 */
class CompanyConfigTest {

	@Test
	void scopeForACompanyNotYetConfiguredAddsTheCompany() throws Exception {
		int sid = HostSetup.sourceServerId("dsmhost");
		// The delete makes every run start without the company, even when an earlier run left the
		// row in the same database.
		HostSetup.execute(HostSetup.IMCE_URL, HostSetup.IMCE_USER, HostSetup.IMCE_PASSWORD,
				"DELETE FROM COMMON.COMP_CONFIG WHERE COMPANYNAME = 'SCOPECOMPANY'");
		CompanyConfig companies = new CompanyConfig();
		assertTrue(companies.getCompanyInfoByServerAndCompName(sid, "SCOPECOMPANY").isEmpty());

		companies.insertOrUpdateCompanyWithScope(sid, "SCOPECOMPANY", "<scope/>", false);

		Map<String, String> company = companies.getCompanyInfoByServerAndCompName(sid, "SCOPECOMPANY");
		assertEquals("SCOPECOMPANY", company.get(CompanyConfig.COMP_CONFIG_COLUMN.SCHEMANAME.name()));
		// The row's values come back as strings, so the server ID is compared as
		// String.valueOf(sid).
		assertEquals(String.valueOf(sid), company.get(CompanyConfig.COMP_CONFIG_COLUMN.SID.name()));
	}
}
