/*
 * Links each database type to a fixed integer code and a display name, and finds a constant from
 * either one through two lookup maps that are filled once when the class loads.
 */
package com.sap.businessone.extension;

import java.util.Hashtable;
import java.util.Map;

public enum DatabaseType {
	dst_MSSQL2008(6) {
		@Override
		public String getName() { return MSSQL2008; }
	},
	dst_MSSQL2012(7) {
		@Override
		public String getName() { return MSSQL2012; }
	},
	dst_MSSQL2014(8) {
		@Override
		public String getName() { return MSSQL2014; }
	},
	dst_HANA(9) {
		@Override
		public String getName() { return HANA; }
	},
	dst_BOTH(0) {
		@Override
		public String getName() { return BOTH; }
	},
	dst_MSSQL(100) {
		@Override
		public String getName() { return MSSQL; }
	};
	
	/**
	 * The constant bodies read these fields only when getName is called, and the static block
	 * below runs after they are set, so names are never null there.
	 */
	private static String MSSQL = "MSSQL";
	private static String MSSQL2008 = "MSSQL2008";
	private static String MSSQL2012 = "MSSQL2012";
	private static String MSSQL2014 = "MSSQL2014";
	private static String HANA = "HANA";
	private static String BOTH = "BOTH";

	public abstract String getName();
	private static final Map<String, DatabaseType> dictionary = new Hashtable<>(4);
	private static final Map<Integer, DatabaseType> valueDictionary = new Hashtable<>();

	static {
		for (DatabaseType type : values()) {
			dictionary.put(type.getName(), type);
			valueDictionary.put(type.getValue(), type);
		}
	}
	
	/**
	 * Case-sensitive; a name not in the map returns null, and so does a null name.
	 */
	public static DatabaseType forName(String name) {
		return dictionary.get(name);
	}

	private final int enumValue;
	private DatabaseType(int val) {
		enumValue = val;
	}

	public int getValue() {
		return enumValue;
	}
	
	public static DatabaseType forValue(Integer value) {
		return valueDictionary.get(value);
	}
}
