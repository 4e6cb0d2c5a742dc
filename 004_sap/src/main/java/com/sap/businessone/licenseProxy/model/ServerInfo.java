/*
 * Lombok supplies the accessors for the server fields. The company list is final and starts empty,
 * and AddCompany appends to it rather than replacing it.
 */
package com.sap.businessone.licenseProxy.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A database server instance registered in the SLD, with the companies found on it.
 */
@Getter
@Setter
public class ServerInfo {
	private int id;
	private String serverName;
	private String dbType;
	private int port;
	private String userName;
	private String password;
	private final List<CompanyInfo> companies = new ArrayList<CompanyInfo>();

	public void AddCompany(List<CompanyInfo> companyList) {
		// A null list is ignored; repeated calls keep appending, so the same company can appear
		// twice.
		if (companyList != null) {
			companies.addAll(companyList);
		}
	}

	@Override
	public String toString() {
		// The user name and password are left out of this text.
		return "ServerInfo [id=" + id + ", serverName=" + serverName + ", dbType=" + dbType + ", port=" + port + "]";
	}
}
