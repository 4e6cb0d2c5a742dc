/*
 * HANA company-database client that adds a user lookup by name and sets the twelfth statement
 * parameter from the database version.
 */
package com.sap.businessone.dbconnection;

import com.sap.businessone.sld.model.B1UserBinding;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

public class CompanyDBClientHANAImpl extends CompanyDBClientGenericImpl {
	
	public CompanyDBClientHANAImpl(Connection connection) {
		this.connection = connection;
	}

	@Override
	protected B1UserBinding findAndRomveUser(String username,
			List<B1UserBinding> b1users) {
		// Removes and returns the first binding whose B1 user name equals username, or returns
		// null; it returns right after remove, so the changed list is not iterated again.
		for (B1UserBinding b1user : b1users) {
			if (username.equals(b1user.getB1UserName())) {
				b1users.remove(b1user);
				return b1user;
			}
		}
		return null;
	}

	@Override
	protected void setPrsWkCntEb(PreparedStatement ps) throws SQLException {
		// The version is compared as text, so "920000" sorts after "910000" and gives Y.
		if (this.retrieveVersion().compareTo("910000") >= 0) {
			ps.setString(12, "Y");
		} else {
			ps.setString(12, "N");
		}
	}
	
	
}
