/*
 * Holds one monitor finding with its message code, text and status. Beyond its getters and setters
 * it has no logic, and MonitoringStatusParam.merge fills all four fields.
 */
package com.sap.businessone.sld.monitor;

import com.sap.businessone.odata4j.annotation.DataServiceColumn;

/**
 * One finding of a monitor: the message code, its text, and the monitoring status (text and code)
 * it stands for. Kept as JSON in the monitoringMessage column of the monitored entity.
 */
public class MonitoringMessage {

	/**
	 * Identifies the message text: merge looks the text up in ErrorProperties by this code.
	 */
	@DataServiceColumn(name = "Code")
	private Integer code;

	@DataServiceColumn(name = "Content")
	private String content;

	@DataServiceColumn(name = "Status")
	private String status;

	/**
	 * The MonitoringStatus integer value of the finding, which is distinct from code above.
	 */
	@DataServiceColumn(name = "StatusCode")
	private Integer statusCode;

	public Integer getCode() {
		return code;
	}

	public void setCode(Integer code) {
		this.code = code;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Integer getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(Integer statusCode) {
		this.statusCode = statusCode;
	}
}
