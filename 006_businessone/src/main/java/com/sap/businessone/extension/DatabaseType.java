/*
 * Maps each database type constant to a fixed integer code and a display name, and offers reverse
 * lookups by either value through two static maps filled once when the enum class initializes.
 * Codes do not follow declaration order: dst_HANA is 9 while dst_MSSQL2016 is 10, and dst_MSSQL
 * uses 100.
 */
package com.sap.businessone.extension;

import java.util.Hashtable;
import java.util.Map;

public enum DatabaseType {

	 dst_MSSQL2008(6) {
		 @Override
		 public String getName() {
			 return MSSQL2008;
		 }
	 },
	 
	 dst_MSSQL2012(7) {
		 @Override
		 public String getName() {
			 return MSSQL2012;
		 }
	 },
	 
	 dst_MSSQL2014(8) {
		 @Override
		 public String getName() {
			 return MSSQL2014;
		 }
	 },
	 
	 dst_MSSQL2016(10) {
		 @Override
		 public String getName() {
			 return MSSQL2016;
		 }
	 },
	 
	 dst_MSSQL2017(11) {
		 @Override
		 public String getName() {
			 return MSSQL2017;
		 }
	 },
	 
	 dst_HANA(9) {
		 @Override
		 public String getName() {
			 return HANA;
		 }
	 },
	 
	 dst_BOTH(0) {
		 @Override
		 public String getName() {
			 return BOTH;
		 }
	 },
	 
	 dst_MSSQL(100) {
		 @Override
		 public String getName() {
			 return MSSQL;
		 }
	 };
			
	 private static String MSSQL = "MSSQL";
	 private static String MSSQL2008 = "MSSQL2008";
	 private static String MSSQL2012 = "MSSQL2012";
	 private static String MSSQL2014 = "MSSQL2014";
	 private static String MSSQL2016 = "MSSQL2016";
	 private static String MSSQL2017 = "MSSQL2017";
	 private static String HANA = "HANA";
	 private static String BOTH = "BOTH";
	
	 private static final Map<String,DatabaseType> dictionary = new Hashtable<String,DatabaseType>(4);
	 private static final Map<Integer,DatabaseType> valueDictionary = new Hashtable<Integer,DatabaseType>();
	 static {
	     for (DatabaseType t : values()) {
	    	 dictionary.put(t.getName(), t);
	    	 valueDictionary.put(t.getValue(), t);
	     }
	 }
	 public abstract String getName();
	 /**
	  * Lookup is exact and case-sensitive, so "hana" finds nothing and an unlisted name returns
	  * null; a null name throws because Hashtable rejects null keys.
	  */
	 public static DatabaseType forName (String name) {
	     return dictionary.get(name);
	 }
	 
	 private final int enumValue;
	 
	 DatabaseType(int val) {
		 this.enumValue = val;
	 }
	 
	 public int getValue() {
		 return this.enumValue;
	 }
	 
	 /**
	  * Example: forValue(9) returns dst_HANA, while an unused code such as 5 returns null.
	  */
	 public static DatabaseType forValue (Integer value) {
	     return valueDictionary.get(value);
	 }
	
}
