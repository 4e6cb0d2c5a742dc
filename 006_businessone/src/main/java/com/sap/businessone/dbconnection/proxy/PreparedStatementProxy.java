/*
 * Passes every PreparedStatement call through to the wrapped statement and adds timing only around
 * execute, executeUpdate and executeQuery. Each of these reads the clock, runs the wrapped call,
 * and then hands the start time, the method name and preparedArgs to firePerformanceEvent in
 * StatementProxy. The event fires only after the wrapped call returns, so a call that throws
 * SQLException reports nothing. setPreparedArgs must run before the first execute for the event to
 * carry the SQL; until then preparedArgs is null.
 */
package com.sap.businessone.dbconnection.proxy;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Wrapper returned for prepareStatement (and, through CallableStatementProxy, prepareCall) by
 * ConnectionInterceptor. The execute calls are timed and reported as performance events with the
 * arguments the statement was prepared with (its SQL first); every other call goes straight to the
 * wrapped statement.
 */
public class PreparedStatementProxy extends StatementProxy implements PreparedStatement {

	/**
	 * The same object the superclass wraps, kept typed as PreparedStatement so its
	 * prepared-statement methods can be called without a cast.
	 */
	private PreparedStatement pstmt;

	/**
	 * The arguments of the prepareStatement or prepareCall call that made the statement.
	 */
	private Object[] preparedArgs;

	public PreparedStatementProxy(PreparedStatement pstmt) {
		super(pstmt);
		this.pstmt = pstmt;
	}

	/**
	 * The array is kept by reference, not copied. Every execute of this statement reuses it, so
	 * each event carries the same arguments whatever parameters were bound.
	 */
	public void setPreparedArgs(Object[] preparedArgs) {
		this.preparedArgs = preparedArgs;
	}

	@Override
	public boolean execute() throws SQLException {
		// Wall-clock milliseconds taken before the wrapped call, so the event's duration covers
		// only that call. The boolean result is returned unchanged.
		long startTimeStamp = System.currentTimeMillis();
		boolean result = pstmt.execute();
		firePerformanceEvent(startTimeStamp, "execute", preparedArgs);
		return result;
	}

	@Override
	public int executeUpdate() throws SQLException {
		long startTimeStamp = System.currentTimeMillis();
		// The update count is returned unchanged after the event fires.
		int result = pstmt.executeUpdate();
		firePerformanceEvent(startTimeStamp, "executeUpdate", preparedArgs);
		return result;
	}

	@Override
	public ParameterMetaData getParameterMetaData() throws SQLException {
		// Metadata calls are passed through without timing.
		return pstmt.getParameterMetaData();
	}

	@Override
	public ResultSet executeQuery() throws SQLException {
		long startTimeStamp = System.currentTimeMillis();
		// Only the time to obtain the ResultSet is measured; reading rows from it later is not
		// timed here.
		ResultSet result = pstmt.executeQuery();
		firePerformanceEvent(startTimeStamp, "executeQuery", preparedArgs);
		return result;
	}

	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		return pstmt.getMetaData();
	}

	@Override
	public void addBatch() throws SQLException {
		// Adding to the batch is neither timed nor reported.
		pstmt.addBatch();
	}

	@Override
	public void clearParameters() throws SQLException {
		// Clearing parameters leaves preparedArgs as it was set.
		pstmt.clearParameters();
	}

	@Override
	public void setArray(int arg1, Array arg2) throws SQLException {
		// From here on, each setter passes the index and value straight to the wrapped statement
		// without recording them. JDBC parameter indexes start at 1.
		pstmt.setArray(arg1, arg2);
	}

	@Override
	public void setAsciiStream(int arg1, InputStream arg2) throws SQLException {
		pstmt.setAsciiStream(arg1, arg2);
	}

	@Override
	public void setAsciiStream(int arg1, InputStream arg2, int arg3) throws SQLException {
		// The int and long length overloads go to the matching overloads of the wrapped statement,
		// so the driver sees exactly the call made here.
		pstmt.setAsciiStream(arg1, arg2, arg3);
	}

	@Override
	public void setAsciiStream(int arg1, InputStream arg2, long arg3) throws SQLException {
		pstmt.setAsciiStream(arg1, arg2, arg3);
	}

	@Override
	public void setBigDecimal(int arg1, BigDecimal arg2) throws SQLException {
		pstmt.setBigDecimal(arg1, arg2);
	}

	@Override
	public void setBinaryStream(int arg1, InputStream arg2) throws SQLException {
		pstmt.setBinaryStream(arg1, arg2);
	}

	@Override
	public void setBinaryStream(int arg1, InputStream arg2, int arg3) throws SQLException {
		pstmt.setBinaryStream(arg1, arg2, arg3);
	}

	@Override
	public void setBinaryStream(int arg1, InputStream arg2, long arg3) throws SQLException {
		pstmt.setBinaryStream(arg1, arg2, arg3);
	}

	@Override
	public void setBlob(int arg1, InputStream arg2) throws SQLException {
		pstmt.setBlob(arg1, arg2);
	}

	@Override
	public void setBlob(int arg1, InputStream arg2, long arg3) throws SQLException {
		pstmt.setBlob(arg1, arg2, arg3);
	}

	@Override
	public void setBlob(int arg1, Blob arg2) throws SQLException {
		pstmt.setBlob(arg1, arg2);
	}

	@Override
	public void setBoolean(int arg1, boolean arg2) throws SQLException {
		pstmt.setBoolean(arg1, arg2);
	}

	@Override
	public void setByte(int arg1, byte arg2) throws SQLException {
		pstmt.setByte(arg1, arg2);
	}

	@Override
	public void setBytes(int arg1, byte[] arg2) throws SQLException {
		pstmt.setBytes(arg1, arg2);
	}

	@Override
	public void setCharacterStream(int arg1, Reader arg2) throws SQLException {
		pstmt.setCharacterStream(arg1, arg2);
	}

	@Override
	public void setCharacterStream(int arg1, Reader arg2, int arg3) throws SQLException {
		pstmt.setCharacterStream(arg1, arg2, arg3);
	}

	@Override
	public void setCharacterStream(int arg1, Reader arg2, long arg3) throws SQLException {
		pstmt.setCharacterStream(arg1, arg2, arg3);
	}

	@Override
	public void setClob(int arg1, Reader arg2) throws SQLException {
		pstmt.setClob(arg1, arg2);
	}

	@Override
	public void setClob(int arg1, Reader arg2, long arg3) throws SQLException {
		pstmt.setClob(arg1, arg2, arg3);
	}

	@Override
	public void setClob(int arg1, Clob arg2) throws SQLException {
		pstmt.setClob(arg1, arg2);
	}

	@Override
	public void setDate(int arg1, Date arg2) throws SQLException {
		pstmt.setDate(arg1, arg2);
	}

	@Override
	public void setDate(int arg1, Date arg2, Calendar arg3) throws SQLException {
		pstmt.setDate(arg1, arg2, arg3);
	}

	@Override
	public void setDouble(int arg1, double arg2) throws SQLException {
		pstmt.setDouble(arg1, arg2);
	}

	@Override
	public void setFloat(int arg1, float arg2) throws SQLException {
		pstmt.setFloat(arg1, arg2);
	}

	@Override
	public void setInt(int arg1, int arg2) throws SQLException {
		pstmt.setInt(arg1, arg2);
	}

	@Override
	public void setLong(int arg1, long arg2) throws SQLException {
		pstmt.setLong(arg1, arg2);
	}

	@Override
	public void setNCharacterStream(int arg1, Reader arg2) throws SQLException {
		pstmt.setNCharacterStream(arg1, arg2);
	}

	@Override
	public void setNCharacterStream(int arg1, Reader arg2, long arg3) throws SQLException {
		pstmt.setNCharacterStream(arg1, arg2, arg3);
	}

	@Override
	public void setNClob(int arg1, Reader arg2) throws SQLException {
		pstmt.setNClob(arg1, arg2);
	}

	@Override
	public void setNClob(int arg1, Reader arg2, long arg3) throws SQLException {
		pstmt.setNClob(arg1, arg2, arg3);
	}

	@Override
	public void setNClob(int arg1, NClob arg2) throws SQLException {
		pstmt.setNClob(arg1, arg2);
	}

	@Override
	public void setNString(int arg1, String arg2) throws SQLException {
		pstmt.setNString(arg1, arg2);
	}

	@Override
	public void setNull(int arg1, int arg2) throws SQLException {
		// setNull takes a type code from java.sql.Types. The three-argument form adds a type name,
		// which JDBC uses for user-defined and REF types.
		pstmt.setNull(arg1, arg2);
	}

	@Override
	public void setNull(int arg1, int arg2, String arg3) throws SQLException {
		pstmt.setNull(arg1, arg2, arg3);
	}

	@Override
	public void setObject(int arg1, Object arg2) throws SQLException {
		// The setObject overloads forward the target SQL type and scale as given and leave the
		// conversion to the driver.
		pstmt.setObject(arg1, arg2);
	}

	@Override
	public void setObject(int arg1, Object arg2, int arg3) throws SQLException {
		pstmt.setObject(arg1, arg2, arg3);
	}

	@Override
	public void setObject(int arg1, Object arg2, int arg3, int arg4) throws SQLException {
		pstmt.setObject(arg1, arg2, arg3, arg4);
	}

	@Override
	public void setRef(int arg1, Ref arg2) throws SQLException {
		pstmt.setRef(arg1, arg2);
	}

	@Override
	public void setRowId(int arg1, RowId arg2) throws SQLException {
		pstmt.setRowId(arg1, arg2);
	}

	@Override
	public void setSQLXML(int arg1, SQLXML arg2) throws SQLException {
		pstmt.setSQLXML(arg1, arg2);
	}

	@Override
	public void setShort(int arg1, short arg2) throws SQLException {
		pstmt.setShort(arg1, arg2);
	}

	@Override
	public void setString(int arg1, String arg2) throws SQLException {
		pstmt.setString(arg1, arg2);
	}

	@Override
	public void setTime(int arg1, Time arg2) throws SQLException {
		pstmt.setTime(arg1, arg2);
	}

	@Override
	public void setTime(int arg1, Time arg2, Calendar arg3) throws SQLException {
		pstmt.setTime(arg1, arg2, arg3);
	}

	@Override
	public void setTimestamp(int arg1, Timestamp arg2) throws SQLException {
		pstmt.setTimestamp(arg1, arg2);
	}

	@Override
	public void setTimestamp(int arg1, Timestamp arg2, Calendar arg3) throws SQLException {
		pstmt.setTimestamp(arg1, arg2, arg3);
	}

	@Override
	public void setURL(int arg1, URL arg2) throws SQLException {
		pstmt.setURL(arg1, arg2);
	}

	@Override
	public void setUnicodeStream(int arg1, InputStream arg2, int arg3) throws SQLException {
		// setUnicodeStream is deprecated in JDBC but is still passed through unchanged.
		pstmt.setUnicodeStream(arg1, arg2, arg3);
	}
}
