/*
 * Chooses and creates the operation class that fits a company database's version. A static
 * registry maps each operation name to a TreeMap of class names sorted by version; the static
 * block fills it, and more entries can be added later. queryInterface looks up the name and picks
 * the registered version that best matches the database version. It then loads that class by
 * reflection, gives it the company database, and returns it.
 */
package com.sap.businessone.dboperation.companydb;

import com.sap.businessone.dboperation.ExternalDBOperation;
import com.sap.businessone.sld.model.CompanyDB;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class CompanyDBProxy {

	/**
	 * Writes go through the synchronized registerOperation, but reads in queryInterface take no
	 * lock.
	 */
	private static Map<String, Map<Integer, String>> OPERATIONS = new HashMap<String, Map<Integer, String>>();

	private CompanyDB companyDB;

	static {
		// An operation registered under one version only, as here, serves every database version,
		// because findKey falls back to its only key.
		registerOperation("RetrieveVersion", 882066,
				"com.sap.businessone.dboperation.companydb.RetrieveVersionPL04");

		registerOperation("GetLastPreUpgradeResult",
				882066,
				"com.sap.businessone.dboperation.companydb.GetLastPreUpgradeResultPL04");

		registerOperation("GetLocation", 882066,
				"com.sap.businessone.dboperation.companydb.GetLocationPL04");

		registerOperation("SetCompanyName", 882066,
				"com.sap.businessone.dboperation.companydb.SetCompanyNamePL04");

		registerOperation("TrialPeriodOperation", 882066,
				"com.sap.businessone.dboperation.companydb.TrialPeriodOperationPL04");

		// With keys 882066 and 882070, versions up to 882069 get the PL04 class, and 882070 or
		// higher get PL07.
		registerOperation("TrialPeriodOperation", 882070,
				"com.sap.businessone.dboperation.companydb.TrialPeriodOperationPL07");

		registerOperation("SyncSBOSharedFolder", 882066,
				"com.sap.businessone.dboperation.companydb.SyncSBOSharedFolderPL04");

		registerOperation("SyncLicense", 882066,
				"com.sap.businessone.dboperation.companydb.SyncLicensePL04");

		registerOperation("SyncUsers", 882064,
				"com.sap.businessone.dboperation.companydb.SyncUsersPL03");

		registerOperation("SetCreateDate", 882066,
                "com.sap.businessone.dboperation.companydb.SetCreateDatePL04");

        registerOperation("SetCreateDate", 882070,
                "com.sap.businessone.dboperation.companydb.SetCreateDatePL07");

        registerOperation("AddWindowsDBLogin", 882071,
                "com.sap.businessone.dboperation.companydb.AddWindowsDBLoginPL09");

		registerOperation("AddWindowsDBLogin", 882072,
				"com.sap.businessone.dboperation.companydb.AddWindowsDBLoginPL10");

		registerOperation("RemoveWindowsDBLogin", 882071,
				"com.sap.businessone.dboperation.companydb.RemoveWindowsDBLoginPL09");

		registerOperation("RemoveWindowsDBLogin", 882072,
				"com.sap.businessone.dboperation.companydb.RemoveWindowsDBLoginPL10");

		registerOperation("AddSQLDBLogin", 882071,
				"com.sap.businessone.dboperation.companydb.AddSQLDBLoginPL09");

		registerOperation("AddSQLDBLogin", 882072,
				"com.sap.businessone.dboperation.companydb.AddSQLDBLoginPL10");

		registerOperation("RemoveSQLDBLogin", 882071,
				"com.sap.businessone.dboperation.companydb.RemoveSQLDBLoginPL09");

		registerOperation("RemoveSQLDBLogin", 882072,
				"com.sap.businessone.dboperation.companydb.RemoveSQLDBLoginPL10");
		
		registerOperation("MailerSetting", 882064, "com.sap.businessone.dboperation.companydb.MailerSettingPL03");
		
		registerOperation("SetB1iPassword", 882064, "com.sap.businessone.dboperation.companydb.SetB1iPasswordPL03");
	}

	public static synchronized void registerOperation(String opname,
			int version, String operation) {
		Map<Integer, String> op = OPERATIONS.get(opname);
		// The first registration of a name creates its TreeMap, which keeps versions ascending for
		// findKey. Registering the same name and version again replaces the class name.
		if (op == null) {
			op = new TreeMap<Integer, String>();
			OPERATIONS.put(opname, op);
		}
		op.put(version, operation);
	}

	public CompanyDBProxy(CompanyDB companyDB) {
		this.companyDB = companyDB;
	}

	public ExternalDBOperation queryInterface(String opname) {

		Map<Integer, String> op = OPERATIONS.get(opname);
		if (op == null || op.isEmpty()) {
			// An unregistered name throws an exception rather than returning null.
			throw new UnsupportedOperationException(opname);
		}

		// A null database version becomes -1, which findKey maps to the lowest registered version;
		// a version that is not a number throws NumberFormatException here, before the try block.
		String opClass = op.get(findKey(getVersionValue(companyDB.getVersion()),
				op.keySet()));
		try {
			// The class is created through its no-argument constructor. Any exception while
			// loading, creating or casting it, such as a missing class, makes the method return
			// null.
			CompanyDBOperation operation = (CompanyDBOperation) Class.forName(
					opClass).newInstance();
			operation.setCompanyDB(companyDB);
			return (ExternalDBOperation) operation;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns the exact key if it exists, else the largest key below version, else the smallest
	 * key when version is below all of them. For example, with keys 882071 and 882072, version
	 * 882080 gives 882072 and version 882000 gives 882071.
	 */
	private static int findKey(int version, Set<Integer> keys) {
		if (keys.isEmpty()) {
			// Reached only for an empty set, which queryInterface already rejects.
			return -1;
		}

		Iterator<Integer> it = keys.iterator();

		int pre = -1, curr;
		while (it.hasNext()) {

			curr = it.next().intValue();

			if (version == curr) {
				return curr;
			}

			if (version < curr) {
				return pre == -1 ? curr : pre;
			}

			pre = curr;
		}

		return pre;
	}

	private static int getVersionValue(String commonVersion) {
		if (commonVersion == null) {
			return -1;
		}

		return Integer.parseInt(commonVersion);
	}

}
