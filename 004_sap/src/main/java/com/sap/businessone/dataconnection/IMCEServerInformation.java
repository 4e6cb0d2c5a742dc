/*
 * Holds the server coordinates that callers set and read back through plain accessors; every field
 * starts null, and the port is kept as text, not as a number.
 */
package com.sap.businessone.dataconnection;

/**
 * Instance name, address and port of the IMCE (HANA) server this module stores its data in.
 */
public class IMCEServerInformation {
	private String instanceName;
	private String ip;
	private String port;

	public String getInstanceName() {
		return instanceName;
	}

	public void setInstanceName(String instanceName) {
		this.instanceName = instanceName;
	}

	public String getIP() {
		return ip;
	}

	public void setIP(String ip) {
		this.ip = ip;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}
}
