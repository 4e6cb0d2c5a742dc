/*
 * Groups the eight string values for an upload (database instance, schema, GUID, user and
 * password, server, sub folder and file) in one mutable bean with a getter and setter for each and
 * no validation, so any field left unset stays null.
 */
package com.sap.businessone.sld.binding;

public class UploadParam {
	private String dbInstance;
	private String schemaName;
	private String GUID;
	private String user;
	private String password;
	private String server;
	private String subFolder;
	private String uploadFile;
	
	
	public String getDbInstance() {
		return dbInstance;
	}
	public String getUser() {
		return user;
	}
	public void setUser(String user) {
		this.user = user;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getServer() {
		return server;
	}
	public void setServer(String server) {
		this.server = server;
	}
	public String getSubFolder() {
		return subFolder;
	}
	public void setSubFolder(String subFolder) {
		this.subFolder = subFolder;
	}
	public String getUploadFile() {
		return uploadFile;
	}
	public void setUploadFile(String uploadFile) {
		this.uploadFile = uploadFile;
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
	public String getGUID() {
		return GUID;
	}
	/**
	 * The parameter guid is stored in the field GUID, and no qualifier is needed because the names
	 * differ in case.
	 */
	public void setGUID(String guid) {
		GUID = guid;
	}

	
	

}
