/*
 * Describes a database connection's driver, host, credentials, schema and port, and renders it as
 * a connection URL.
 */
package com.sap.businessone.license.api;

public interface DataSource {

	public String getDriver();
	
	public String getHost();

	public String getUserName();


	public String getPassword();


	public String getSchema();


	public int getPort();


	public String toString();


	public String toConnectionUrl();
}
