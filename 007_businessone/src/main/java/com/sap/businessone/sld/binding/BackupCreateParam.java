/*
 * Mutable bean that carries the inputs for creating one backup. These are the database instance
 * and server credentials, the schema, the destination path, and options for zipping, a GUID,
 * deleting older backups and killing other sessions. The getters and setters only store and return
 * values; nothing is checked or defaulted.
 */
package com.sap.businessone.sld.binding;

/**
 * Pojo to hold operating params of backup creation
 */
public class BackupCreateParam {

	private String dbInstance;
	private String dbServerUser;
	private String dbServerPass;
	private String schemaName;
	private String backupPath;
	/**
	 * zip and deleteOlderBackups are strings rather than booleans, so whatever text the caller
	 * sets passes through unchanged.
	 */
	private String zip;
	private String GUID;
	private String deleteOlderBackups;
	/**
	 * Primitive boolean, so it reads false until setKillOtherSessions is called.
	 */
	private boolean killOtherSessions;
	
	public boolean isKillOtherSessions() {
		return killOtherSessions;
	}
	
	public void setKillOtherSessions(boolean setKillOtherSessions) {
		killOtherSessions = setKillOtherSessions;
	}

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

	public String getZip() {
		return zip;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public String getGUID() {
		return GUID;
	}

	/**
	 * The parameter gUID is written to the upper-case GUID field, which getGUID reads back.
	 */
	public void setGUID(String gUID) {
		GUID = gUID;
	}

	public String getDeleteOlderBackups() {
		return deleteOlderBackups;
	}

	public void setDeleteOlderBackups(String deleteOlderBackups) {
		this.deleteOlderBackups = deleteOlderBackups;
	}

}
