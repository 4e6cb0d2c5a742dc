package com.sap.businessone.license.datasource;

/**
 * Redeclaring toString here does not force implementors to override it, because the version
 * inherited from Object already satisfies it.
 */
public interface DataSource {
	public String getDriver();

	public String getHost();

	public String getUserName();

	public String getPassword();

	public String getSchema();

	public int getPort();

	public String toString();

	/**
	 * Turns this DataSource into a plain string which can be used as a JDBC
	 * connection URL.
	 * 
	 * @return DataSource's plain string representation
	 */
	public String toConnectionUrl();
}
