/*
 * MSSQL company-database client whose only difference from the generic base is that it always sets
 * the twelfth statement parameter to "N".
 */
package com.sap.businessone.dbconnection;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class CompanyDBClientMSSQLImpl extends CompanyDBClientGenericImpl {
	
	public CompanyDBClientMSSQLImpl(Connection connection) {
		this.connection = connection;
	}

	@Override
	protected void setPrsWkCntEb(PreparedStatement ps) throws SQLException {
		ps.setString(12, "N");
	}
	
}
