/*
 * Mutable bean that carries the inputs for restoring a backup. These are the instance, server
 * credentials, schema, backup path, a new database name, a timestamp and a GUID. The accessors
 * just store and return values, with no validation.
 */
package com.sap.businessone.sld.binding;

/**
 * Pojo to hold information about backup restore
 */
public class BackupRestoreParam {

	private String dbInstance;
	private String dbServerUser;
	private String dbServerPass;
	private String schemaName;
	private String backupPath;
	private String newDbName;
	/**
	 * Kept as plain text; no date format is parsed or enforced here.
	 */
	private String timestamp;
	private String GUID;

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

	public String getBackupPath() {
		return backupPath;
	}

	public void setBackupPath(String backupPath) {
		this.backupPath = backupPath;
	}

	public String getNewDbName() {
		return newDbName;
	}

	public void setNewDbName(String newDbName) {
		this.newDbName = newDbName;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public String getGUID() {
		return GUID;
	}

	/**
	 * The parameter gUID is written to the upper-case GUID field, which getGUID returns.
	 */
	public void setGUID(String gUID) {
		GUID = gUID;
	}

}
