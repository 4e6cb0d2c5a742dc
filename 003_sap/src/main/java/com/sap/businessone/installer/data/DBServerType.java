/*
 * Lists the database server kinds, each with a display name and a fixed number, and resolves a
 * name back to its constant.
 */
package com.sap.businessone.installer.data;

import java.util.stream.Stream;

public enum DBServerType {
	NONE("None", 0),
	MSSQL("MSSQL", 1),
	DB2("DB2", 2),
	SYBASE("SYBASE", 3),
	MSSQL_2005("MSSQL2005", 4),
	MAXDB("MAXDB", 5),
	MSSQL_2008("MSSQL2008", 6),
	MSSQL_2012("MSSQL2012", 7),
	MSSQL_2014("MSSQL2014", 8),
	HANA("HANADB", 9),
	MSSQL_2016("MSSQL2016", 10),
	MSSQL_2017("MSSQL2017", 11),
	MaxType("MaxType", 12);

	private final String typeName;
	private final int typeNumber;

	private DBServerType(final String name, final int number) {
		this.typeName = name;
		this.typeNumber = number;
	}

	public String getServerType() {
		return typeName;
	}

	public int getTypeNum() {
		return typeNumber;
	}

	/**
	 * Compares the display name ignoring case, so hanadb gives HANA while HANA gives NONE; null or
	 * unknown input also falls back to NONE.
	 */
	public static DBServerType get(final String type) {
		return Stream.of(values()).
		filter(db -> db.getServerType().equalsIgnoreCase(type)).
		findFirst().
		orElse(NONE);
	}

	@Override
	public String toString() {
		return typeName;
	}
}
