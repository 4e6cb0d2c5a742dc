/*
 * Callback that turns a JDBC ResultSet into a result of type T for JDBCTemplate's query methods.
 */
package com.sap.businessone.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface DataReceivedCallback<T> {
	public T received(ResultSet rs) throws SQLException;
}
