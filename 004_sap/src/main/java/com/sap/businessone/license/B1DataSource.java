/*
 * Immutable value object for DataSource: the six settings are fixed in the constructor. The URL is
 * built on demand from host, port and schema through StringUtil, so the driver, user name and
 * password never enter it.
 */
package com.sap.businessone.license;

import com.sap.businessone.license.api.DataSource;
import com.sap.businessone.util.StringUtil;

/**
 * Connection settings of a company database as returned by the licence server lookups; the
 * connection URL is a SQL Server URL.
 */
public class B1DataSource implements DataSource {
	private final String driver;
	private final String host;
	private final int port;
	private final String userName;
	private final String password;
	private final String schema;

	/**
	 * No argument is checked; a null host or schema only reaches StringUtil when a URL is
	 * requested.
	 */
	public B1DataSource(String driver, String host, int port, String userName, String password, String schema) {
		this.driver = driver;
		this.host = host;
		this.port = port;
		this.userName = userName;
		this.password = password;
		this.schema = schema;
	}

	@Override
	public String getDriver() {
		return driver;
	}

	@Override
	public String getHost() {
		return host;
	}

	@Override
	public String getUserName() {
		return userName;
	}

	@Override
	public String getPassword() {
		return password;
	}

	@Override
	public String getSchema() {
		return schema;
	}

	@Override
	public int getPort() {
		return port;
	}

	@Override
	public String toConnectionUrl() {
		return StringUtil.getSQLServerJDBCUrl(host, port, schema);
	}

	@Override
	public String toString() {
		// The password is left out of this text, and the URL is rebuilt through StringUtil on
		// every call.
		return "B1DataSource [driver=" + driver + ", url=" + toConnectionUrl() + ", userName=" + userName + "]";
	}
}
