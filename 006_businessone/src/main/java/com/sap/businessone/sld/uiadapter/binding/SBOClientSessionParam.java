/*
 * Binds four columns of a client session to fields, each null until set and stored without checks.
 */
package com.sap.businessone.sld.uiadapter.binding;

import com.sap.businessone.odata4j.annotation.DataServiceColumn;

/**
 * A running client process on a machine: its name, process ID, status and the user who runs it.
 */
public class SBOClientSessionParam {

	@DataServiceColumn(name = "Name")
	private String name;

	/**
	 * Integer, not int, so a session with no process ID reads as null rather than 0.
	 */
	@DataServiceColumn(name = "Pid")
	private Integer pid;

	@DataServiceColumn(name = "Status")
	private String status;

	/**
	 * The column is spelled Username here, while ClientAgentServiceAccountParam uses UserName.
	 */
	@DataServiceColumn(name = "Username")
	private String username;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getPid() {
		return pid;
	}

	public void setPid(Integer pid) {
		this.pid = pid;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}
