/*
 * Wraps JDBC execution so callers pass SQL, positional parameters and a callback or mapper instead
 * of handling connections, statements and result sets. Instance methods get their connection from
 * getConnection. Inside a transaction begun with beginTran they reuse the coordinator's connection
 * and leave it open; otherwise they open an auto-commit connection from the DataSource and close
 * it in finally. Static overloads use a caller-owned connection and close only what they create.
 * The query helpers build a DataReceivedCallback and pass it to executePreparedQuery, which binds
 * parameters to positions 1, 2, 3 and so on.
 */
package com.sap.b1.common.jdbc;

import com.sap.b1.common.utils.JdbcUtils;
import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

public class JDBCTemplate {   
	
    /**
     * Holds the transaction state and its connection; every instance method checks it to decide
     * whether to close the connection it used.
     */
    protected TransactionCoordinator transactionCordinator;

    protected DataSource dataSource;
    
    private static final Log logger = LogFactory.getLogger(JDBCTemplate.class);

    /**
     * The coordinator and the template share one DataSource, so transactional and
     * non-transactional calls draw connections from the same source.
     */
    public JDBCTemplate(DataSource dataSource) {
        this.dataSource = dataSource;
        this.transactionCordinator = new TransactionCoordinator(dataSource);
    }

    /**
     * Starts a transaction at READ_COMMITTED isolation; later instance calls run on its connection
     * until commitTran or rollbackTran.
     */
    public void beginTran() {
        this.transactionCordinator.begin(java.sql.Connection.TRANSACTION_READ_COMMITTED);
    }

    public void beginTran(int transactionLevel) {
        this.transactionCordinator.begin(transactionLevel);
    }

    public void commitTran() {
    	this.transactionCordinator.commit();
    }

    public void rollbackTran() {
        this.transactionCordinator.rollback();
    }

    protected boolean isInTransaction() {
        return this.transactionCordinator.isInTransaction();
    }

    /**
     * Outside a transaction each call gets its own connection with auto-commit on, so every
     * statement commits by itself and the calling method must close the connection.
     */
    protected Connection getConnection() throws SQLException {
        if(isInTransaction()) {           
            return this.transactionCordinator.getTransactionalConnection();
        } else {
            Connection con = dataSource.getConnection();
            con.setAutoCommit(true);
            return con;
        }
    }
	
    /**
     * Only the first row is mapped, with row number 1; any further rows are ignored, and an empty
     * result gives null.
     */
    public <T> T querySingleResult(String sql, final ObjectMapper<T> mapper, Object... parameters) throws SQLException {		
		return executePreparedQuery(sql, new DataReceivedCallback<T>(){
			public T received(ResultSet resultset) throws SQLException {
				if (resultset.next()) {
					return mapper.mapObject(resultset, 1);
				} 
				return null;
			}
			
		}, parameters);
	}
	
    /**
     * Reads column 1 of the first row as an int and returns 0 when there are no rows; by JDBC's
     * getInt rules, a SQL NULL in that column also reads as 0.
     */
    public int queryCount(String sql, Object... parameters) throws SQLException {		
		return executePreparedQuery(sql, new DataReceivedCallback<Integer>(){
			
			public Integer received(ResultSet resultset) throws SQLException {
				if (resultset.next()) {
					return resultset.getInt(1);
				}
				
				return 0;
			}
			
		}, parameters);
	}	
    
    /**
     * Same as queryCount, but on a caller-owned connection that stays open, and read with getLong
     * into a long.
     */
    public static long queryCount(Connection connection, String sql, Object... parameters) throws SQLException {
        return executePreparedQuery(connection, sql, new DataReceivedCallback<Long>() {

            public Long received(ResultSet resultset) throws SQLException {
                if (resultset.next()) {
                    return resultset.getLong(1);
                }

                return 0L;
            }
        }, parameters);
    }
		
    /**
     * Maps every row in order, passing row numbers from 1; e.g. three rows give mapper calls with
     * 1, 2 and 3, and no rows give an empty list.
     */
    public <T> List<T> queryListResult(String sql, final ObjectMapper<T> mapper, Object... parameters) throws SQLException {				
		return executePreparedQuery(sql,  new DataReceivedCallback<List<T>>(){
			
			public List<T> received(ResultSet resultset) throws SQLException {
				List<T> results = new ArrayList<T>();
				int i = 0;
				while (resultset.next()) {
					results.add(mapper.mapObject(resultset, ++i));
				}
				return results;
			}
			
		}, parameters);
	}
    
    /**
     * Runs unparameterized SQL through a plain Statement; the callback must finish reading before
     * it returns, because the result set and statement are closed in finally.
     */
    protected <T> T executeQuery(String sql, DataReceivedCallback<T> callback) throws SQLException {
        Connection connection = null;
        Statement statement = null;
        ResultSet resultSet = null;

        try {
            connection = getConnection();
            statement = connection.createStatement();
            resultSet = statement.executeQuery(sql);
            
            return callback.received(resultSet);
        } finally {
            JdbcUtils.close(statement, resultSet);
            // Closing here returns the per-call connection; inside a transaction the coordinator
            // keeps ownership and the connection stays open.
            if( !isInTransaction() ) {                
                JdbcUtils.close(connection);
            }
        }
    }

	/**
	 * An empty collection returns an empty array without touching the database; the collection
	 * must not be null, since size() is called on it.
	 */
	public <T> int[] executeBatch(String sql,PreparedParameterSetter<T> setter, Collection<T> objs) throws SQLException {
	    if (objs.size() == 0) {
            return new int[0];    	    
    	}
	    
	    Connection connection = null;
		PreparedStatement prepareStatement = null;
		try {	        
	        connection = getConnection();

	        prepareStatement = connection.prepareStatement(sql);			
	        
	        for(T obj : objs) {
	            // The setter binds all parameters for one object and addBatch queues that set, so
	            // the returned array holds one update count per element, in iteration order.
	            setter.setPreparedParameter(prepareStatement, obj);
                prepareStatement.addBatch();
	        }
			return prepareStatement.executeBatch();
		} finally {
			JdbcUtils.close(prepareStatement);		
			if( !isInTransaction() ) {                
	            JdbcUtils.close(connection);
	        }
		}		
	}
	
    /**
     * Array form of the batch call; unlike the collection form, it also treats a null array as
     * empty.
     */
    public <T> int[] executeBatch(String sql, PreparedParameterSetter<T> setter, T[] objs) throws SQLException {
        if (objs == null || objs.length == 0) {
            return new int[0];
        }

        Connection connection = null;
        PreparedStatement prepareStatement = null;
        try {
            connection = getConnection();
            prepareStatement = connection.prepareStatement(sql);

            for (T obj : objs) {
                setter.setPreparedParameter(prepareStatement, obj);
                prepareStatement.addBatch();
            }
            return prepareStatement.executeBatch();
        } finally {
            JdbcUtils.close(prepareStatement);
            if (!isInTransaction()) {
                JdbcUtils.close(connection);
            }
        }
    }

	/**
	 * Each Object[] is one batch row whose element i is bound to parameter i + 1; the caller owns
	 * the connection, and only the statement is closed here.
	 */
	public static int[] executeBatch(Connection connection, String sql, List<Object[]> parameters) throws SQLException {
	    PreparedStatement prepareStatement = null;
		try {
	        prepareStatement = connection.prepareStatement(sql);
	        
	        for(Object[] obj : parameters) {	            
	            
	            for(int i=0;i<obj.length;i++) {
	                prepareStatement.setObject(i+1, obj[i]);
	            }
	            
	            prepareStatement.addBatch();
	        }
	        
			return prepareStatement.executeBatch();
		} finally {
			JdbcUtils.close(prepareStatement);	        
		}	    		
	}
	
	public int[] executeBatch(String sql, List<Object[]> parameters) throws SQLException {
	    Connection connection = null;

		try {
	        connection = getConnection();

            return executeBatch(connection, sql, parameters);
		} finally {
			if( !isInTransaction() ) {                
	            JdbcUtils.close(connection);
	        }		
		}		
	}    
		
    /**
     * Map keys are 1-based parameter positions, so binding order does not matter; e.g. {2: "x", 1:
     * 5} binds 5 to the first placeholder and "x" to the second.
     */
    public <T> T executePreparedQuery(String sql, Map<Integer, Object> parameters, DataReceivedCallback<T> callback) throws SQLException {
        Connection connection = null;
		PreparedStatement prepareStatement = null;
        ResultSet resultSet = null;
		
		try {	        
	        connection = getConnection();
			prepareStatement = connection.prepareStatement(sql);
			
			Iterator<Integer> indexesIterator = parameters.keySet().iterator();
			
			while(indexesIterator.hasNext()) {
			    Integer index = indexesIterator.next();
				prepareStatement.setObject(index.intValue(), parameters.get(index));
			}
			
			resultSet = prepareStatement.executeQuery();		
            
			return callback.received(resultSet);
		} finally {
		    JdbcUtils.close(prepareStatement,resultSet);
            
			if( !isInTransaction() ) {                
                JdbcUtils.close(connection);
            }
		}
	}
    
    /**
     * The varargs are bound in order to positions 1 to n; a null passed as the array binds
     * nothing.
     */
    public <T> T executePreparedQuery(String sql, DataReceivedCallback<T> callback, Object... objs) throws SQLException {
        Connection connection = null;
        PreparedStatement prepareStatement = null;
        ResultSet resultSet = null;

        try {
            connection = getConnection();
            prepareStatement = connection.prepareStatement(sql);

            if (objs != null) {
                for (int i = 0; i < objs.length; ++i) {
                    prepareStatement.setObject(i + 1, objs[i]);
                }
            }

            resultSet = prepareStatement.executeQuery();

            return callback.received(resultSet);
        } finally {
            JdbcUtils.close(prepareStatement, resultSet);

            if (!isInTransaction()) {
                JdbcUtils.close(connection);
            }
        }
    }

    /**
     * Static form of the query on a caller-owned connection; the connection is left open, and the
     * statement and result set are closed after the callback returns.
     */
    public static <T> T executePreparedQuery(Connection connection, String sql, DataReceivedCallback<T> callback, Object... objs) throws SQLException {
        PreparedStatement prepareStatement = null;
        ResultSet resultSet = null;

        try {
            prepareStatement = connection.prepareStatement(sql);

            if (objs != null) {
                for (int i = 0; i < objs.length; ++i) {
                    prepareStatement.setObject(i + 1, objs[i]);
                }
            }

            resultSet = prepareStatement.executeQuery();

            return callback.received(resultSet);
        } finally {
            JdbcUtils.close(prepareStatement, resultSet);
        }
    }
	
	/**
	 * A single Map argument selects this overload over the varargs one at compile time, so the Map
	 * is read as position-to-value pairs and is never bound as one value.
	 */
	public int executePreparedUpdate(String sql, Map<Integer,Object> parameters) throws SQLException {
        Connection connection = null;
		PreparedStatement prepareStatement = null;

		try {	        
	        connection = getConnection();
			prepareStatement = connection.prepareStatement(sql);
			
			Iterator<Integer> indexesIterator = parameters.keySet().iterator();
			
			while(indexesIterator.hasNext()) {
			    Integer index = indexesIterator.next();
				prepareStatement.setObject(index.intValue(), parameters.get(index));
			}
			
			return prepareStatement.executeUpdate();
		} finally {
		    JdbcUtils.close(prepareStatement);
            
			if( !isInTransaction() ) {                
                JdbcUtils.close(connection);
            }
		}   
	}
	
	/**
	 * The connection is fetched before the try, so a failing getConnection leaves nothing to
	 * close; the binding is done by the static overload, including its Date conversion.
	 */
	public int executePreparedUpdate(String sql, Object... parameters) throws SQLException {
        Connection connection = getConnection();
        
        try {
            return executePreparedUpdate(connection, sql, parameters);
        } finally {
            if (!isInTransaction()) {
                JdbcUtils.close(connection);
            }
        }
    }

    /**
     * Returns the row count reported by Statement.executeUpdate.
     */
    public int executeUpdate(String sql) throws SQLException {
        Connection connection = null;
        Statement statement = null;

        try {

            connection = getConnection();
            statement = connection.createStatement();

            return statement.executeUpdate(sql);

        } finally {
            JdbcUtils.close(statement);
            if (!isInTransaction()) {
                JdbcUtils.close(connection);
            }
        }
    }

    /**
     * Returns true when the first result is a ResultSet and false for an update count or no
     * result, as Statement.execute defines; any such ResultSet is not read here.
     */
    public static boolean executeSQL(Connection connection, String sql) throws SQLException {
        Statement statement = null;

        try {
            statement = connection.createStatement();

            return statement.execute(sql);

        } finally {
            JdbcUtils.close(statement);
        }
    }

    public boolean executeSQL(String sql) throws SQLException {
        Connection connection = null;

        try {
            connection = getConnection();

            return executeSQL(connection, sql);
        } finally {
            if (!isInTransaction()) {
                JdbcUtils.close(connection);
            }
        }
    }

    public static int executePreparedUpdate(Connection connection, String sql, Object... objs) throws SQLException {
        PreparedStatement prepareStatement = null;
        try {
            prepareStatement = connection.prepareStatement(sql);

            if (objs != null) {
                for (int i = 0; i < objs.length; ++i) {
                    // A java.util.Date value, or any subclass, is bound as a Timestamp with the
                    // same milliseconds so the time of day is kept; e.g. a Date at 1500 ms binds
                    // Timestamp(1500).
                    if (objs[i] != null && objs[i] instanceof Date) {
                        prepareStatement.setTimestamp(i + 1, new Timestamp(((Date)objs[i]).getTime()));
                    } else {
                        prepareStatement.setObject(i + 1, objs[i]);
                    }
                }
            }

            return prepareStatement.executeUpdate();
        } finally {
            JdbcUtils.close(prepareStatement);
        }
    }
    
    /**
     * Executes any SQL with positional parameters on a caller-owned connection and returns
     * Statement.execute's result-set indicator.
     */
    public static boolean executePreparedSQL(Connection connection, String sql, Object... parameters) throws SQLException {
        PreparedStatement prepareStatement = null;

        try {
            prepareStatement = connection.prepareStatement(sql);

            if (parameters != null) {
                for (int index = 0; index < parameters.length; ++index) {
                    prepareStatement.setObject(index + 1, parameters[index]);
                }
            }

            return prepareStatement.execute();

        } finally {
            JdbcUtils.close(prepareStatement);
        }        
    }

    public boolean executePreparedSQL(String sql, Object... parameters) throws SQLException {
        Connection connection = null;
        try {
            connection = getConnection();

            return executePreparedSQL(connection, sql, parameters);
        } finally {
            if (!isInTransaction()) {
                JdbcUtils.close(connection);
            }
        }
    }	
	
	/**
	 * Writes the SQL at debug level; the method is protected, so subclasses can use it to trace
	 * statements.
	 */
	protected void traceSQL(String sql) {
	    logger.debug(sql);		
	}
	
	/**
	 * Logs the exception with its stack trace at error level, under an empty message.
	 */
	protected void logSQLException(SQLException ex) {
	    logger.error("", ex);		
	}
}
