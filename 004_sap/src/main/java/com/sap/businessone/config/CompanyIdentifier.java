/*
 * Immutable pair of name and server ID. equals and hashCode are not overridden, so two identifiers
 * with the same values count as different map keys.
 */
package com.sap.businessone.config;

/**
 * Identifies a company by its name and the ID of the source database server it lives on.
 */
public class CompanyIdentifier {
	private final String companyName;
	private final int serverId;

	public CompanyIdentifier(String companyName, int serverId) {
		this.companyName = companyName;
		this.serverId = serverId;
	}

	public String getCompanyName() {
		return companyName;
	}

	public int getServerId() {
		return serverId;
	}

	/**
	 * Empty when the company name is missing or the server ID is no valid ID (zero or less).
	 */
	public boolean isEmpty() {
		// For example, any name with ID 0 is empty, and so is an empty name with ID 3.
		return companyName == null || companyName.isEmpty() || serverId <= 0;
	}

	@Override
	public String toString() {
		return "CompanyIdentifier [companyName=" + companyName + ", serverId=" + serverId + "]";
	}
}
