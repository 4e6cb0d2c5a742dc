/*
 * Common-database client for HANA that supplies the JDBC escape call syntax for the company-list
 * refresh procedure; every query comes from the generic base.
 */
package com.sap.businessone.dbconnection;

import java.sql.Connection;

public class CommonDBClientHANAImpl extends CommonDBClientGenericImpl {
	private final static String COMPANY_LIST_REFRESH_COMMAND = "{call TmSp_RefreshCompList()}"; 		
	
	public CommonDBClientHANAImpl(Connection connection) {
		super(connection);
		this.connection = connection;
	}
	@Override
	protected String getSPCommand4RefreshCompanyList() {
		return COMPANY_LIST_REFRESH_COMMAND;
	}
	
}
