/*
 * Wraps a JDBC CallableStatement so it can be used wherever one is expected, inheriting everything
 * not declared here from PreparedStatementProxy. Each method declared here forwards straight to
 * the wrapped statement and returns its result or exception unchanged; none of them records a
 * timing event. The constructor passes the same object to the superclass and also keeps it as
 * cstmt, so out-parameter registration, output getters and named setters all reach the driver's
 * own statement. ConnectionInterceptor builds this wrapper for each prepareCall result and then
 * gives it the call's arguments through setPreparedArgs.
 */
package com.sap.businessone.dbconnection.proxy;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

public class CallableStatementProxy extends PreparedStatementProxy implements
		CallableStatement {
	
	/**
	 * Same reference as the one given to super, kept typed as CallableStatement so callable-only
	 * methods can be forwarded without a cast.
	 */
	private CallableStatement cstmt;
	
	/**
	 * ConnectionInterceptor calls setPreparedArgs right after construction to record the
	 * prepareCall arguments.
	 */
	public CallableStatementProxy(CallableStatement cstmt){
		super(cstmt);
		this.cstmt = cstmt;
	}
	
	/**
	 * Under JDBC, out parameters must be registered before the statement executes; indexes start
	 * at 1, and sqlType is a java.sql.Types constant.
	 */
	@Override
	public void registerOutParameter(int parameterIndex, int sqlType)
			throws SQLException {
		cstmt.registerOutParameter(parameterIndex, sqlType);
	}

	/**
	 * The scale form is for NUMERIC and DECIMAL outputs and gives the number of digits after the
	 * decimal point.
	 */
	@Override
	public void registerOutParameter(int parameterIndex, int sqlType, int scale)
			throws SQLException {
		cstmt.registerOutParameter(parameterIndex, sqlType, scale);
	}

	/**
	 * Reports whether the last output value read through a getter was SQL NULL, which matters
	 * after primitive getters such as getInt that return 0 for NULL.
	 */
	@Override
	public boolean wasNull() throws SQLException {
		return cstmt.wasNull();
	}

	/**
	 * Output getters read values only after execution; the index is the parameter's position in
	 * the call, starting at 1.
	 */
	@Override
	public String getString(int parameterIndex) throws SQLException {
		return cstmt.getString(parameterIndex);
	}

	@Override
	public boolean getBoolean(int parameterIndex) throws SQLException {
		return cstmt.getBoolean(parameterIndex);
	}

	@Override
	public byte getByte(int parameterIndex) throws SQLException {
		return cstmt.getByte(parameterIndex);
	}

	@Override
	public short getShort(int parameterIndex) throws SQLException {
		return cstmt.getShort(parameterIndex);
	}

	@Override
	public int getInt(int parameterIndex) throws SQLException {
		return cstmt.getInt(parameterIndex);
	}

	@Override
	public long getLong(int parameterIndex) throws SQLException {
		return cstmt.getLong(parameterIndex);
	}

	@Override
	public float getFloat(int parameterIndex) throws SQLException {
		return cstmt.getFloat(parameterIndex);
	}

	@Override
	public double getDouble(int parameterIndex) throws SQLException {
		return cstmt.getDouble(parameterIndex);
	}

	/**
	 * This scale overload is deprecated in JDBC in favour of the one-argument getBigDecimal below;
	 * it is still forwarded unchanged.
	 */
	@Override
	public BigDecimal getBigDecimal(int parameterIndex, int scale)
			throws SQLException {
		return cstmt.getBigDecimal(parameterIndex, scale);
	}

	@Override
	public byte[] getBytes(int parameterIndex) throws SQLException {
		return cstmt.getBytes(parameterIndex);
	}

	@Override
	public Date getDate(int parameterIndex) throws SQLException {
		return cstmt.getDate(parameterIndex);
	}

	@Override
	public Time getTime(int parameterIndex) throws SQLException {
		return cstmt.getTime(parameterIndex);
	}

	@Override
	public Timestamp getTimestamp(int parameterIndex) throws SQLException {
		return cstmt.getTimestamp(parameterIndex);
	}

	/**
	 * Returns the driver's default Java mapping for the output's SQL type.
	 */
	@Override
	public Object getObject(int parameterIndex) throws SQLException {
		return cstmt.getObject(parameterIndex);
	}

	@Override
	public BigDecimal getBigDecimal(int parameterIndex) throws SQLException {
		return cstmt.getBigDecimal(parameterIndex);
	}

	/**
	 * The map supplies custom mappings for user-defined SQL types, used instead of the
	 * connection's type map.
	 */
	@Override
	public Object getObject(int parameterIndex, Map<String, Class<?>> map)
			throws SQLException {
		return cstmt.getObject(parameterIndex, map);
	}

	@Override
	public Ref getRef(int parameterIndex) throws SQLException {
		return cstmt.getRef(parameterIndex);
	}

	@Override
	public Blob getBlob(int parameterIndex) throws SQLException {
		return cstmt.getBlob(parameterIndex);
	}

	@Override
	public Clob getClob(int parameterIndex) throws SQLException {
		return cstmt.getClob(parameterIndex);
	}

	@Override
	public Array getArray(int parameterIndex) throws SQLException {
		return cstmt.getArray(parameterIndex);
	}

	/**
	 * The Calendar supplies the time zone used to build the value when the database stores none.
	 */
	@Override
	public Date getDate(int parameterIndex, Calendar cal) throws SQLException {
		return cstmt.getDate(parameterIndex, cal);
	}

	@Override
	public Time getTime(int parameterIndex, Calendar cal) throws SQLException {
		return cstmt.getTime(parameterIndex, cal);
	}

	@Override
	public Timestamp getTimestamp(int parameterIndex, Calendar cal)
			throws SQLException {
		return cstmt.getTimestamp(parameterIndex, cal);
	}

	/**
	 * The typeName form is for user-defined and REF outputs, which need the fully qualified SQL
	 * type name.
	 */
	@Override
	public void registerOutParameter(int parameterIndex, int sqlType,
			String typeName) throws SQLException {
		cstmt.registerOutParameter(parameterIndex, sqlType, typeName);
	}

	/**
	 * These overloads register by parameter name instead of position; JDBC does not allow names
	 * and positions to be mixed for the parameters of one statement.
	 */
	@Override
	public void registerOutParameter(String parameterName, int sqlType)
			throws SQLException {
		cstmt.registerOutParameter(parameterName, sqlType);
	}

	@Override
	public void registerOutParameter(String parameterName, int sqlType,
			int scale) throws SQLException {
		cstmt.registerOutParameter(parameterName, sqlType, scale);
	}

	@Override
	public void registerOutParameter(String parameterName, int sqlType,
			String typeName) throws SQLException {
		cstmt.registerOutParameter(parameterName, sqlType, typeName);
	}

	/**
	 * Returns a java.net.URL built from a DATALINK output.
	 */
	@Override
	public URL getURL(int parameterIndex) throws SQLException {
		return cstmt.getURL(parameterIndex);
	}

	/**
	 * Setters by parameter name exist only on CallableStatement, so they are forwarded directly to
	 * cstmt; indexed setters are not defined in this class.
	 */
	@Override
	public void setURL(String parameterName, URL val) throws SQLException {
		cstmt.setURL(parameterName, val);
	}

	/**
	 * The SQL type is needed because a null carries no type of its own.
	 */
	@Override
	public void setNull(String parameterName, int sqlType) throws SQLException {
		cstmt.setNull(parameterName, sqlType);
	}

	@Override
	public void setBoolean(String parameterName, boolean x) throws SQLException {
		cstmt.setBoolean(parameterName, x);
	}

	@Override
	public void setByte(String parameterName, byte x) throws SQLException {
		cstmt.setByte(parameterName, x);
	}

	@Override
	public void setShort(String parameterName, short x) throws SQLException {
		cstmt.setShort(parameterName, x);
	}

	@Override
	public void setInt(String parameterName, int x) throws SQLException {
		cstmt.setInt(parameterName, x);

	}

	@Override
	public void setLong(String parameterName, long x) throws SQLException {
		cstmt.setLong(parameterName, x);

	}

	@Override
	public void setFloat(String parameterName, float x) throws SQLException {
		cstmt.setFloat(parameterName, x);

	}

	@Override
	public void setDouble(String parameterName, double x) throws SQLException {
		cstmt.setDouble(parameterName, x);

	}

	@Override
	public void setBigDecimal(String parameterName, BigDecimal x)
			throws SQLException {
		cstmt.setBigDecimal(parameterName, x);
	}

	@Override
	public void setString(String parameterName, String x) throws SQLException {
		cstmt.setString(parameterName, x);
	}

	@Override
	public void setBytes(String parameterName, byte[] x) throws SQLException {
		cstmt.setBytes(parameterName, x);
	}

	@Override
	public void setDate(String parameterName, Date x) throws SQLException {
		cstmt.setDate(parameterName, x);
	}

	@Override
	public void setTime(String parameterName, Time x) throws SQLException {
		cstmt.setTime(parameterName, x);
	}

	@Override
	public void setTimestamp(String parameterName, Timestamp x)
			throws SQLException {
		cstmt.setTimestamp(parameterName, x);

	}

	/**
	 * length is the number of bytes the driver reads from the stream; the long-length and
	 * no-length forms further down do the same job for larger or unknown sizes.
	 */
	@Override
	public void setAsciiStream(String parameterName, InputStream x, int length)
			throws SQLException {
		cstmt.setAsciiStream(parameterName, x, length);
	}

	@Override
	public void setBinaryStream(String parameterName, InputStream x, int length)
			throws SQLException {
		cstmt.setBinaryStream(parameterName, x, length);
	}

	/**
	 * targetSqlType is a java.sql.Types constant the driver converts x to before sending; scale
	 * counts digits after the point for DECIMAL and NUMERIC targets.
	 */
	@Override
	public void setObject(String parameterName, Object x, int targetSqlType,
			int scale) throws SQLException {
		cstmt.setObject(parameterName, x, targetSqlType, scale);
	}

	@Override
	public void setObject(String parameterName, Object x, int targetSqlType)
			throws SQLException {
		cstmt.setObject(parameterName, x, targetSqlType);
	}

	/**
	 * Without a target type, the driver infers the SQL type from the Java class of x.
	 */
	@Override
	public void setObject(String parameterName, Object x) throws SQLException {
		cstmt.setObject(parameterName, x);
	}

	@Override
	public void setCharacterStream(String parameterName, Reader reader,
			int length) throws SQLException {
		cstmt.setCharacterStream(parameterName, reader, length);
	}

	/**
	 * The Calendar gives the time zone the driver uses to convert the value.
	 */
	@Override
	public void setDate(String parameterName, Date x, Calendar cal)
			throws SQLException {
		cstmt.setDate(parameterName, x, cal);
	}

	@Override
	public void setTime(String parameterName, Time x, Calendar cal)
			throws SQLException {
		cstmt.setTime(parameterName, x, cal);
	}

	@Override
	public void setTimestamp(String parameterName, Timestamp x, Calendar cal)
			throws SQLException {
		cstmt.setTimestamp(parameterName, x, cal);
	}

	/**
	 * typeName names the user-defined or REF type for a null of such a type.
	 */
	@Override
	public void setNull(String parameterName, int sqlType, String typeName)
			throws SQLException {
		cstmt.setNull(parameterName, sqlType, typeName);
	}

	/**
	 * Named getters read output values by parameter name and forward in the same way as the
	 * indexed getters above.
	 */
	@Override
	public String getString(String parameterName) throws SQLException {
		return cstmt.getString(parameterName);
	}

	@Override
	public boolean getBoolean(String parameterName) throws SQLException {
		return cstmt.getBoolean(parameterName);
	}

	@Override
	public byte getByte(String parameterName) throws SQLException {
		return cstmt.getByte(parameterName);
	}

	@Override
	public short getShort(String parameterName) throws SQLException {
		return cstmt.getShort(parameterName);
	}

	@Override
	public int getInt(String parameterName) throws SQLException {
		return cstmt.getInt(parameterName);
	}

	@Override
	public long getLong(String parameterName) throws SQLException {
		return cstmt.getLong(parameterName);
	}

	@Override
	public float getFloat(String parameterName) throws SQLException {
		return cstmt.getFloat(parameterName);
	}

	@Override
	public double getDouble(String parameterName) throws SQLException {
		return cstmt.getDouble(parameterName);
	}

	@Override
	public byte[] getBytes(String parameterName) throws SQLException {
		return cstmt.getBytes(parameterName);
	}

	@Override
	public Date getDate(String parameterName) throws SQLException {
		return cstmt.getDate(parameterName);
	}

	@Override
	public Time getTime(String parameterName) throws SQLException {
		return cstmt.getTime(parameterName);
	}

	@Override
	public Timestamp getTimestamp(String parameterName) throws SQLException {
		return cstmt.getTimestamp(parameterName);
	}

	@Override
	public Object getObject(String parameterName) throws SQLException {
		return cstmt.getObject(parameterName);
	}

	@Override
	public BigDecimal getBigDecimal(String parameterName) throws SQLException {
		return cstmt.getBigDecimal(parameterName);
	}

	@Override
	public Object getObject(String parameterName, Map<String, Class<?>> map)
			throws SQLException {
		return cstmt.getObject(parameterName, map);
	}

	@Override
	public Ref getRef(String parameterName) throws SQLException {
		return cstmt.getRef(parameterName);
	}

	@Override
	public Blob getBlob(String parameterName) throws SQLException {
		return cstmt.getBlob(parameterName);
	}

	@Override
	public Clob getClob(String parameterName) throws SQLException {
		return cstmt.getClob(parameterName);
	}

	@Override
	public Array getArray(String parameterName) throws SQLException {
		return cstmt.getArray(parameterName);
	}

	@Override
	public Date getDate(String parameterName, Calendar cal) throws SQLException {
		return cstmt.getDate(parameterName, cal);
	}

	@Override
	public Time getTime(String parameterName, Calendar cal) throws SQLException {
		return cstmt.getTime(parameterName, cal);
	}

	@Override
	public Timestamp getTimestamp(String parameterName, Calendar cal)
			throws SQLException {
		return cstmt.getTimestamp(parameterName, cal);
	}

	@Override
	public URL getURL(String parameterName) throws SQLException {
		return cstmt.getURL(parameterName);
	}

	/**
	 * Reads a RowId from an output parameter; the value identifies a row in the database.
	 */
	@Override
	public RowId getRowId(int parameterIndex) throws SQLException {
		return cstmt.getRowId(parameterIndex);
	}

	@Override
	public RowId getRowId(String parameterName) throws SQLException {
		return cstmt.getRowId(parameterName);
	}

	@Override
	public void setRowId(String parameterName, RowId x) throws SQLException {
		cstmt.setRowId(parameterName, x);
	}

	/**
	 * The N-prefixed methods handle national character set values such as NCHAR, NVARCHAR and
	 * NCLOB.
	 */
	@Override
	public void setNString(String parameterName, String value)
			throws SQLException {
		cstmt.setNString(parameterName, value);
	}

	@Override
	public void setNCharacterStream(String parameterName, Reader value,
			long length) throws SQLException {
		cstmt.setNCharacterStream(parameterName, value, length);
	}

	@Override
	public void setNClob(String parameterName, NClob value) throws SQLException {
		cstmt.setNClob(parameterName, value);
	}

	/**
	 * The reader or stream must hold exactly length characters or bytes; under JDBC a mismatch
	 * makes execution fail with SQLException.
	 */
	@Override
	public void setClob(String parameterName, Reader reader, long length)
			throws SQLException {
		cstmt.setClob(parameterName, reader, length);
	}

	@Override
	public void setBlob(String parameterName, InputStream inputStream,
			long length) throws SQLException {
		cstmt.setBlob(parameterName, inputStream, length);
	}

	@Override
	public void setNClob(String parameterName, Reader reader, long length)
			throws SQLException {
		cstmt.setNClob(parameterName, reader, length);
	}

	@Override
	public NClob getNClob(int parameterIndex) throws SQLException {
		return cstmt.getNClob(parameterIndex);
	}

	@Override
	public NClob getNClob(String parameterName) throws SQLException {
		return cstmt.getNClob(parameterName);
	}

	@Override
	public void setSQLXML(String parameterName, SQLXML xmlObject)
			throws SQLException {
		cstmt.setSQLXML(parameterName, xmlObject);
	}

	@Override
	public SQLXML getSQLXML(int parameterIndex) throws SQLException {
		return cstmt.getSQLXML(parameterIndex);
	}

	@Override
	public SQLXML getSQLXML(String parameterName) throws SQLException {
		return cstmt.getSQLXML(parameterName);
	}

	@Override
	public String getNString(int parameterIndex) throws SQLException {
		return cstmt.getNString(parameterIndex);
	}

	@Override
	public String getNString(String parameterName) throws SQLException {
		return cstmt.getNString(parameterName);
	}

	@Override
	public Reader getNCharacterStream(int parameterIndex) throws SQLException {
		return cstmt.getNCharacterStream(parameterIndex);
	}

	@Override
	public Reader getNCharacterStream(String parameterName) throws SQLException {
		return cstmt.getNCharacterStream(parameterName);
	}

	/**
	 * The Reader comes straight from the driver and is not wrapped by this class.
	 */
	@Override
	public Reader getCharacterStream(int parameterIndex) throws SQLException {
		return cstmt.getCharacterStream(parameterIndex);
	}

	@Override
	public Reader getCharacterStream(String parameterName) throws SQLException {
		return cstmt.getCharacterStream(parameterName);
	}

	@Override
	public void setBlob(String parameterName, Blob x) throws SQLException {
		cstmt.setBlob(parameterName, x);
	}

	@Override
	public void setClob(String parameterName, Clob x) throws SQLException {
		cstmt.setClob(parameterName, x);
	}

	@Override
	public void setAsciiStream(String parameterName, InputStream x, long length)
			throws SQLException {
		cstmt.setAsciiStream(parameterName, x, length);
	}

	@Override
	public void setBinaryStream(String parameterName, InputStream x,
			long length) throws SQLException {
		cstmt.setBinaryStream(parameterName, x, length);
	}

	@Override
	public void setCharacterStream(String parameterName, Reader reader,
			long length) throws SQLException {
		cstmt.setCharacterStream(parameterName, reader, length);
	}

	/**
	 * The no-length forms read the stream until its end.
	 */
	@Override
	public void setAsciiStream(String parameterName, InputStream x)
			throws SQLException {
		cstmt.setAsciiStream(parameterName, x);
	}

	@Override
	public void setBinaryStream(String parameterName, InputStream x)
			throws SQLException {
		cstmt.setBinaryStream(parameterName, x);
	}

	@Override
	public void setCharacterStream(String parameterName, Reader reader)
			throws SQLException {
		cstmt.setCharacterStream(parameterName, reader);
	}

	@Override
	public void setNCharacterStream(String parameterName, Reader value)
			throws SQLException {
		cstmt.setNCharacterStream(parameterName, value);
	}

	@Override
	public void setClob(String parameterName, Reader reader)
			throws SQLException {
		cstmt.setClob(parameterName, reader);
	}

	/**
	 * Under JDBC, this form must send the data as a BLOB rather than as LONGVARBINARY.
	 */
	@Override
	public void setBlob(String parameterName, InputStream inputStream)
			throws SQLException {
		cstmt.setBlob(parameterName, inputStream);
	}

	@Override
	public void setNClob(String parameterName, Reader reader)
			throws SQLException {
		cstmt.setNClob(parameterName, reader);
	}


	/**
	 * Asks the driver to convert the output to the given class; under JDBC an unsupported
	 * conversion or a null type throws SQLException.
	 */
	@Override
	public <T> T getObject(int parameterIndex, Class<T> type)
			throws SQLException {
		return cstmt.getObject(parameterIndex, type);
	}

	/**
	 * Same conversion, addressing the output by parameter name.
	 */
	@Override
	public <T> T getObject(String parameterName, Class<T> type)
			throws SQLException {
		return cstmt.getObject(parameterName, type);
	}

}
