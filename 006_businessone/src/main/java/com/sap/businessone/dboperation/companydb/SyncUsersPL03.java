/*
 * Implements the user operations against the company database held in companyDB, opening a fresh
 * client for each call and disconnecting it in finally. The two flag queries share one path: they
 * copy the codes into a list, fetch all user attribute maps with a single getB1UserInfo call, and
 * read one flag per code. SQL failures are logged and mapped to a neutral result, false, an empty
 * map or all-false flags, rather than thrown.
 */
package com.sap.businessone.dboperation.companydb;

import com.sap.businessone.dbconnection.CompanyDBClient;
import com.sap.businessone.dbconnection.CompanyDBClientFactory;
import com.sap.businessone.sld.model.B1UserBinding;
import com.sap.businessone.sld.model.CompanyDB;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SyncUsersPL03 implements SyncUsers {

    protected int POWERPERMISSIONINDEX = 984;

    private final Logger logger = LoggerFactory.getLogger(SyncUsersPL03.class);

    /**
     * Protected, so subclasses can use the same target set through setCompanyDB.
     */
    protected CompanyDB companyDB;

    @Override
    public void setCompanyDB(CompanyDB companyDB) {
        this.companyDB = companyDB;
    }

    @Override
    public boolean syncUsersTo(List<B1UserBinding> b1users) {
        // A null list becomes an empty one, so the client is still called and receives an empty
        // list.
        if (b1users == null)
            b1users = new ArrayList<B1UserBinding>();
        if (logger.isDebugEnabled()) {
            logger.debug("syncUsersTo. users=" + b1users);
        }

        CompanyDBClient client = null;
        try {
            client = CompanyDBClientFactory.createCompanyDBClient(companyDB);
            // The whole list goes to the client in one call, and its result is returned as is.
            return client.syncUsersTo(b1users);
        } catch (SQLException e) {
            logger.warn("::SyncUsersPL03::syncUsersTo::::", e);
            return false;
        } finally {
            if (null != client) {
                try {
                    client.disconnect();
                } catch (SQLException e) {
                    logger.warn("::SyncUsersPL03::syncUsersTo::::Client disconnect failed", e);
                }
            }
        }
    }

    @Override
    public boolean deleteUser(B1UserBinding b1user) {
        // A missing user or blank user name returns false without opening a connection.
        if (b1user == null || b1user.getB1UserName() == null || b1user.getB1UserName().isEmpty()) {
            return false;
        }
        logger.info("deleteUser. user=" + b1user);

        CompanyDBClient client = null;
        try {
            client = CompanyDBClientFactory.createCompanyDBClient(companyDB);
            // Only the user name is passed to the client; other fields of the binding are not used
            // here.
            return client.deleteUser(b1user.getB1UserName());
        } catch (SQLException e) {
            logger.warn("::SyncUsersPL03::deleteUser::b1user:{}::", (b1user == null ? "null" : b1user.getB1UserName()), e);
            return false;
        } finally {
            if (null != client) {
                try {
                    client.disconnect();
                } catch (SQLException e) {
                    logger.warn("::SyncUsersPL03::deleteUser::::Client disconnect failed", e);
                }
            }
        }
    }

    @Override
    public Map<String, Map<String, String>> getB1UserInfo(final List<String> userCodeList) {
        if (userCodeList == null || userCodeList.isEmpty()) {
            return Collections.emptyMap();
        }

        CompanyDBClient client = null;
        try {
            client = CompanyDBClientFactory.createCompanyDBClient(companyDB);
            return client.getB1UserInfo(userCodeList);
        } catch (Exception e) {
            logger.error("Error on retrieving B1 user info with erro: " + e.getMessage(), e);
        } finally {
            if (null != client) {
                try {
                    client.disconnect();
                } catch (SQLException e) {
                    logger.warn("::SyncUsersPL03::getB1UserInfo::::Client disconnect failed", e);
                }
            }
            // This debug line runs in finally, so it is logged on both success and failure once
            // the empty-input guard has passed.
            if (logger.isDebugEnabled()) {
                logger.debug("getB1UserInfo ends for " + userCodeList.size() + " users");
            }
        }
        return Collections.emptyMap();
    }

    @Override
    public boolean[] isPowerUser(String[] userCodes) {
        if (userCodes == null || userCodes.length == 0) {
            return new boolean[0];
        }

        if (logger.isDebugEnabled()) {
            logger.debug("isPowerUser starts for " + userCodes.length + " users");
        }

        // Entries start as false; connecting and the query both happen before the loop, so if
        // either throws, every flag stays false.
        boolean flags[] = new boolean[userCodes.length];
        List<String> sboUserList = new ArrayList<String>();
        for (String userCode : userCodes) {
            // The list keeps input order and any duplicates, and is sent in one query for all
            // codes.
            sboUserList.add(userCode);
        }

        CompanyDBClient client = null;
        try {
            client = CompanyDBClientFactory.createCompanyDBClient(companyDB);
            Map<String, Map<String, String>> b1UserData = client.getB1UserInfo(sboUserList);

            for (int i = 0; i < userCodes.length; i++) {
                // The returned map is keyed by user code; a code it lacks keeps false.
                Map<String, String> dataPerB1User = b1UserData.get(userCodes[i]);
                if (dataPerB1User == null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("No user data for B1User: " + userCodes[i]);
                    }
                    continue;
                }
                String strFlag = dataPerB1User.get("PowerUser");
                if (logger.isDebugEnabled()) {
                    logger.debug(String.format("B1User %s: PowerUser flag is %s", userCodes[i], strFlag));
                }
                // Only a PowerUser value equal to Y in any case counts; for codes {"a","b"} where
                // a has "y" and b has "N", the result is {true,false}.
                flags[i] =((strFlag != null) && strFlag.equalsIgnoreCase("Y"));
            }

        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        } finally {
            if (null != client) {
                try {
                    client.disconnect();
                } catch (SQLException e) {
                    logger.warn("::SyncUsersPL03::isPowerUser::::Client disconnect failed", e);
                }
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("isPowerUser ends for " + userCodes.length + " users");
        }
        return flags;
    }

    /**
     * Same path as isPowerUser but reads the SuperUser attribute; a value of Y in any case sets
     * the flag, anything else or no data leaves it false.
     */
    @Override
    public boolean[] isSuperUser(String[] userCodes) {
        if (userCodes == null || userCodes.length == 0) {
            return new boolean[0];
        }

        if (logger.isDebugEnabled()) {
            logger.debug("isSuperUser starts for " + userCodes.length + " users");
        }

        boolean flags[] = new boolean[userCodes.length];
        CompanyDBClient client = null;
        List<String> sboUserList = new ArrayList<String>();
        for (String userCode : userCodes) {
            sboUserList.add(userCode);
        }
        try {
            client = CompanyDBClientFactory.createCompanyDBClient(companyDB);
            // One query serves every code; if it or the connection throws SQLException the loop is
            // skipped and all flags stay false.
            Map<String, Map<String, String>> b1UserData = client.getB1UserInfo(sboUserList);
            for (int i = 0; i < userCodes.length; i++) {
                Map<String, String> dataPerB1User = b1UserData.get(userCodes[i]);
                if (dataPerB1User == null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("No user data for B1User: " + userCodes[i]);
                    }
                    continue;
                }
                String strFlag = dataPerB1User.get("SuperUser");
                if (logger.isDebugEnabled()) {
                    logger.debug(String.format("B1User %s: SuperUser flag is %s", userCodes[i], strFlag));
                }
                flags[i] =((strFlag != null) && strFlag.equalsIgnoreCase("Y"));
            }

        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        } finally {
            if (null != client) {
                try {
                    client.disconnect();
                } catch (SQLException e) {
                    logger.warn("::SyncUsersPL03::isSuperUser::::Client disconnect failed", e);
                }
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("isSuperUser end for " + userCodes.length + " users");
        }
        return flags;
    }

}
