package com.sap.b1.common.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The cursor is already on the row. row counts from 1 in queryListResult, and querySingleResult
 * always passes 1.
 */
public interface ObjectMapper<T> {
	/**
	 * @param row row number in result set, starts from 1.
	 */
    T mapObject(ResultSet resultset, int row) throws SQLException;   
}
