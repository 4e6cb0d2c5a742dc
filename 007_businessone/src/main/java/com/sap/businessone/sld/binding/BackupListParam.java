/*
 * Mutable bean naming the database instance, schema and backup path for a backup listing; its
 * three fields are only stored and returned, with no checks.
 */
package com.sap.businessone.sld.binding;

public class BackupListParam {

	private String dbInstance;
	private String schemaName;
	private String backupPath;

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

	public String getBackupPath() {
		return backupPath;
	}

	public void setBackupPath(String backupPath) {
		this.backupPath = backupPath;
	}

}
