/*
 * Runs plain SQL, prepared statements, batches and stored procedure calls, hands query results to
 * a DataReceivedCallback, and turns SQLException into a logged return value (null, -1, {-1} or 0)
 * instead of throwing it. The connection comes from the first source that is set: a connection
 * given to the constructor, a pool DataSource, or DataSourceManager's IMCE server connection. Each
 * public method gets the connection, executes, commits, rolls back on SQLException, and closes the
 * statement and result set in finally. It closes the connection only when the template obtained it
 * itself.
 */
package com.sap.businessone.jdbc;

import com.sap.businessone.dataconnection.DataSourceManager;
import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;
import com.sap.businessone.util.StringUtil;

import java.io.InputStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.Map;

import org.apache.tomcat.jdbc.pool.DataSource;

public class JDBCTemplate {
	private static final Log logger = LogFactory.getLogger(JDBCTemplate.class);
	/**
	 * Pool used when no connection was supplied; it can also be set later through setDs.
	 */
	private DataSource ds;
	/**
	 * Caller-owned connection; when set, every call reuses it and none closes it.
	 */
	private Connection conn;
	/**
	 * True for the first two constructors, where each call gets its own connection and must close
	 * it in finally.
	 */
	private boolean autoCloseConn;
	/**
	 * When false, this class never commits and leaves commit to whoever holds the connection.
	 */
	private boolean autoCommit = true;
	
	/**
	 * With neither ds nor conn set, connections come from DataSourceManager unless setDs is called
	 * later.
	 */
	public JDBCTemplate(){
		autoCloseConn = true;
	}
	
	public JDBCTemplate(DataSource ds){
		this.ds = ds;
		autoCloseConn = true;
	}
	
	public JDBCTemplate(Connection conn){
		this.conn = conn;
		autoCloseConn = false;
	}

	public boolean isAutoCommit() {
		return autoCommit;
	}

	public void setAutoCommit(boolean autoCommit) {
		this.autoCommit = autoCommit;
	}

	private Connection getConnection() throws SQLException{
		Connection newConn = null;
		
		if (conn != null){
			newConn = conn;
		} else if (ds != null){
			newConn = ds.getConnection();
		} else{
			newConn = DataSourceManager.getIMCEServerConnection();
		}
		
		// Commits work already pending on the connection before this call starts. A rollback after
		// a failure in this call then undoes only this call's statements.
		commit(newConn);
		
		return newConn;
	}
	
	private void commit(Connection conn) throws SQLException{
		// The template flag is checked first, so no commit happens here when it is off.
		if (!autoCommit) {
			return;
		}
		
		// Commits only when the connection is not in auto-commit mode, because JDBC raises
		// SQLException for commit() in auto-commit mode.
		if (conn != null && !conn.getAutoCommit()){
			conn.commit();
		}
	}
	
	private void rollback(Connection conn) {
		// Failures are only logged, so the caller's error path and finally block still run.
		try {
			if (conn != null && !conn.getAutoCommit()){
				conn.rollback();
			}
		} catch (SQLException ex){
			logger.error(ex.getMessage(), ex);
		}
	}
	
	/**
	 * Restores a saved auto-commit mode after a batch; failures are only logged.
	 */
	private void setAutoCommit(Connection conn, boolean autoCommit) {
		try {
			if (conn != null){
				conn.setAutoCommit(autoCommit);
			}
		} catch (SQLException ex){
			logger.error(ex.getMessage(), ex);
		}
	}
	
	public <T> T executeQuery(String sql, DataReceivedCallback<T> callback) {
		// Returns null without touching a connection. A null result can therefore mean empty SQL,
		// a failed statement, or a callback that returned null.
		if (StringUtil.isEmpty(sql)){
			return null;
		}
		
		Connection connection = null;
		Statement stmt = null;
		ResultSet rs = null;
		
		try {
			connection = getConnection();
			stmt = connection.createStatement();
			rs = stmt.executeQuery(sql);
			// The callback reads rs while it is still open. An unchecked exception from it skips
			// the rollback but still reaches finally.
			T retValue = callback.received(rs);
			
			commit(connection);

			return retValue;
		} catch (SQLException e) {
			rollback(connection);
			logger.error(e.getMessage(), e);
			return null;
		} finally {
			// A supplied connection stays open for the caller; only the statement and result set
			// are closed.
			if (!autoCloseConn) {
				JDBCUtil.close(stmt, rs);
			} else {
				JDBCUtil.close(connection, stmt, rs);
			}
		}
	}
	
	/**
	 * execute a query with prepare statement. (PreparedStatement is not thread safe)
	 * 
	 * @param sql
	 * @param parameters should ordered by the index.
	 * @param callback
	 * @return
	 */
	public <T> T executePreparedQuery(String sql, Map<Integer, Object> parameters, DataReceivedCallback<T> callback) {
		Connection connection = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
	
		try {
			connection = getConnection();
			pstmt = connection.prepareStatement(sql);
			
			if (sql.indexOf("?") != -1) {
				// Map keys are 1-based parameter indexes. For example, {1:"A", 2:5} binds "A" to
				// the first '?' and 5 to the second, so iteration order does not matter.
				Iterator<Integer> indexesIterator =  parameters.keySet().iterator();
				while(indexesIterator.hasNext()){
					Integer index = indexesIterator.next();
					pstmt.setObject(index.intValue(), parameters.get(index));
				}
			}
			
			rs = pstmt.executeQuery();
	
			T retValue = callback.received(rs);
	
			commit(connection);
			
			return retValue;
			
		} catch (SQLException ex) {
			rollback(connection);
			logger.error(ex.getMessage(), ex);
			return null;
		} finally {
			if (!autoCloseConn) {
				JDBCUtil.close(pstmt, rs);
			} else {
				JDBCUtil.close(connection, pstmt, rs);
			}
		}
	}
	
	/**
	 * execute a query with prepare statement. (PreparedStatement is not thread safe)
	 * 
	 * @param sql
	 * @param parameters should ordered by the index.
	 * @param callback
	 * @return
	 */
	public <T> T executePreparedQuery(String sql, Object [] parameters, DataReceivedCallback<T> callback) {
		Connection connection = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
	
		try {
			connection = getConnection();
			pstmt = connection.prepareStatement(sql);
			
			// With a null array or no '?', the statement runs unbound. Binding errors are logged
			// inside setPrepareStatement, and execution still goes ahead.
			if (sql.indexOf("?") != -1 && parameters != null) {
				setPrepareStatement(pstmt, parameters);
			}
			
			rs = pstmt.executeQuery();
	
			T retValue = callback.received(rs);
	
			commit(connection);
			
			return retValue;
			
		} catch (SQLException ex) {
			rollback(connection);
			logger.error(ex.getMessage(), ex);
			return null;
		} finally {
			if (!autoCloseConn) {
				JDBCUtil.close(pstmt, rs);
			} else {
				JDBCUtil.close(connection, pstmt, rs);
			}
		}
	}
	
	/**
	 * execute sql with prepare statement set. (PreparedStatement is not thread safe)
	 * 
	 * @param sql
	 * @param parameters should ordered by the index.
	 * @return
	 */
	public int executePreparedSQL(String sql, Map<Integer, Object> parameters) {
		Connection connection = null;
		PreparedStatement pstmt = null;
		
		try {
			connection = getConnection();
			pstmt = connection.prepareStatement(sql);
			
			if (sql.indexOf("?") != -1 && parameters != null) {
				Iterator<Integer> indexesIterator =  parameters.keySet().iterator();
				while(indexesIterator.hasNext()){
					Integer index = indexesIterator.next();
					pstmt.setObject(index.intValue(), parameters.get(index));
				}
			}
	
			// Returns the update count; -1 means an SQLException was caught.
			int retValue = pstmt.executeUpdate();
			
			commit(connection);
	
			return retValue;
			
		} catch (SQLException ex) {
			rollback(connection);
			logger.error(ex.getMessage(), ex);
			return -1;
		} finally {
			if (!autoCloseConn) {
				JDBCUtil.close(pstmt);
			} else {
				JDBCUtil.close(connection, pstmt);
			}
		}
	}
	
	/**
	 * execute sql with prepare statement set. (PreparedStatement is not thread safe)
	 * 
	 * @param sql
	 * @param parameters should ordered by the index.
	 * @return
	 */
	public int executePreparedSQL(String sql, Object [] parameters) {
		Connection connection = null;
		PreparedStatement pstmt = null;
		
		try {
			connection = getConnection();
			pstmt = connection.prepareStatement(sql);
			
			if (sql.indexOf("?") != -1 && parameters != null) {
				setPrepareStatement(pstmt, parameters);
			}
	
			int retValue = pstmt.executeUpdate();
			
			commit(connection);
	
			return retValue;
			
		} catch (SQLException ex) {
			rollback(connection);
			logger.error(ex.getMessage(), ex);
			return -1;
		} finally {
			if (!autoCloseConn) {
				JDBCUtil.close(pstmt);
			} else {
				JDBCUtil.close(connection, pstmt);
			}
		}
	}
	
	/**
	 * execute sql in batch mode
	 * 
	 * @param sql statements to run in one batch.
	 * @return
	 */
	public int[] executeSQLInBatch(String[] sql) {
		Connection connection = null;
		Statement pstmt = null;
		// Stays false if getConnection fails; the finally call then does nothing because the
		// connection is null.
		boolean originalAutoCommitStat = false;
		try {
			connection = getConnection();
			// Saved before switching, so finally can restore the mode before the connection is
			// closed or reused.
			originalAutoCommitStat = connection.getAutoCommit();

			// Disables auto-commit so all batch statements share one transaction that a failure
			// rolls back as a whole.
			connection.setAutoCommit(false);
			pstmt = connection.createStatement();
			pstmt.clearBatch();
			
			for (int i = 0; i < sql.length; i++) {
				pstmt.addBatch(sql[i]);
			}

			int[] result = pstmt.executeBatch();
			
			// If the template's autoCommit is off, nothing is committed here. Per JDBC, restoring
			// an originally true auto-commit mode in finally commits the transaction anyway.
			commit(connection);
			
			return result;
		} catch (SQLException ex) {
			rollback(connection);
			logger.error(ex.getMessage(), ex);
			// On failure returns a one-element array holding -1 instead of per-statement counts.
			return new int[] { -1 };
		} finally {
			setAutoCommit(connection, originalAutoCommitStat);
			if (!autoCloseConn) {
				JDBCUtil.close(pstmt);
			} else {
				JDBCUtil.close(connection, pstmt);
			}
		}
	}
	
	public int executeSQL(String sql, Object[] parameters) {
		Connection connection = null;
		PreparedStatement pstmt = null;
		try {
			connection = getConnection();
			pstmt = connection.prepareStatement(sql);

			// Binds unconditionally; setPrepareStatement itself returns early on null parameters.
			setPrepareStatement(pstmt, parameters);
			
			int retValue = pstmt.executeUpdate();
			
			commit(connection);
			
			return retValue;
		} catch (SQLException ex) {
			rollback(connection);
			logger.error(ex.getMessage(), ex);
			return -1;
		} finally {
			if (!autoCloseConn) {
				JDBCUtil.close(pstmt);
			} else {
				JDBCUtil.close(connection, pstmt);
			}
		}
	}
	
	public int executeSQL(String sql) {
		Connection connection = null;
		Statement stmt = null;
		try {
			connection = getConnection();
			stmt = connection.createStatement();
			// Returns the update count, or -1 after a caught SQLException.
			int retValue = stmt.executeUpdate(sql);
			
			commit(connection);
			
			return retValue;
		} catch (SQLException ex) {
			rollback(connection);
			logger.error(ex.getMessage(), ex);
			return -1;
		} finally {
			if (!autoCloseConn) {
				JDBCUtil.close(stmt);
			} else {
				JDBCUtil.close(connection, stmt);
			}
		}
	}
	

	public <T> T executeStoreProcedureQuery(String spName, Object [] input, Map<Integer, Integer> output, DataReceivedCallback<T> callback) {

		// A null or empty name returns null before any connection is taken.
		if (spName == null || spName.isEmpty())
			return null;

		Connection connection = null;
		CallableStatement call = null;
		// For example, name P with two inputs and one output entry builds "{call P(?,?,?)}".
		String sql = getStoreProcedureStatement(spName, input, output);

		try {
			connection = getConnection();
			call = connection.prepareCall(sql);

			setStoreProcedureStatemenet(call, input, output);

			// The result set is not kept; closing call in finally closes it as well.
			T retValue = callback.received(call.executeQuery());
			
			commit(connection);
			
			return retValue;
		} catch (SQLException e) {
			rollback(connection);
			logger.error("Error on executing Store Procedure", e);
			return null;
		} finally {
			if (!autoCloseConn) {
				JDBCUtil.close(call);
			} else {
				JDBCUtil.close(connection, call);
			}
		}
	}
	
	public <T> T executeStoreProcedureQuery(String spName, DataReceivedCallback<T> callback) {

		if (spName == null || spName.isEmpty()) {
			return null;
		}

		Connection connection = null;
		CallableStatement call = null;
		ResultSet rs = null;
		// Calls the procedure with no arguments, e.g. "{call P()}".
		String sql = "{call " + spName + "()}";

		try {
			connection = getConnection();
			call = connection.prepareCall(sql);
			rs = call.executeQuery();
			T retValue = callback.received(rs);
			
			commit(connection);
			
			return retValue;
		} catch (SQLException e) {
			rollback(connection);
			logger.error("Error on executing Store Procedure", e);
			return null;
		} finally {
			if (!autoCloseConn) {
				JDBCUtil.close(call, rs);
			} else {
				JDBCUtil.close(connection, call, rs);
			}
		}
	}
	
	public int executeStoreProcedure(String spName) {

		// Returns 0 for an empty name and for a caught SQLException, as well as for a real count
		// of zero.
		if (spName == null || spName.isEmpty())
			return 0;

		Connection connection = null;
		CallableStatement call = null;
		String sql = "{call " + spName +"()}";

		try {
			connection = getConnection();
			call = connection.prepareCall(sql);
			int retValue = call.executeUpdate();
			
			commit(connection);
			
			return retValue;
		} catch (SQLException e) {
			rollback(connection);
			logger.error("Error on executing Store Procedure", e);
			return 0;
		} finally {
			if (!autoCloseConn) {
				JDBCUtil.close(call);
			} else {
				JDBCUtil.close(connection, call);
			}
		}
	}
	
	/**
	 * Generate prepare statement sql value.
	 * 
	 * @param spName
	 * @param input
	 * @param output
	 * @return
	 */
	private String getStoreProcedureStatement(String spName, Object[] input, Map<Integer, Integer> output) {
		// Appends one "?," per input and per output entry.
		StringBuilder sb = new StringBuilder("{call " + spName + "(");
		if (input != null && input.length > 0) {
			for (int i = 0; i < input.length; i++) {
				sb.append("?,");
			}
		}
		
		if (output != null && !output.isEmpty()) {
			for (int i = 0; i < output.size(); i++) {
				sb.append("?,");
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("sql: " + sb.toString());
		}
		// Drops the trailing comma. With no parameters there is none, giving "{call P()}".
		if (sb.lastIndexOf(",") == sb.length() - 1) {
			sb.deleteCharAt(sb.length() - 1);
		}
		sb.append(")}");

		return sb.toString();
	}
	
	/**
	 * Map statement set parameter.
	 * 
	 * @param call
	 * @param input
	 * @param output
	 */
	private void setStoreProcedureStatemenet(CallableStatement call, Object[] input, Map<Integer, Integer> output) {
		// Errors are logged and not rethrown, so the procedure still executes with whatever was
		// bound.
		if (call == null) {
			return;
		}
		int i = 0;
		try {
			if (input != null && input.length > 0) {
				for (i = 0; i < input.length; i++) {
					// Inputs go to positions 1 to n in array order.
					call.setObject(i + 1, input[i]);
				}
			}
			// After the loop i equals input.length, so this makes it the first output position.
			// For example, with 2 inputs, output key 0 goes to position 3; with no inputs it goes
			// to position 1.
			i++;
			if (output != null && !output.isEmpty()) {
				for (int j = 0; j < output.size(); j++) {
					int key = i + j;
					// Output map keys are 0-based positions among the outputs, and the values are
					// java.sql.Types codes. A missing key leaves that position unregistered.
					Integer sqlType = output.get(j);
					if (sqlType != null) {
						call.registerOutParameter(key, sqlType);
					}
				}
			}
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
		}
	}
	
	private void setPrepareStatement(PreparedStatement stmt, Object[] parameters){
		if (stmt == null || parameters == null){
			return ;
		}
		
		try{
			for (int i=0; i < parameters.length; i++){
				// InputStream values are bound as binary streams and everything else through
				// setObject, at position i + 1.
				if (parameters[i] instanceof InputStream){
					stmt.setBinaryStream(i + 1, (InputStream)parameters[i]);
				} else{
					stmt.setObject(i + 1, parameters[i]);
				}
			}
		} catch (SQLException e){
			// The first failure stops binding the remaining values and is only logged.
			logger.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Used only when no connection was supplied; autoCloseConn is not changed.
	 */
	public void setDs(DataSource ds) {
		this.ds = ds;
	}

	public boolean isAutoCloseConnection() {
		return autoCloseConn;
	}
}
