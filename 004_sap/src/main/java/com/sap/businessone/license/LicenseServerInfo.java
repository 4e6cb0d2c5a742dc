/*
 * Immutable host and port pair; toString joins them as host:port, so host "lic1" with port 30000
 * gives "lic1:30000".
 */
package com.sap.businessone.license;

/**
 * Address of a licence server: host and port of its CORBA naming service.
 */
public class LicenseServerInfo {
	private final String host;
	private final int port;

	public LicenseServerInfo(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	@Override
	public String toString() {
		return host + ":" + port;
	}
}
