/*
 * Binds one element's values onto a prepared statement before JDBCTemplate adds it to a batch.
 */
package com.sap.b1.common.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface PreparedParameterSetter<T> {
    void setPreparedParameter(PreparedStatement pstatement, T parameter) throws SQLException;
}
