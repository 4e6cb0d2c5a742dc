/*
 * Turns an open ResultSet into a result of type T for JDBCTemplate's queries.
 */
package com.sap.b1.common.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface DataReceivedCallback<T> {
	
    T received(ResultSet rs) throws SQLException;   
    
}
