/*
 * Common-database client for MSSQL that supplies an Exec statement for the company-list refresh
 * procedure; every other operation comes from the generic base.
 */
package com.sap.businessone.dbconnection;

import java.sql.Connection;

public class CommonDBClientMSSQLImpl extends CommonDBClientGenericImpl {
	
	private final static String COMPANY_LIST_REFRESH_COMMAND = "Exec dbo.TmSp_RefreshCompList"; 

	public CommonDBClientMSSQLImpl(Connection connection) {
		super(connection);
		this.connection = connection;
	}
	@Override
	protected String getSPCommand4RefreshCompanyList() {
		return COMPANY_LIST_REFRESH_COMMAND;
	}

	
}
