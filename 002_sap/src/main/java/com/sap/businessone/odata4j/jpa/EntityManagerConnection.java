package com.sap.businessone.odata4j.jpa;

import java.sql.Connection;

/**
 * An provider SPI to get underlying jdbc Connection.
 *
 */
public interface EntityManagerConnection {
	/**
	 * Gets the underlying jdbc connection.
	 * @return the jdbc connection which should not be closed by invoker.
	 */
	public Connection getConnection();
}
