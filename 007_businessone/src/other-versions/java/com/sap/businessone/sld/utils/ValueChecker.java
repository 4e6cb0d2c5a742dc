/*
 * Validates database names and domain logins. checkDatabaseName is a pure pattern check.
 * checkDatabaseLogin compares the domain part with the USERDOMAIN environment value, then asks a
 * shared SSOServiceManager, created when the class loads, whether the user belongs to the domain.
 */
package com.sap.businessone.sld.utils;

import com.sap.businessone.sso.exception.SSOException;
import com.sap.businessone.sso.manager.SSOServiceManager;
import com.sap.businessone.sso.manager.SSOServiceManagerImpl;

public final class ValueChecker {

    private ValueChecker() {

    };

    private static SSOServiceManager ssomgr = new SSOServiceManagerImpl();

    /**
     * matches requires the whole string to fit the pattern, so "sales_db-1" passes while "sales
     * db" and "" fail. Null gives false.
     */
    public static boolean checkDatabaseName(String dbName) {
        if (dbName == null) {
            return false;
        }
        if (dbName.matches("[[a-z][A-Z][0-9]-_]+")) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean checkDatabaseLogin(String login) {
        if (login == null) {
            return false;
        }
        String[] splitted = login.split("\\\\");
        if (splitted.length != 2) {
            return false;
        }
        if (!splitted[0].equals(SystemEnv.getenv("USERDOMAIN"))) {
            return false;
        }
        try {
            boolean b = ssomgr.userInDomain(splitted[1]);
            if (b) {
                return true;
            } else {
                return false;
            }
        } catch (SSOException e) {
            return false;
        }

    }
}
