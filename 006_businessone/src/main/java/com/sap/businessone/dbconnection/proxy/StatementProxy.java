/*
 * Every Statement method forwards to one wrapped driver statement, and only the SQL execution
 * calls add work around it. Each execute, executeUpdate, executeQuery and executeBatch variant
 * reads the clock, runs the same call on the wrapped statement, and then calls the inherited
 * firePerformanceEvent with that start time, the method name and the call's arguments. The
 * driver's result is returned unchanged, so callers see exactly what the driver gave. The wrapped
 * statement is the only state; it is fixed at construction, and getImplClassName reports its
 * class.
 */
package com.sap.businessone.dbconnection.proxy;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

/**
 * Wrapper returned for createStatement by ConnectionInterceptor. The execute calls are timed and
 * reported as performance events with the SQL they ran; every other call goes straight to the
 * wrapped statement.
 */
public class StatementProxy extends BaseDBObjectProxy implements Statement {

	/**
	 * The driver's statement, which every call ends on. It is set once in the constructor and is
	 * not reassigned anywhere in this class.
	 */
	private Statement stmt;

	public StatementProxy(Statement stmt) {
		this.stmt = stmt;
	}

	@Override
	protected String getImplClassName() {
		// Returns the driver's class rather than the proxy's, so anything that uses
		// getImplClassName sees the real implementation behind the wrapper.
		return stmt.getClass().getName();
	}

	@Override
	public boolean execute(String arg) throws SQLException {
		// The clock is read before the driver call, so the span that ends at the event covers the
		// whole execution. If the wrapped call throws, the exception propagates and no event is
		// fired for that attempt.
		long startTimeStamp = System.currentTimeMillis();
		boolean result = stmt.execute(arg);
		// The event gets the SQL as its first argument. The overloads below add their second
		// argument (the generated-keys flag, the column indexes or the column names) as a second
		// element of the array.
		firePerformanceEvent(startTimeStamp, "execute", new Object[] { arg });
		return result;
	}

	@Override
	public boolean execute(String arg1, int arg2) throws SQLException {
		long startTimeStamp = System.currentTimeMillis();
		boolean result = stmt.execute(arg1, arg2);
		firePerformanceEvent(startTimeStamp, "execute", new Object[] { arg1, arg2 });
		return result;
	}

	@Override
	public boolean execute(String arg1, int[] arg2) throws SQLException {
		long startTimeStamp = System.currentTimeMillis();
		boolean result = stmt.execute(arg1, arg2);
		firePerformanceEvent(startTimeStamp, "execute", new Object[] { arg1, arg2 });
		return result;
	}

	@Override
	public boolean execute(String arg1, String[] arg2) throws SQLException {
		long startTimeStamp = System.currentTimeMillis();
		boolean result = stmt.execute(arg1, arg2);
		firePerformanceEvent(startTimeStamp, "execute", new Object[] { arg1, arg2 });
		return result;
	}

	@Override
	public boolean getMoreResults() throws SQLException {
		// Moving to the next result is not timed; only the execution calls produce events.
		return stmt.getMoreResults();
	}

	@Override
	public boolean getMoreResults(int arg) throws SQLException {
		return stmt.getMoreResults(arg);
	}

	@Override
	public boolean isCloseOnCompletion() throws SQLException {
		return stmt.isCloseOnCompletion();
	}

	@Override
	public boolean isClosed() throws SQLException {
		return stmt.isClosed();
	}

	@Override
	public boolean isPoolable() throws SQLException {
		return stmt.isPoolable();
	}

	@Override
	public int executeUpdate(String arg) throws SQLException {
		long startTimeStamp = System.currentTimeMillis();
		int result = stmt.executeUpdate(arg);
		firePerformanceEvent(startTimeStamp, "executeUpdate", new Object[] { arg });
		return result;
	}

	@Override
	public int executeUpdate(String arg1, int arg2) throws SQLException {
		long startTimeStamp = System.currentTimeMillis();
		int result = stmt.executeUpdate(arg1, arg2);
		firePerformanceEvent(startTimeStamp, "executeUpdate", new Object[] { arg1, arg2 });
		return result;
	}

	@Override
	public int executeUpdate(String arg1, int[] arg2) throws SQLException {
		long startTimeStamp = System.currentTimeMillis();
		int result = stmt.executeUpdate(arg1, arg2);
		firePerformanceEvent(startTimeStamp, "executeUpdate", new Object[] { arg1, arg2 });
		return result;
	}

	@Override
	public int executeUpdate(String arg1, String[] arg2) throws SQLException {
		long startTimeStamp = System.currentTimeMillis();
		int result = stmt.executeUpdate(arg1, arg2);
		firePerformanceEvent(startTimeStamp, "executeUpdate", new Object[] { arg1, arg2 });
		return result;
	}

	@Override
	public int getFetchDirection() throws SQLException {
		return stmt.getFetchDirection();
	}

	@Override
	public int getFetchSize() throws SQLException {
		return stmt.getFetchSize();
	}

	@Override
	public int getMaxFieldSize() throws SQLException {
		return stmt.getMaxFieldSize();
	}

	@Override
	public int getMaxRows() throws SQLException {
		return stmt.getMaxRows();
	}

	@Override
	public int getQueryTimeout() throws SQLException {
		return stmt.getQueryTimeout();
	}

	@Override
	public int getResultSetConcurrency() throws SQLException {
		return stmt.getResultSetConcurrency();
	}

	@Override
	public int getResultSetHoldability() throws SQLException {
		return stmt.getResultSetHoldability();
	}

	@Override
	public int getResultSetType() throws SQLException {
		return stmt.getResultSetType();
	}

	@Override
	public int getUpdateCount() throws SQLException {
		return stmt.getUpdateCount();
	}

	@Override
	public int[] executeBatch() throws SQLException {
		// A batch has no single SQL string at this point, so the event is passed null for its
		// arguments. The statements queued through addBatch are never reported one by one.
		long startTimeStamp = System.currentTimeMillis();
		int[] result = stmt.executeBatch();
		firePerformanceEvent(startTimeStamp, "executeBatch", null);
		return result;
	}

	@Override
	public Connection getConnection() throws SQLException {
		// Returns the connection exactly as the wrapped statement reports it; the proxy adds no
		// wrapping here.
		return stmt.getConnection();
	}

	@Override
	public ResultSet executeQuery(String arg) throws SQLException {
		long startTimeStamp = System.currentTimeMillis();
		// The ResultSet is the driver's own object. Reading rows from it happens outside the
		// measured span, which ends when executeQuery returns.
		ResultSet result = stmt.executeQuery(arg);
		firePerformanceEvent(startTimeStamp, "executeQuery", new Object[] { arg });
		return result;
	}

	@Override
	public ResultSet getGeneratedKeys() throws SQLException {
		return stmt.getGeneratedKeys();
	}

	@Override
	public ResultSet getResultSet() throws SQLException {
		return stmt.getResultSet();
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		return stmt.getWarnings();
	}

	@Override
	public void addBatch(String arg) throws SQLException {
		// Queuing a statement is not timed; the batch is measured once, in executeBatch.
		stmt.addBatch(arg);
	}

	@Override
	public void cancel() throws SQLException {
		stmt.cancel();
	}

	@Override
	public void clearBatch() throws SQLException {
		stmt.clearBatch();
	}

	@Override
	public void clearWarnings() throws SQLException {
		stmt.clearWarnings();
	}

	@Override
	public void close() throws SQLException {
		// Closing is done on the wrapped statement, and isClosed then reports the driver's state.
		// The proxy keeps its reference to the closed statement.
		stmt.close();
	}

	@Override
	public void closeOnCompletion() throws SQLException {
		stmt.closeOnCompletion();
	}

	@Override
	public void setCursorName(String arg) throws SQLException {
		stmt.setCursorName(arg);
	}

	@Override
	public void setEscapeProcessing(boolean arg) throws SQLException {
		stmt.setEscapeProcessing(arg);
	}

	@Override
	public void setFetchDirection(int arg) throws SQLException {
		stmt.setFetchDirection(arg);
	}

	@Override
	public void setFetchSize(int arg) throws SQLException {
		stmt.setFetchSize(arg);
	}

	@Override
	public void setMaxFieldSize(int arg) throws SQLException {
		stmt.setMaxFieldSize(arg);
	}

	@Override
	public void setMaxRows(int arg) throws SQLException {
		stmt.setMaxRows(arg);
	}

	@Override
	public void setPoolable(boolean arg) throws SQLException {
		stmt.setPoolable(arg);
	}

	@Override
	public void setQueryTimeout(int arg) throws SQLException {
		stmt.setQueryTimeout(arg);
	}

	@Override
	public <T> T unwrap(Class<T> arg) throws SQLException {
		// unwrap and isWrapperFor are answered by the wrapped statement alone, so the proxy never
		// reports itself as a wrapper.
		return stmt.unwrap(arg);
	}

	@Override
	public boolean isWrapperFor(Class<?> arg) throws SQLException {
		return stmt.isWrapperFor(arg);
	}
}
