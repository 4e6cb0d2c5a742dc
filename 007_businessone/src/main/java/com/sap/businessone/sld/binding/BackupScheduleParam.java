/*
 * Mutable bean for a backup schedule request: instance, server credentials, schema, backup path
 * and a cron time string. No field is validated or defaulted.
 */
package com.sap.businessone.sld.binding;

/**
 * POJO for RSP Backup Schedule
 */
public class BackupScheduleParam {

	private String dbInstance;

	private String dbServerUser;

	private String dbServerPass;

	private String schemaName;

	/**
	 * Stored as raw text. Nothing here parses or checks the cron expression, so a malformed string
	 * is only noticed by whatever code consumes it.
	 */
	private String cronTimeString;

	private String backupPath;
	
	public String getDbInstance() {
		return dbInstance;
	}

	public void setDbInstance(String dbInstance) {
		this.dbInstance = dbInstance;
	}

	public String getDbServerUser() {
		return dbServerUser;
	}

	public void setDbServerUser(String dbServerUser) {
		this.dbServerUser = dbServerUser;
	}

	public String getDbServerPass() {
		return dbServerPass;
	}
	public void setDbServerPass(String dbServerPass) {
		this.dbServerPass = dbServerPass;
	}

	public String getSchemaName() {
		return schemaName;
	}
	public void setSchemaName(String schemaName) {
		this.schemaName = schemaName;
	}

	public String getCronTimeString() {
		return cronTimeString;
	}
	public void setCronTimeString(String cronTimeString) {
		this.cronTimeString = cronTimeString;
	}

	public String getBackupPath() {
		return backupPath;
	}
	public void setBackupPath(String backupPath) {
		this.backupPath = backupPath;
	}

}
