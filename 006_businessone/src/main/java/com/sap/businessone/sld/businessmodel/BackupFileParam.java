/*
 * OData complex type for one backup entry. Each field maps to the column named in its
 * DataServiceColumn annotation. Values are set and read only through the plain getters and
 * setters, with no checks.
 */
package com.sap.businessone.sld.businessmodel;

import com.sap.businessone.odata4j.annotation.DataServiceColumn;

/**
 * A company backup found in a company template repository: the file (or HANA backup folder), the
 * database name, and the version and localization read from its cache entry.
 */
public class BackupFileParam {

	@DataServiceColumn(name = "Name")
	private String name;

	/**
	 * Path and DBName are independent strings; nothing here derives one from the other or from
	 * Name.
	 */
	@DataServiceColumn(name = "Path")
	private String path;

	@DataServiceColumn(name = "DBName")
	private String dbName;

	@DataServiceColumn(name = "Version")
	private String version;

	@DataServiceColumn(name = "Localization")
	private String localization;

	/**
	 * A primitive flag, so an entry that was never given a value reads false, which means not
	 * HANA.
	 */
	@DataServiceColumn(name = "IsHANADB")
	private boolean isHANADB;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getDbName() {
		return dbName;
	}

	public void setDbName(String dbName) {
		this.dbName = dbName;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getLocalization() {
		return localization;
	}

	public void setLocalization(String localization) {
		this.localization = localization;
	}

	public boolean getIsHANADB() {
		return isHANADB;
	}

	public void setIsHANADB(boolean isHANADB) {
		this.isHANADB = isHANADB;
	}
}
