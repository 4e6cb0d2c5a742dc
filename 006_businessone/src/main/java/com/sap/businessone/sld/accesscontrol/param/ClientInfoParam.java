/*
 * Holds client host details: host name, virtual host name, impersonated user and a web-server
 * flag, each bound by DataServiceColumn to a named column.
 */
package com.sap.businessone.sld.accesscontrol.param;

import com.sap.businessone.odata4j.annotation.DataServiceColumn;

public class ClientInfoParam {

	@DataServiceColumn(name = "HostName")
	private String hostName;
	@DataServiceColumn(name = "VirtualHostName")
	private String virtualHostName;
	/**
	 * Starts as an empty string rather than null, and isWebServer starts as false, so a fresh
	 * instance reports these values until a setter changes them.
	 */
	@DataServiceColumn(name = "ImpersonatedUser")
	private String impersonatedUser = "";
	@DataServiceColumn(name = "IsWebServer")
	private boolean isWebServer = false;

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getVirtualHostName() {
		return virtualHostName;
	}

	public void setVirtualHostName(String virtualHostName) {
		this.virtualHostName = virtualHostName;
	}

	public String getImpersonatedUser() {
		return impersonatedUser;
	}

	public void setImpersonatedUser(String impersonatedUser) {
		this.impersonatedUser = impersonatedUser;
	}

	/**
	 * Under JavaBeans naming, this getter and setIsWebServer together form a property called
	 * isWebServer.
	 */
	public boolean getIsWebServer() {
		return isWebServer;
	}

	public void setIsWebServer(boolean isWebServer) {
		this.isWebServer = isWebServer;
	}
}
