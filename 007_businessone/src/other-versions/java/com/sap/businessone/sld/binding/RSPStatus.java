/*
 * Bean describing one schema's backup state: the last successful backup start, the last status and
 * operation start, the backup folder, a GUID and a result code with info. Each field carries a
 * DataServiceColumn name. All dates are held as strings, so no parsing or formatting happens here,
 * unlike BackupStatusResult, which uses Date.
 */
package com.sap.businessone.sld.binding;

import com.sap.businessone.odata4j.annotation.DataServiceColumn;

/**
 * Object that represents a backup.
 */
public class RSPStatus {

	@DataServiceColumn(name = "SchemaName")
	private String schemaName;

	/**
	 * Stored as raw text, so two values can only be ordered by string comparison unless a caller
	 * parses them first.
	 */
	@DataServiceColumn(name = "LastSuccessfulBackupStartDate")
	private String lastSuccessfulBackupStartDate;

	@DataServiceColumn(name = "LastStatus")
	private String lastStatus;

	/**
	 * Like the other date fields, this is kept unparsed in whatever format it was set.
	 */
	@DataServiceColumn(name = "LastOperationStartDate")
	private String lastOperationStartDate;

	@DataServiceColumn(name = "BackupFolder")
	private String backupFolder;

	/**
	 * The column is named GUID while the field and its accessors use lower-case guid.
	 */
	@DataServiceColumn(name = "GUID")
	private String guid;

	/**
	 * resultCode and resultInfo are free strings; no fixed set of codes is defined here.
	 */
	@DataServiceColumn(name = "ResultCode")
	private String resultCode;

	@DataServiceColumn(name = "ResultInfo")
	private String resultInfo;

	public String getSchemaName() {
		return schemaName;
	}

	public void setSchemaName(String schemaName) {
		this.schemaName = schemaName;
	}

	public String getLastSuccessfulBackupStartDate() {
		return lastSuccessfulBackupStartDate;
	}

	public void setLastSuccessfulBackupStartDate(
			String lastSuccessfulBackupStartDate) {
		this.lastSuccessfulBackupStartDate = lastSuccessfulBackupStartDate;
	}

	public String getLastStatus() {
		return lastStatus;
	}

	public void setLastStatus(String lastStatus) {
		this.lastStatus = lastStatus;
	}

	public String getLastOperationStartDate() {
		return lastOperationStartDate;
	}

	public void setLastOperationStartDate(String lastOperationStartDate) {
		this.lastOperationStartDate = lastOperationStartDate;
	}

	public String getBackupFolder() {
		return backupFolder;
	}

	public void setBackupFolder(String backupFolder) {
		this.backupFolder = backupFolder;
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

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}
}
