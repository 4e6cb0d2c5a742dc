/*
 * Holds one backup status record as nine string properties, each tagged with DataServiceColumn to
 * name its column, with a getter and setter for each and no checks or conversion.
 */
package com.sap.businessone.sld.binding;

import com.sap.businessone.odata4j.annotation.DataServiceColumn;

public class RSPStatus {
	@DataServiceColumn(name = "SchemaName")
	private String schemaName;
	
	/**
	 * Dates are kept as strings, so any parsing or comparison falls to the caller.
	 */
	@DataServiceColumn(name = "LastSuccessfulBackupStartDate")
	private String lastSuccessfulBackupStartDate;
	
	@DataServiceColumn(name  = "LastStatus")
	private String lastStatus;
	
	@DataServiceColumn(name = "LastOperationStartDate")
	private String lastOperationStartDate;
	
	@DataServiceColumn(name = "BackupFolder")
	private String backupFolder;
	
	/**
	 * The column is named GUID while the field is guid; the annotation carries the uppercase name.
	 */
	@DataServiceColumn(name = "GUID")
	private String guid;
	
	/**
	 * Result code and info are strings too, and since no field is initialized, any value never set
	 * reads back as null.
	 */
	@DataServiceColumn(name = "ResultCode")
	private String resultCode;
	
	@DataServiceColumn(name = "ResultInfo")
	private String resultInfo;
	
	@DataServiceColumn(name = "BackupServiceAddress")
	private String backupServiceAddress;


	public String getBackupServiceAddress() {
		return backupServiceAddress;
	}

	public void setBackupServiceAddress(String backupServiceAddress) {
		this.backupServiceAddress = backupServiceAddress;
	}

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
