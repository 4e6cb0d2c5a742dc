/*
 * Mutable bean describing the state of one backup. It holds the instance and schema, the cron
 * schedule, the last successful run, the last status and when it was recorded, the backup folder,
 * a GUID, and a result code with info text. Setters store values exactly as given.
 */
package com.sap.businessone.sld.binding;

import java.util.Date;

/**
 * Object that represents a backup
 */
public class BackupStatusResult {

	private String dbInstance;
	private String schemaName;
	private String cronString;
	/**
	 * lastSuccess and lastTimestamp are mutable java.util.Date objects. The setters assign and the
	 * getters return the same reference without copying. A caller that changes a returned Date
	 * therefore changes this result too.
	 */
	private Date lastSuccess;
	private String lastStatus;
	private Date lastTimestamp;
	private String backupFolder;
	private String guid;
	/**
	 * resultCode and resultInfo are free strings; no fixed set of codes is defined here.
	 */
	private String resultCode;
	private String resultInfo;

	public String getResultCode() {
		return resultCode;
	}

	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}

	public String getDbInstance() {
		return dbInstance;
	}

	public void setDbInstance(String dbInstance) {
		this.dbInstance = dbInstance;
	}

	public String getSchemaName() {
		return schemaName;
	}

	public void setSchemaName(String schemaName) {
		this.schemaName = schemaName;
	}

	public String getCronString() {
		return cronString;
	}

	public void setCronString(String cronString) {
		this.cronString = cronString;
	}

	public Date getLastSuccess() {
		return lastSuccess;
	}

	public void setLastSuccess(Date lastSuccess) {
		this.lastSuccess = lastSuccess;
	}

	public String getLastStatus() {
		return lastStatus;
	}

	public void setLastStatus(String lastStatus) {
		this.lastStatus = lastStatus;
	}

	public Date getLastTimestamp() {
		return lastTimestamp;
	}

	public void setLastTimestamp(Date lastTimestamp) {
		this.lastTimestamp = lastTimestamp;
	}

	public String getBackupFolder() {
		return backupFolder;
	}

	public void setBackupFolder(String backupFolder) {
		this.backupFolder = backupFolder;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getResultInfo() {
		return resultInfo;
	}

	public void setResultInfo(String resultInfo) {
		this.resultInfo = resultInfo;
	}

}
