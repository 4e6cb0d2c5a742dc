/*
 * Plain holder of three strings with getters and setters. Nothing here checks or parses
 * resultCode, so callers decide from its value whether logContent means anything. Any field that
 * is not set stays null.
 */
package com.sap.businessone.sld.binding;

/**
 * The backup service's answer to a getLog request: the log text, with the result code and
 * information every answer of the service carries (as in BackupStatusResult).
 */
public class BackupLogResult {

	private String logContent;
	private String resultCode;
	private String resultInfo;

	public String getLogContent() {
		return logContent;
	}

	public void setLogContent(String logContent) {
		this.logContent = logContent;
	}

	public String getResultCode() {
		return resultCode;
	}

	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}

	public String getResultInfo() {
		return resultInfo;
	}

	public void setResultInfo(String resultInfo) {
		this.resultInfo = resultInfo;
	}
}
