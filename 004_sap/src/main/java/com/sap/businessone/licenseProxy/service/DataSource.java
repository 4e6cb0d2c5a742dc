package com.sap.businessone.licenseProxy.service;

/**
 * The object represent connection to a DB
 *
 */
public interface DataSource {
	String getDriver();
	
	String getHost();
	
	String getUserName();
	
	String getPassword();

	String getSchema();
	/**
	 * @return the port
	 */
	int getPort();

	@Override
	String toString();
	
	/**
	 * @return a connection URL String
	 */
	String toConnectionUrl();

	
	boolean isReadOnly();
}
