/*
 * Lists the supported database server types with display names and numeric codes, and maps names
 * back to constants.
 */
package com.sap.businessone.dbconnection;

public enum DBMServerType {
	NONE("None", 0), MSSQL("MSSQL", 1), DB2("DB2", 2), SYBASE("SYBASE", 3), MSSQL_2005("MSSQL2005", 4), MAXDB(
			"MAXDB", 5), MSSQL_2008("MSSQL2008", 6), MSSQL_2012("MSSQL2012", 7), MSSQL_2014("MSSQL2014",
					8), HANA("HANADB", 9), MaxType("MaxType", 10);

	private String _serverType;
	private int _typeNum;

	DBMServerType(String serverType, int typeNum) {
		this._serverType = serverType;
		this._typeNum = typeNum;
	}

	public String getServerType() {
		return _serverType;
	}

	public int getTypeNum() {
		return _typeNum;
	}

	/**
	 * Matches names case-insensitively, so "hanadb" gives HANA; an unknown or null name gives
	 * NONE.
	 */
	public static DBMServerType get(String serverType) {
		DBMServerType[] types = DBMServerType.values();
		for (DBMServerType type : types) {
			if (type.getServerType().equalsIgnoreCase(serverType)) {
				return type;
			}
		}
		return DBMServerType.NONE;
	}
	
	/**
	 * Returns the display name, so HANA prints as "HANADB".
	 */
	public String toString(){
		return  _serverType;
	}
}
