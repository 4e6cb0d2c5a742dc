/*
 * Binds a workstation row to fields, with its commands as a list of CommandParam rows. Unlike the
 * other binding lists, the command list has no starting value, so getCmds returns null until
 * setCmds runs.
 */
package com.sap.businessone.sld.uiadapter.binding;

import com.sap.businessone.odata4j.annotation.DataServiceColumn;

import java.util.List;

/**
 * A workstation (machine running the agent) with its pending upgrade commands.
 */
public class WorkstationParam {

	@DataServiceColumn(name = "ID")
	private Integer id;

	@DataServiceColumn(name = "Hostname")
	private String hostname;

	/**
	 * Online unless the workstation is reported unavailable.
	 */
	@DataServiceColumn(name = "Status")
	private String status = "Online";

	/**
	 * The operating system of the workstation.
	 */
	@DataServiceColumn(name = "Type")
	private String type;

	/**
	 * Primitive boolean, so it reads false unless setRunTask(true) is called.
	 */
	@DataServiceColumn(name = "RunTask")
	private boolean runTask;

	@DataServiceColumn(name = "Cmds")
	private List<CommandParam> cmds;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	/**
	 * Returns Online for a freshly built object because the field has that starting value, and
	 * setStatus(null) makes it return null.
	 */
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isRunTask() {
		return runTask;
	}

	public void setRunTask(boolean runTask) {
		this.runTask = runTask;
	}

	public List<CommandParam> getCmds() {
		return cmds;
	}

	public void setCmds(List<CommandParam> cmds) {
		this.cmds = cmds;
	}
}
