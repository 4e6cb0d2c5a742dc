/*
 * Mutable bean with the instance, the schema and a count of tail lines for reading a backup log.
 */
package com.sap.businessone.sld.binding;

public class BackupLogParam {

	/**
	 * The fields are public as well as exposed by accessors, so callers can bypass the setters.
	 */
	public String dbInstance;
	public String schemaName;
	/**
	 * Integer rather than int, so it stays null when no count was set.
	 */
	public Integer numTailLines;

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

	public Integer getNumTailLines() {
		return numTailLines;
	}

	public void setNumTailLines(Integer numTailLines) {
		this.numTailLines = numTailLines;
	}

}
