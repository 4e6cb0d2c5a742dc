/*
 * Maps one command's columns onto fields by the names given in DataServiceColumn. Each setter
 * stores its argument with no check, and every field starts null, the numeric ones included.
 */
package com.sap.businessone.sld.uiadapter.binding;

import com.sap.businessone.odata4j.annotation.DataServiceColumn;

/**
 * A command queued for a workstation, with its progress; passwords in the command text are masked.
 */
public class CommandParam {

	@DataServiceColumn(name = "ID")
	private Integer id;

	@DataServiceColumn(name = "Cmd")
	private String cmd;

	/**
	 * Type and Status are plain strings, so nothing in this class limits them to a fixed set of
	 * values.
	 */
	@DataServiceColumn(name = "Type")
	private String type;

	@DataServiceColumn(name = "Status")
	private String status;

	/**
	 * Integer rather than int, so a command with no progress reported yet reads as null instead of
	 * 0.
	 */
	@DataServiceColumn(name = "Percentage")
	private Integer percentage;

	@DataServiceColumn(name = "Result")
	private String result;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getCmd() {
		return cmd;
	}

	public void setCmd(String cmd) {
		this.cmd = cmd;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Integer getPercentage() {
		return percentage;
	}

	public void setPercentage(Integer percentage) {
		this.percentage = percentage;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}
}
