package com.sap.businessone.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.businessone.HostSetup;
import com.sap.businessone.dataconnection.PropertiesObject;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The company configuration of the COMMON schema (COMP_CONFIG) on the HANA stand-in.
 */
class CompanyConfigTest {

	@Test
	void scopeForACompanyNotYetConfiguredAddsTheCompany() throws Exception {
		HostSetup.prepareCommonSchema();
		SourceDBConfig sources = new SourceDBConfig();
		if (sources.getSrvID("dsmhost", 1433) <= 0) {
			sources.addSrcDB("dsmhost", 1433, SourceDBConfig.ServerType.MSSQL2019, "sa",
					PropertiesObject.getInstance().getEncString("sapassword"));
		}
		int sid = sources.getSrvID("dsmhost", 1433);
		HostSetup.execute(HostSetup.IMCE_URL, HostSetup.IMCE_USER, HostSetup.IMCE_PASSWORD,
				"DELETE FROM COMMON.COMP_CONFIG WHERE COMPANYNAME = 'SCOPECOMPANY'");
		CompanyConfig companies = new CompanyConfig();
		assertTrue(companies.getCompanyInfoByServerAndCompName(sid, "SCOPECOMPANY").isEmpty());

		companies.insertOrUpdateCompanyWithScope(sid, "SCOPECOMPANY", "<scope/>", false);

		Map<String, String> company = companies.getCompanyInfoByServerAndCompName(sid, "SCOPECOMPANY");
		assertEquals("SCOPECOMPANY", company.get(CompanyConfig.COMP_CONFIG_COLUMN.SCHEMANAME.name()));
		assertEquals(String.valueOf(sid), company.get(CompanyConfig.COMP_CONFIG_COLUMN.SID.name()));
	}
}
