/*
 * Maps an operation name and a numeric version to the fully qualified name of an implementing
 * class, and builds instances of it by reflection for a given CommonDB. The static block registers
 * six operations under one shared version, and registerOperation can add more later.
 * queryInterface turns the database's dotted version string into an integer, picks the nearest
 * registered version with findKey, instantiates that class and hands it the CommonDB before
 * returning it.
 */
package com.sap.businessone.dboperation.commondb;

import com.sap.businessone.dboperation.ExternalDBOperation;
import com.sap.businessone.sld.model.CommonDB;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CommonDBProxy {

    private final Logger logger = LoggerFactory.getLogger(CommonDBProxy.class);
    /**
     * The outer key is the operation name; each inner TreeMap keeps its versions in ascending
     * order, which findKey depends on.
     */
    private static Map<String, Map<Integer, String>> OPERATIONS;
    static {
        OPERATIONS = new HashMap<String, Map<Integer,String>>();

        registerOperation("RetrieveVersion", 88206604,
                "com.sap.businessone.dboperation.commondb.RetrieveVersionPL04");

        registerOperation("GetLocalizationList", 88206604,
                "com.sap.businessone.dboperation.commondb.GetLocalizationListPL04");

        registerOperation("GetChartOfAccountList", 88206604,
                "com.sap.businessone.dboperation.commondb.GetChartOfAccountListPL04");

        registerOperation("RefreshCompanyList", 88206604,
                "com.sap.businessone.dboperation.commondb.RefreshCompanyListPL04");

        registerOperation("TrialPeriodOperation", 88206604,
                "com.sap.businessone.dboperation.commondb.TrialPeriodOperationPL04");

        registerOperation("ExtractSBOClientInstaller", 88206604,
                "com.sap.businessone.dboperation.commondb.ExtractSBOClientInstallerPL04");
    }

    /**
     * Registering a name and version that already exist replaces the stored class name.
     */
    public static synchronized void registerOperation(String opname, int version, String operation) {
        Map<Integer, String> op = OPERATIONS.get(opname);
        if (op == null) {
            op = new TreeMap<Integer, String>();
            OPERATIONS.put(opname, op);
        }
        op.put(version, operation);
    }

    private CommonDB commonDB;

    public CommonDBProxy(CommonDB commonDB) {
        this.commonDB = commonDB;
    }

    public ExternalDBOperation queryInterface(String opname) {
        Map<Integer, String> op = OPERATIONS.get(opname);
        // An unknown name, or one with no versions, throws UnsupportedOperationException instead
        // of returning null.
        if (op == null || op.isEmpty()) {
            throw new UnsupportedOperationException(opname);
        } else {

            // Pick the implementation registered for the closest version
            String opClass = op.get(findKey(getVersionValue(commonDB.getVersion()), op.keySet()));
            try {
                // The class needs a no-argument constructor and must implement CommonDBOperation;
                // any reflection or cast failure is logged and yields null, not an exception.
                CommonDBOperation operation = (CommonDBOperation)Class.forName(opClass).newInstance();
                operation.setCommonDB(commonDB);
                return operation;
            } catch (Exception e) {
                logger.warn("::CommonDBOperationUtils::queryInterface::opname:{}::", opname, e);
                return null;
            }
        }
    }

    /**
     * Walks the keys in ascending order and returns the exact match, or else the largest key below
     * the version, or else the smallest key when the version is below them all. Example: with keys
     * {100, 200}, version 150 gives 100, 50 gives 100 and 250 gives 200; a version of -1 from a
     * null string gives the smallest key.
     */
    private static int findKey(int version, Set<Integer> keys) {
        if (keys.isEmpty())
            return -1;

        Iterator<Integer> it = keys.iterator();
        int pre = -1;
        while (it.hasNext()) {
            int curr = it.next();
            if (version == curr)
                return curr;
            if (version < curr)
                return pre == -1 ? curr : pre;
            pre = curr;
        }
        return pre;
    }

    /**
     * Every dot is removed and the rest is parsed, so "1.2.3" becomes 123; any other non-digit
     * character makes parseInt throw NumberFormatException.
     */
    private static int getVersionValue(String commonVersion) {
        if (commonVersion == null)
            return -1;
        return Integer.parseInt(commonVersion.replace(".", ""));
    }
}
