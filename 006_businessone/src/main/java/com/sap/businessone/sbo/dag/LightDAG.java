package com.sap.businessone.sbo.dag;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Lightweight data access helper that builds and executes SQL statements
 * over a JDBC connection.
 */
@com.sap.odataframework.annotation.Mock
public class LightDAG
{
	private Connection connection;
	
	/**
	 * Constructs a DAG with a JDBC connection.
	 *
	 * @param connection the connection to the database
	 */
	public LightDAG(Connection connection)
	{
		this.connection = connection;
	}
	
	/**
	 * Gets the result of a count on a column in the DAG.
	 *
	 * @param field     the column to count
	 * @param table     the table to query
	 * @param condition the LightDAGFilter where condition
	 * @return the resulting count
	 * @throws SQLException if errors occur in executing the query
	 */
	public int count(com.sap.businessone.sbo.enums.Column field, com.sap.businessone.sbo.enums.Table table, LightDAGFilter condition) throws SQLException
	{
		StringBuilder sqlBuilder = new StringBuilder();
		// COUNT of a column skips NULLs in that column, so the result counts only rows where field
		// has a value.
		sqlBuilder.append("SELECT COUNT(").append(field.toString()).append(") countColumn").append(" FROM ").append(table.toString());
		List<String> parameters = new ArrayList<>();
		
		if(condition != null)
		{
			String where = condition.toString();
			
			// An empty filter string adds no WHERE clause, and its parameters are then never
			// bound.
			if(where != null && where.length() > 0)
			{
				sqlBuilder.append(" WHERE ").append(where);
				// The filter's parameters must be in the order of the '?' placeholders in its
				// toString() text.
				parameters = condition.getParameters();
			}
		}
		
		// Closing the statement also closes its result set.
		try (PreparedStatement preStmt = connection.prepareStatement(sqlBuilder.toString()))
		{
			for(int i = 0; i < parameters.size(); i++)
			{
				preStmt.setString(i + 1, parameters.get(i));
			}
			
			ResultSet resultSet = preStmt.executeQuery();
			
			int count = 0;
			
			// Without GROUP BY the count query yields a single row; the loop keeps the last value and
			// returns 0 if no row comes back.
			while(resultSet.next())
			{
				count = resultSet.getInt("countColumn");
			}
			
			return count;
		}
	}
	
	/**
	 * Selects a group of records in the LightDAG.
	 *
	 * @param fields    the set of fields to query
	 * @param fromTable the table
	 * @param condition the filter query
	 * @return the resulting items in list form
	 * @throws SQLException on error
	 */
	public List<HashMap<com.sap.businessone.sbo.enums.Column, String>> select(List<com.sap.businessone.sbo.enums.Column> fields, com.sap.businessone.sbo.enums.Table fromTable, LightDAGFilter condition) throws SQLException
	{
		StringBuilder sql = new StringBuilder();
		List<String> parameters = new ArrayList<>();
		
		sql.append("SELECT ");
		
		if(!fields.isEmpty())
		{
			// All but the last field get a trailing comma, e.g. [A, B] gives "A","B".
			for(int i = 0; i < fields.size() - 1; i++)
			{
				sql.append('"').append(fields.get(i).toString()).append('"').append(",");
			}
			
			sql.append('"').append(fields.get(fields.size() - 1)).append('"');
		}
		
		sql.append(" FROM ").append('"').append(fromTable).append('"');
		
		if(condition != null)
		{
			String where = condition.toString();
			
			if(where != null && where.length() > 0)
			{
				sql.append(" WHERE ").append(where);
				parameters = condition.getParameters();
			}
		}
		
		// Closing the statement also closes its result set.
		try (PreparedStatement preStmt = connection.prepareStatement(sql.toString()))
		{
			for(int i = 0; i < parameters.size(); i++)
			{
				preStmt.setString(i + 1, parameters.get(i));
			}
			
			ResultSet resultSet = preStmt.executeQuery();
			List<HashMap<com.sap.businessone.sbo.enums.Column, String>> result = new ArrayList<>();
			
			while(resultSet.next())
			{
				HashMap<com.sap.businessone.sbo.enums.Column, String> tuple = new HashMap<>();
				
				for(int i = 0; i < fields.size(); i++)
				{
					// Values are read by column label as strings, so each field name must match a
					// returned column label.
					tuple.put(fields.get(i), resultSet.getString(fields.get(i).toString()));
				}
				
				result.add(tuple);
			}
			
			return result;
		}
	}
	
	/**
	 * Updates data in the LightDAG.
	 *
	 * @param tuple       the list of tuple of the fields to update
	 * @param updateTable the table to update
	 * @param condition   the LightDAGFilter condition
	 * @return the resulting number of rows changed
	 * @throws SQLException on error
	 */
	public int update(Map<com.sap.businessone.sbo.enums.Column, String> tuple, com.sap.businessone.sbo.enums.Table updateTable, LightDAGFilter condition) throws SQLException
	{
		StringBuilder sql = new StringBuilder();
		List<String> parameters = new ArrayList<>();
		
		sql.append("UPDATE ").append('"').append(updateTable.toString()).append('"').append(" SET ");
		
		// The map's iteration order sets both the SET column order and the parameter order, and
		// both come from the same loop, so they stay aligned.
		Iterator<Map.Entry<com.sap.businessone.sbo.enums.Column, String>> it = tuple.entrySet().iterator();
		Map.Entry<com.sap.businessone.sbo.enums.Column, String> entry = null;
		
		while(it.hasNext())
		{
			entry = it.next();
			
			sql.append('"').append(entry.getKey().toString()).append('"').append("=?");
			parameters.add(entry.getValue());
			
			if(it.hasNext())
			{
				sql.append(",");
			}
		}
		
		if(condition != null)
		{
			String where = condition.toString();
			
			if(where != null && where.length() > 0)
			{
				sql.append(" WHERE ").append(where);
				// SET values are bound before filter values, e.g. two columns and one filter
				// parameter bind as 1, 2, then 3.
				parameters.addAll(condition.getParameters());
			}
		}
		
		try (PreparedStatement preStmt = connection.prepareStatement(sql.toString()))
		{
			for(int i = 0; i < parameters.size(); i++)
			{
				preStmt.setString(i + 1, parameters.get(i));
			}
			
			return preStmt.executeUpdate();
		}
	}
	
	/**
	 * Inserts data into the LightDAG.
	 *
	 * @param tuples      the list of tuple to add
	 * @param insertTable the table to add rows to.
	 * @throws SQLException on error
	 */
	public void insert(List<HashMap<com.sap.businessone.sbo.enums.Column, String>> tuples, com.sap.businessone.sbo.enums.Table insertTable) throws SQLException
	{
		StringBuilder sql = null;
		String lastKeys = null;
		String newKeys = null;
		List<com.sap.businessone.sbo.enums.Column> keys = new ArrayList<>();
		PreparedStatement preStmt = null;
		
		for(int i = 0; i < tuples.size(); i++)
		{
			StringBuilder keysBuilder = new StringBuilder();
			
			keys.clear();
			keys.addAll(tuples.get(i).keySet());
			
			// Sorting the columns into their natural order makes the column list independent of
			// HashMap order, so consecutive tuples with the same columns share one statement.
			Collections.sort(keys);
			
			for(int j = 0; j < keys.size(); j++)
			{
				keysBuilder.append('"').append(keys.get(j)).append('"');
				keysBuilder.append(",");
			}
			
			// Drops the trailing comma; each tuple needs at least one column, since
			// deleteCharAt(-1) throws.
			newKeys = keysBuilder.deleteCharAt(keysBuilder.length() - 1).toString();
			
			// a new statement is prepared whenever the column set changes
			if(!newKeys.equalsIgnoreCase(lastKeys))
			{
				sql = new StringBuilder();
				sql.append("INSERT INTO ").append('"').append(insertTable).append('"').append("(").append(newKeys).append(")").append(" VALUES(");
				
				for(int j = 0; j < keys.size() - 1; j++)
				{
					sql.append("?,");
				}
				
				sql.append("?)");
				
				if(preStmt != null)
				{
					// The pending batch must run before preStmt is replaced, or its rows would be
					// lost.
					preStmt.executeBatch();
					preStmt.close();
				}
				
				preStmt = connection.prepareStatement(sql.toString());
			}
			
			for(int j = 0; j < keys.size(); j++)
			{
				preStmt.setString(j + 1, tuples.get(i).get(keys.get(j)));
			}
			
			preStmt.addBatch();
			lastKeys = newKeys;
		}
		
		// Flushes the last group of tuples; with none, nothing was prepared.
		if(preStmt != null)
		{
			preStmt.executeBatch();
			preStmt.close();
		}
	}
	
	/**
	 * Deletes data from the LightDAG.
	 *
	 * @param deleteTable the table for the delete operation.
	 * @param condition   the LightDAGFilter to select rows to delete.
	 * @throws SQLException on error
	 */
	public void delete(com.sap.businessone.sbo.enums.Table deleteTable, LightDAGFilter condition) throws SQLException
	{
		StringBuilder sql = new StringBuilder();
		sql.append("DELETE FROM ").append('"').append(deleteTable.toString()).append('"');
		List<String> parameters = null;
		
		if(condition != null)
		{
			String where = condition.toString();
			
			if(where != null && where.length() > 0)
			{
				sql.append(" WHERE ").append(where);
				parameters = condition.getParameters();
			}
		}
		
		try (PreparedStatement preStmt = connection.prepareStatement(sql.toString()))
		{
			// Without a filter there is no WHERE clause, and every row in the table is deleted.
			if(parameters != null)
			{
				for(int i = 0; i < parameters.size(); i++)
				{
					preStmt.setString(i + 1, parameters.get(i));
				}
			}
			
			preStmt.executeUpdate();
		}
	}
	
	/**
	 * Starts a transaction by disabling auto-commit.
	 *
	 * @throws SQLException on error
	 */
	public void startTransaction() throws SQLException
	{
		// Auto-commit stays off after endTransaction or rollback, so later statements remain in a
		// transaction until it is enabled again.
		connection.setAutoCommit(false);
	}
	
	/**
	 * Commits the current transaction.
	 *
	 * @throws SQLException on error
	 */
	public void endTransaction() throws SQLException
	{
		connection.commit();
	}
	
	/**
	 * Performs a rollback of the transaction executed in the LightDAG.
	 *
	 * @throws SQLException on error
	 */
	public void rollback() throws SQLException
	{
		connection.rollback();
	}
	
	/**
	 * Closes the connection of the LightDAG to the database.
	 *
	 * @throws SQLException on error
	 */
	public void close() throws SQLException
	{
		connection.close();
	}
}
