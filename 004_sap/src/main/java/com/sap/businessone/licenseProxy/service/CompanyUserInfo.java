/*
 * Plain Lombok bean holding one user's connection data; each field is set on its own and nothing
 * is checked.
 */
package com.sap.businessone.licenseProxy.service;

import lombok.Getter;
import lombok.Setter;

/**
 * A B1 user of one company: the database server the company lives on (type, address, port), the
 * company schema and the user's credentials.
 */
@Getter
@Setter
public class CompanyUserInfo {
	private String dbType;
	private String serverAddress;
	private int serverPort;
	private String schemaName;
	private String userName;
	private String userPassword;

	@Override
	public String toString() {
		// The password is omitted, and address and port are joined as address:port, for example
		// "db1:30015".
		return "CompanyUserInfo [dbType=" + dbType + ", server=" + serverAddress + ":" + serverPort + ", schemaName="
				+ schemaName + ", userName=" + userName + "]";
	}
}
