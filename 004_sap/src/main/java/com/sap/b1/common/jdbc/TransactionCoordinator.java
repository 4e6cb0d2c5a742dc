/*
 * Tracks one transaction through the connection field: null means no transaction is active, begin
 * sets it, and commit or rollback always clear it through end. Calls must go begin, then any use
 * of getTransactionalConnection, then one commit or rollback. Nothing here is synchronized.
 */
package com.sap.b1.common.jdbc;

import com.sap.b1.common.utils.JdbcUtils;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * Holds the one connection of a transaction opened by JDBCTemplate: begin borrows it with
 * auto-commit off, commit and rollback end the transaction and close it.
 */
public class TransactionCoordinator {
	private final DataSource dataSource;
	private Connection connection;

	public TransactionCoordinator(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * transactionLevel goes to setTransactionIsolation, for example
	 * Connection.TRANSACTION_READ_COMMITTED.
	 */
	public void begin(int transactionLevel) {
		if (connection != null) {
			throw new SQLExecException("A transaction is already active");
		}
		try {
			Connection conn = dataSource.getConnection();
			conn.setAutoCommit(false);
			conn.setTransactionIsolation(transactionLevel);
			// The field is set only after both settings succeed, so a failed begin leaves no
			// transaction marked active.
			connection = conn;
		} catch (SQLException e) {
			throw new SQLExecException(e, "Failed to begin transaction");
		}
	}

	public boolean isInTransaction() {
		return connection != null;
	}

	public Connection getTransactionalConnection() {
		// Returns null outside a transaction.
		return connection;
	}

	public void commit() {
		if (connection == null) {
			throw new SQLExecException("No active transaction to commit");
		}
		try {
			connection.commit();
		} catch (SQLException e) {
			throw new SQLExecException(e, "Failed to commit transaction");
		} finally {
			// The connection is closed and the field cleared even when commit fails, so a later
			// rollback finds no transaction and returns.
			end();
		}
	}

	public void rollback() {
		if (connection == null) {
			// Unlike commit, rolling back with no active transaction does nothing, so cleanup
			// paths can call rollback without checking first.
			return;
		}
		try {
			connection.rollback();
		} catch (SQLException e) {
			throw new SQLExecException(e, "Failed to roll back transaction");
		} finally {
			end();
		}
	}

	private void end() {
		JdbcUtils.close(connection);
		connection = null;
	}
}
