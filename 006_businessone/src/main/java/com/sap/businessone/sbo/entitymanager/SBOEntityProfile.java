/*
 * Pairs each profile constant with the persistence unit name it resolves to: CommonEntityProfile
 * maps to SBOCommonDB and CompanyEntityProfile maps to SBOCompanyDB. Both are fixed at
 * construction and read through getName.
 */
package com.sap.businessone.sbo.entitymanager;

/**
 * The kinds of Business One database the server opens entity managers on. Each names the
 * persistence unit whose entities map that database's tables.
 */
public enum SBOEntityProfile {
	CommonEntityProfile("SBOCommonDB"), CompanyEntityProfile("SBOCompanyDB");

	private final String name;

	private SBOEntityProfile(String name) {
		this.name = name;
	}

	/**
	 * The name of the persistence unit.
	 */
	public String getName() {
		return name;
	}
}
