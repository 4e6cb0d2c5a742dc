/*
 * Holds a static registry that maps an operation name to a TreeMap from version number to
 * implementing class name. queryInterface picks the class registered for the highest version not
 * above the common DB's version, instantiates it by reflection and gives it the CommonDB. The
 * static block registers every built-in operation under one version, and registerOperation can add
 * more.
 */
package com.sap.businessone.dboperation.commondb;

import com.sap.businessone.dboperation.ExternalDBOperation;
import com.sap.businessone.sld.model.CommonDB;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class CommonDBProxy {
	/**
	 * The inner TreeMap keeps versions in ascending order, which findKey relies on.
	 */
	private static Map<String, Map<Integer, String>> OPERATIONS = new HashMap<String, Map<Integer, String>>();

	static {
		registerOperation("RetrieveVersion", 88206604, "com.sap.businessone.dboperation.commondb.RetrieveVersionPL04");
		registerOperation("GetLocalizationList", 88206604, "com.sap.businessone.dboperation.commondb.GetLocalizationListPL04");
		registerOperation("GetChartOfAccountList", 88206604, "com.sap.businessone.dboperation.commondb.GetChartOfAccountListPL04");
		registerOperation("RefreshCompanyList", 88206604, "com.sap.businessone.dboperation.commondb.RefreshCompanyListPL04");
		registerOperation("TrialPeriodOperation", 88206604, "com.sap.businessone.dboperation.commondb.TrialPeriodOperationPL04");
		registerOperation("ExtractSBOClientInstaller", 88206604, "com.sap.businessone.dboperation.commondb.ExtractSBOClientInstallerPL04");
	}

	/**
	 * 
	 * @param opname
	 *            Class name of operation.
	 * @param version
	 *            Common database version that operation applied to.
	 * @param operation
	 *            Class name of concrete operation.
	 */
	public static synchronized void registerOperation(String opname,
			int version, String operation) {
		Map<Integer, String> op = OPERATIONS.get(opname);
		if (op == null) {
			op = new TreeMap<Integer, String>();
			OPERATIONS.put(opname, op);
		}
		// Registering the same name and version again replaces the earlier class name.
		op.put(version, operation);
	}

	private CommonDB commonDB;

	public CommonDBProxy(CommonDB commonDB) {
		this.commonDB = commonDB;
	}

	/**
	 * Throws UnsupportedOperationException for an unknown name. Returns null if the chosen class
	 * cannot be loaded, instantiated or cast, because that exception is swallowed.
	 */
	public ExternalDBOperation queryInterface(String opname) {
		Map<Integer, String> op = OPERATIONS.get(opname);
		if (op == null || op.isEmpty()) {
			throw new UnsupportedOperationException(opname);
		}
		String opClass = op.get(findKey(
				getVersionValue(commonDB.getVersion()), op.keySet()));
		try {
			CommonDBOperation operation = (CommonDBOperation) Class.forName(
					opClass).newInstance();
			operation.setCommonDB(commonDB);
			return operation;
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Walks the sorted keys and returns an exact match or the largest key below the version. If
	 * the version is below every key, it returns the smallest key. With keys 10 and 20: version 15
	 * gives 10, 5 gives 10, 25 gives 20, and -1 (no version) gives 10.
	 */
	private static int findKey(int version, Set<Integer> keys) {
		if (keys.isEmpty()) {
			return -1;
		}
		Iterator<Integer> it = keys.iterator();
		int pre = -1;
		while (it.hasNext()) {
			int curr = it.next();
			if (version == curr) {
				return curr;
			} else if (version < curr) {
				return pre == -1 ? curr : pre;
			}
			pre = curr;
		}
		return pre;
	}

	/**
	 * Drops the dots and parses the digits, so 1.2.3 becomes 123. A non-numeric part throws
	 * NumberFormatException.
	 */
	private static int getVersionValue(String commonVersion) {
		if (commonVersion == null) {
			return -1;
		}
		return Integer.parseInt(commonVersion.replace(".", ""));
	}
}
