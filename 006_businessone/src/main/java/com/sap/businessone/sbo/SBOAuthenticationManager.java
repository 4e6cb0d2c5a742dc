/*
 * Checks user logins against the OUSR table of a company database, and answers related questions:
 * whether a user exists, which users are active and whether a password has expired.
 * authenticateUser splits the composite login name and opens a connection. It then runs
 * verifyPassword and checkUserLock on the same LightDAG and maps the lock result into service
 * return codes. verifyPassword hashes the supplied password with hashSBOPasswordToHex. On a match
 * it may rewrite the stored hash with a new salt or with SHA-256 through updateHashPassword. A
 * static cache, purged by a background thread, remembers positive existence checks for about a
 * second, and each public lookup opens its own connection per call.
 */
package com.sap.businessone.sbo;

import com.sap.businessone.dbconnection.DBConnectionFactory;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.sbo.dag.LightDAG;
import com.sap.businessone.sbo.dag.LightDAGFilter;
import com.sap.businessone.sbo.dag.Operator;
import com.sap.businessone.sbo.enums.Column;
import com.sap.businessone.sbo.enums.Table;
import com.sap.businessone.sld.constants.AlgorithmEnum;
import com.sap.businessone.sld.constants.CharacterSet;
import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.odataframework.annotation.Mock;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Mock
@Service
public class SBOAuthenticationManager {
    private static final Logger logger =
                    LoggerFactory.getLogger(SBOAuthenticationManager.class);
    /**
     * An input of this length is treated as an SSO token: the prefix "SSO" plus the stored hex
     * signature, and a SHA-1 digest in hex is 40 characters, so 3 + 40 = 43.
     */
    private static final Integer PASSWORD_LENGTH_SSO = 43;

    /**
     * Same SSO rule for SHA-256 signatures: 3 + 64 hex characters = 67.
     */
    private static final Integer PASSWORD_LENGTH_SSO_SHA256 = 67;
    /**
     * Rows whose GROUPS column equals this value are excluded by getAllSBOUsers, userExists,
     * isUserPasswordExpired and checkUserLock.
     */
    private static final Integer DELETED_USER_GROUP = 99;
    /**
     * Number of random bytes fed to SHA-1 in generateSalt; the resulting salt is the 40-character
     * hex digest, not these raw bytes.
     */
    private static final Integer SALT_SIZE = 16;
    /**
     * OPPA expiration value that isUserPasswordExpired reads as "password never expires".
     */
    private static final Integer NEVER_EXPIRED_VAL = -1;
    private static final String SSO_PASSWORD_PREFIX = "SSO";
    /**
     * Markers stored in the OUSR decrypt-type column; when reading, any value other than "S"
     * (case-insensitive) is hashed as SHA-1.
     */
    private static final String HASH_PASSWORD_SHA1 = "H";
    private static final String HASH_PASSWORD_SHA256 = "S";

    /**
     * Maps server name + company + user name, concatenated without a separator, to the time of the
     * last positive lookup; only true results are stored, so a missing user is always queried
     * again.
     */
    private static ConcurrentHashMap<String, Long> USER_EXISTS_CACHE = new ConcurrentHashMap<String, Long>();
    private static final Long USER_EXISTS_CACHE_LIFETIME = 1000L;
    private static ScheduledExecutorService CACHE_CLEANER = Executors.newSingleThreadScheduledExecutor();
    static {
        // Runs every 500 ms (lifetime / 2), so an entry lives between 1000 and about 1500 ms;
        // removing during iteration is allowed because ConcurrentHashMap iterators never throw
        // ConcurrentModificationException.
        CACHE_CLEANER.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                Long current = System.currentTimeMillis();
                for (Map.Entry<String, Long> cache : USER_EXISTS_CACHE.entrySet()) {
                    if (current - cache.getValue() >= USER_EXISTS_CACHE_LIFETIME) {
                        USER_EXISTS_CACHE.remove(cache.getKey());
                    }
                }
            }
        }, 0, USER_EXISTS_CACHE_LIFETIME / 2, TimeUnit.MILLISECONDS);
    }

    public static String extractSBOUser(final String b1user) {
        String[] tokens = b1user.split("#@!");
        String sboUser = b1user;
        if (tokens.length > 1) {
            sboUser = tokens[0];
        }

        return sboUser;
    }

    /**
     * Collects USER_CODE of every OUSR row outside group 99 in the order the database returns
     * them; a connection failure becomes ODataServiceException 806 and a query failure is rethrown
     * as the SQLException.
     */
    public static List<String> getAllSBOUsers(
                    final DBServerInstance dbServer, final CompanyDB companyDB)
                    throws SQLException {
        List<String> users = new LinkedList<String>();
        Connection connection = null;

        try {
            connection = DBConnectionFactory.createConnection(dbServer,
                            companyDB.getName(),
                            15);
        } catch (Exception e) {
            throw new ODataServiceException(806);
        }
        ResultSet rs = null;
        Statement stmt = null;
        try {
            stmt = connection.createStatement();
            rs = stmt.executeQuery(
                            "SELECT \"USER_CODE\" FROM OUSR WHERE GROUPS<>"
                                            + DELETED_USER_GROUP);
            while (rs.next()) {
                users.add(rs.getString(1));
            }
        } catch (SQLException e) {
            throw e;
        } finally {
            // Resources are closed in reverse order of opening; an exception from close propagates
            // out of finally and replaces any exception already in flight.
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (SQLException e) {
                throw e;
            }
        }

        return users;
    }

    public static boolean userExists(final DBServerInstance dbServer,
                    final String company, final String username) {
        final String userExistsKey = dbServer.getName() + company + username;
        // A cache hit answers true without touching the database, so a user removed within the
        // cache lifetime can still be reported as existing.
        if (USER_EXISTS_CACHE.containsKey(userExistsKey)) {
            return true;
        }

        Connection connection = null;
        try {
            connection = DBConnectionFactory.createConnection(dbServer,
                            company, 15);
        } catch (Exception e) {
            throw new ODataServiceException(806);
        }
        LightDAG dag = new LightDAG(connection);
        List<HashMap<Column, String>> ousrResult = null;
        try {
            List<Column> fields = new ArrayList<Column>();
            fields.add(Column.OUSR_USER_CODE);
            LightDAGFilter filter = new LightDAGFilter();
            // Both conditions must hold: the user code matches and the user is not in group 99.
            filter.and(Column.OUSR_USER_CODE, Operator.EQ, username);
            filter.and(Column.OUSR_GROUPS, Operator.NE,
                            DELETED_USER_GROUP.toString());
            ousrResult = dag.select(fields, Table.OUSR, filter);
        } catch (Exception e) {
            throw new ODataServiceException(
                            4054,
                            e.getMessage(),
                            e);
        } finally {
            // Close errors are swallowed so they cannot replace the query result or the wrapped
            // 4054 failure.
            if (dag != null) {
                try {
                    dag.close();
                } catch (SQLException ignore) {
                }
            }
        }

        // Only a found user is cached; a miss returns false and leaves the cache unchanged.
        if (ousrResult != null && ousrResult.size() > 0) {
            USER_EXISTS_CACHE.putIfAbsent(userExistsKey,
                            System.currentTimeMillis());
            return true;
        } else {
            return false;
        }
    }

    public int authenticateUser(final DBServerInstance dbServer,
                    final String company, final String username,
                    final String password) {
        String[] tokens = username.split("#@!");
        String sboUser = username;
        String machineName = null;
        String machineIP = null;
        boolean unlock = false;
        int procID = 0;
        if (tokens.length > 1) {
            sboUser = tokens[0];
            machineName = tokens[1];

            // The "@" is checked on the whole part after "#@!", before it is split on "#", so it
            // must be the very last character of the login name.
            if (machineName.endsWith("@")) {
                unlock = true;
                machineName = machineName.substring(0, machineName.length() - 1);
            }

            tokens = machineName.split("#");
            if (tokens.length > 1) {
                machineName = tokens[0];
                machineIP = tokens[1];
                if (tokens.length > 2) {
                    procID = Integer.parseInt(tokens[2]);
                }
            }
        }

        Connection connection = null;
        try {
            connection = DBConnectionFactory.createConnection(dbServer,
                            company, 15);
        } catch (Exception e) {
            logger.error("Error on connecting to " + dbServer.getName(), e);
            throw new ODataServiceException(806, e,
                            new Object[] {dbServer.getName()});
        }

        // checkUserLock receives verifyPassword's result and its return value alone decides the
        // outcome, so a correct password still yields the locked code if the account is locked.
        int result = 0;
        int returnCode = 0;
        LightDAG dag = new LightDAG(connection);
        try {
            result = verifyPassword(dag, sboUser, password);
            returnCode = checkUserLock(dag, sboUser, password, result, unlock,
                            machineName, machineIP, procID);
        } catch (Exception e) {
            throw new ODataServiceException(
                            4054,
                            e.getMessage(),
                            e);
        } finally {
            if (dag != null) {
                try {
                    dag.close();
                } catch (SQLException ignore) {
                }
            }
        }

        // User locked is 0x14
        if (returnCode == 20) {
            returnCode = 100000055;
        }
        // SBO internal error
        else if (returnCode > 0) {
            // Every other non-zero value from checkUserLock, including 93, maps to this single
            // code.
            returnCode = 100000027;
        }

        return returnCode;
    }

    /**
     * 
     * @param dbServer
     * @param companyDB
     * @param username
     * @return 0 password is not expired
     *         -2004 user does not exist
     *         3 password is expired
     */
    public int isUserPasswordExpired(final DBServerInstance dbServer,
                    final CompanyDB companyDB, final String username) {
        Connection connection = null;

        try {
            connection = DBConnectionFactory.createConnection(dbServer,
                            companyDB.getName(),
                            15);
        } catch (Exception e) {
            throw new ODataServiceException(806);
        }

        LightDAG dag = new LightDAG(connection);
        List<Column> fields = new ArrayList<Column>();
        fields.add(Column.OUSR_ONE_LOGIN_PASSWORD);
        fields.add(Column.OUSR_PWD_NEVER_EXPIRES);
        fields.add(Column.OUSR_LAST_PWD_CHANGE);

        LightDAGFilter ousrFilter = new LightDAGFilter();
        ousrFilter.and(Column.OUSR_USER_CODE, Operator.EQ, username);
        ousrFilter.and(Column.OUSR_GROUPS, Operator.NE,
                        DELETED_USER_GROUP.toString());

        try {
            List<HashMap<Column, String>> ousrResult = dag.select(fields,
                            Table.OUSR, ousrFilter);
            if (ousrResult.size() <= 0) {
                // -2004: Wrong UserName or Password
                return -2004;
            }

            String oneLogin = ousrResult.get(0)
                            .get(Column.OUSR_ONE_LOGIN_PASSWORD);
            // Any exception inside this try, such as a null column value, a missing OPPA row or an
            // unparsable date, is caught below and reported as 0, the same as "not expired".
            if (oneLogin.equalsIgnoreCase("Y") ||
                            oneLogin.equalsIgnoreCase("U")) {
                // these login types never expire the password
                return 0;
            }

            String neverExpire = ousrResult.get(0)
                            .get(Column.OUSR_PWD_NEVER_EXPIRES);
            if (neverExpire.equalsIgnoreCase("Y")) {
                return 0; // password never expires
            }

            fields.clear();
            fields.add(Column.OPPA_PWD_EXPIRATION);
            List<HashMap<Column, String>> ppaResult = dag.select(fields,
                            Table.OPPA, null);
            // Only the first OPPA row is read; the policy is taken as a single row.
            int expirationTime = Integer.parseInt(ppaResult.get(0)
                            .get(Column.OPPA_PWD_EXPIRATION));
            if (expirationTime == NEVER_EXPIRED_VAL) {
                return 0; // password never expires
            }

            String lastChangeDate = ousrResult.get(0)
                            .get(Column.OUSR_LAST_PWD_CHANGE).trim();
            // Date.valueOf needs the trimmed text in yyyy-[m]m-[d]d form; any other format throws
            // and ends up as the "not expired" result.
            Date date = Date.valueOf(lastChangeDate);
            expirationTime += date.getTime();

            Calendar calendar = Calendar.getInstance();
            if (calendar.getTime().getTime() > expirationTime) {
                return 3; // password is expired
            }
        } catch (Exception e) {
            try {
                dag.rollback();
            } catch (SQLException ignore) {
            }
            return 0;
        } finally {
            try {
                dag.close();
            } catch (SQLException ignore) {
            }
        }

        return 0;
    }

    /**
     * Returns 0 when the password matches and 93 otherwise, including when no OUSR row has this
     * user code. On a match it may upgrade the stored hash, which runs SQL and can throw.
     */
    private int verifyPassword(final LightDAG dag, final String sboUser,
                    final String Password) throws SQLException {

        List<Column> fields = new ArrayList<Column>();

        // the query for OUSR.STData fails on older databases;
        // in this case use a new query without the field
        fields.add(Column.OUSR_PASSWORD);
        fields.add(Column.OUSR_STDATA);
        fields.add(Column.OUSR_USER_CODE);
        fields.add(Column.OUSR_DECRYPT_TYPE);
        LightDAGFilter filter = new LightDAGFilter();
        filter.and(Column.OUSR_USER_CODE, Operator.EQ, sboUser);
        boolean lowerVersionDB = false;
        List<HashMap<Column, String>> result = null;
        try {
            result = dag.select(fields, Table.OUSR, filter);
        } catch (SQLException e) {
            // Any SQLException on the first select is read as a database without the STDATA
            // column; salt then stays null and hashing uses the password alone.
            lowerVersionDB = true;
        }

        if (lowerVersionDB) {
            fields.clear();
            fields.add(Column.OUSR_PASSWORD);
            fields.add(Column.OUSR_USER_CODE);

            fields.add(Column.OUSR_DECRYPT_TYPE);

            result = dag.select(fields, Table.OUSR, filter);
        }

        if (result.size() == 0) {
            // User does not exist so return invalid password
            return 93;
        }
        String signature = result.get(0).get(Column.OUSR_PASSWORD);
        String salt = result.get(0).get(Column.OUSR_STDATA);
        String dtype = result.get(0).get(Column.OUSR_DECRYPT_TYPE);
        // Salt and user code are trimmed because they become part of the hashed data; the stored
        // signature is compared as read.
        if (salt != null) {
            salt = salt.trim();
        }
        String userCode = result.get(0).get(Column.OUSR_USER_CODE);

        if (userCode != null) {
            userCode = userCode.trim();
        }
        // A password of exactly 43 or 67 characters never goes through hashing; after removing the
        // "SSO" prefix it must equal the stored signature exactly, which is a case-sensitive
        // comparison.
        if ((Password.length() == PASSWORD_LENGTH_SSO)
                                      || (Password.length() == PASSWORD_LENGTH_SSO_SHA256)) {
            // check if the password matches the SSO password of the user
            if (Password.startsWith(SSO_PASSWORD_PREFIX)
                            && Password.substring(SSO_PASSWORD_PREFIX.length())
                                            .equals(signature)) {
                return 0;
            } else {
                return 93;
            }
        } else {
            AlgorithmEnum currentHashAlgo = dtype.equalsIgnoreCase(
                            HASH_PASSWORD_SHA256) ? AlgorithmEnum.ALG_SHA256
                                            : AlgorithmEnum.ALG_SHA1;
            String hexValue = hashSBOPasswordToHex(userCode, Password, salt,
                            currentHashAlgo);
            // Compared case-insensitively because hashSBOPasswordToHex returns uppercase hex.
            // After a match, the stored hash is rewritten using the plaintext password, which is
            // only available here at login.
            if (hexValue.equalsIgnoreCase(signature)) {
                // Upgrades run only when the STDATA column exists. Below company version 930000,
                // only unsalted hashes get a new salt and keep their algorithm. From 930000, an
                // unsalted or non-SHA-256 hash is rewritten as SHA-256, reusing any existing salt.
                // For example, at 930000 a salted "H" user gets a SHA-256 hash with the same salt
                // and type "S".
                if (!lowerVersionDB) {
                    long companyVersion = getCompanyVersion(dag);
                    if (companyVersion < 930000) {
                        if (StringUtils.isEmpty(salt)) {
                            salt = generateSalt();
                            updateHashPassword(dag, userCode, Password, salt,
                                            currentHashAlgo);
                        }
                    } else if (StringUtils.isEmpty(salt)
                                      || currentHashAlgo != AlgorithmEnum.ALG_SHA256) {
                        if (StringUtils.isEmpty(salt)) {
                            salt = generateSalt();
                        }
                        updateHashPassword(dag, userCode, Password, salt,
                                        AlgorithmEnum.ALG_SHA256);
                    }
                }
                return 0;
            } else {
                return 93;
            }
        }
    }

    /**
     * Writes salt, new hash and type marker in one transaction. On failure it rolls back and
     * rethrows, so authenticateUser reports error 4054 even though the password matched.
     */
    private void updateHashPassword(final LightDAG dag, final String usercode,
                    final String Password, final String salt,
                    final AlgorithmEnum hashAlgo) throws SQLException {
        HashMap<Column, String> record = new HashMap<Column, String>();
        record.put(Column.OUSR_STDATA, salt);
        record.put(Column.OUSR_PASSWORD,
                        hashSBOPasswordToHex(usercode, Password, salt,
                                        hashAlgo));
        String dtype = hashAlgo == AlgorithmEnum.ALG_SHA256
                                       ? HASH_PASSWORD_SHA256
                                       : HASH_PASSWORD_SHA1;
        record.put(Column.OUSR_DECRYPT_TYPE, dtype);
        LightDAGFilter filter = new LightDAGFilter();
        filter.and(Column.OUSR_USER_CODE, Operator.EQ, usercode);
        try {
            dag.startTransaction();
            dag.update(record, Table.OUSR, filter);
            dag.endTransaction();
        } catch (SQLException e) {
            dag.rollback();
            throw e;
        }
    }

    /**
     * Produces 40 lowercase hex characters from a SHA-1 digest of 16 random bytes; unlike password
     * hashes, this value is not uppercased.
     */
    private String generateSalt() {
        byte[] key = new byte[SALT_SIZE];
        try {
            SecureRandom.getInstance("SHA1PRNG").nextBytes(key);
        } catch (NoSuchAlgorithmException ignore) {
        }
        MessageDigest sha1 = null;
        try {
            sha1 = MessageDigest.getInstance(AlgorithmEnum.ALG_SHA1
                            .getAlgorithm());
        } catch (NoSuchAlgorithmException ignore) {
            // should not occur
        }
        key = sha1.digest(key);
        return byteArrayToHexString(key).toString();
    }

    /**
     * Reads the version from the first CINF row; an empty table or non-numeric text throws, which
     * fails the whole login.
     */
    private int getCompanyVersion(final LightDAG dag) throws SQLException {
        List<Column> fields = new ArrayList<Column>();
        fields.add(Column.CINF_VERSION);
        List<HashMap<Column, String>> result = null;
        result = dag.select(fields, Table.CINF, null);

        String version = result.get(0).get(Column.CINF_VERSION);
        return Integer.parseInt(version);
    }

    /**
     * Updates the failed-login counter, lock flag and audit trail for the login attempt, and
     * returns 20 if the account is locked, 93 if authentication failed, or 0. If the OPPA table
     * cannot be read, lock handling is skipped and only authResult decides 0 or 93.
     */
    private int checkUserLock(final LightDAG dag, final String sboUser,
                    final String Password, final int authResult,
                    final boolean unlock, String machineName,
                    String machineIP, final int procID)
                    throws SQLException {
        List<Column> fields = new ArrayList<Column>();
        fields.add(Column.OPPA_NUM_AUTH_BEFORE_LOCK);
        List<HashMap<Column, String>> ppaResult = null;
        try {
            ppaResult = dag.select(fields, Table.OPPA, null);
        } catch (SQLException e) {
            if (authResult == 0) {
                return 0;
            } else {
                return 93;
            }
        }

        // -1 means no lock threshold; it stays -1 when OPPA has no rows.
        int num_auth_before_lock = -1;
        if (ppaResult.size() > 0) {
            num_auth_before_lock = Integer
                            .parseInt(ppaResult.get(0)
                                            .get(Column.OPPA_NUM_AUTH_BEFORE_LOCK));
        }
        boolean isLocked = false;
        LightDAGFilter ousrFilter = new LightDAGFilter();
        ousrFilter.and(Column.OUSR_USER_CODE, Operator.EQ, sboUser);
        ousrFilter.and(Column.OUSR_GROUPS, Operator.NE,
                        DELETED_USER_GROUP.toString());

        fields.clear();
        fields.add(Column.OUSR_FAILED_LOGINS);
        fields.add(Column.OUSR_LAST_LOGIN_DATE);
        fields.add(Column.OUSR_LOCKED);
        // the query with the newly added field fails on older databases;
        // in this case use a new query without the field
        boolean lowerVersionDB = false;

        fields.add(Column.OUSR_LAST_LOGIN_TIME);
        List<HashMap<Column, String>> ousrResult = null;

        // Same fallback as in verifyPassword: a failed select is retried without the
        // last-login-time column, and lowerVersionDB then also suppresses the time write and the
        // USR5 insert.
        try {
            ousrResult = dag.select(fields, Table.OUSR, ousrFilter);
        } catch (SQLException e1) {
            lowerVersionDB = true;
        }

        if (lowerVersionDB) {
            fields.clear();
            fields.add(Column.OUSR_FAILED_LOGINS);
            fields.add(Column.OUSR_LAST_LOGIN_DATE);
            fields.add(Column.OUSR_LOCKED);
            ousrResult = dag.select(fields, Table.OUSR, ousrFilter);
        }

        // An unknown user or a user in group 99 returns 93 even when verifyPassword returned 0.
        if (ousrResult.size() == 0) {
            // This is the case of an invalid user or password
            return 93;
        }
        isLocked = ousrResult.get(0).get(Column.OUSR_LOCKED)
                        .equalsIgnoreCase("Y");

        try {
            dag.startTransaction();
            if (authResult != 0) {

                // Missing client details from the login name are filled from the current HTTP
                // request; they are used only by the USR5 audit row.
                if (StringUtils.isEmpty(machineIP)) {
                    machineIP = WebContext.getHttpServletRequest()
                                    .getRemoteAddr();
                }

                if (StringUtils.isEmpty(machineName)) {
                    machineName = WebContext.getHttpServletRequest()
                                    .getRemoteHost();
                }

                // Failed attempts are counted only for a non-empty password; with an empty one,
                // nothing is written and the transaction simply ends.
                if (StringUtils.isNotEmpty(Password)) {
                    Integer failedLog = Integer.parseInt(ousrResult.get(0)
                                    .get(Column.OUSR_FAILED_LOGINS))
                                    + 1;
                    ousrResult.get(0).put(Column.OUSR_FAILED_LOGINS,
                                    failedLog.toString());
                    Calendar calendar = Calendar.getInstance();
                    // Builds the time as an HHMMSS integer: at 14:05:09, 14 * 100 + 5 = 1405, then
                    // 1405 * 100 + 9 = 140509.
                    Integer time = calendar.get(Calendar.HOUR_OF_DAY);
                    time = time * 100;
                    time += calendar.get(Calendar.MINUTE);
                    time = time * 100;
                    time += calendar.get(Calendar.SECOND);
                    java.sql.Date date = new java.sql.Date(
                                    System.currentTimeMillis());
                    ousrResult.get(0).put(Column.OUSR_LAST_LOGIN_DATE,
                                    date.toString());
                    if (!lowerVersionDB) {
                        ousrResult.get(0).put(Column.OUSR_LAST_LOGIN_TIME,
                                        time.toString());
                    }
                    // The row read above is reused as the update record, so LOCKED is removed to
                    // avoid writing back the read value. It is set to "Y" only when the threshold
                    // is reached: with a threshold of 3 and 2 earlier failures, the count becomes
                    // 3 and the user is locked.
                    ousrResult.get(0).remove(Column.OUSR_LOCKED);
                    if (num_auth_before_lock > -1
                                    && failedLog >= num_auth_before_lock) {
                        ousrResult.get(0).put(Column.OUSR_LOCKED, "Y");
                        isLocked = true;
                    }

                    dag.update(ousrResult.get(0), Table.OUSR, ousrFilter);
                    if (!lowerVersionDB) {

                        // Adds one USR5 audit row per counted failure, with action "N" when the
                        // unlock flag was set and "F" otherwise, and session id "0".
                        List<HashMap<Column, String>> newURS5 = new ArrayList<HashMap<Column, String>>();

                        java.util.HashMap<Column, String> tuple = new java.util.HashMap<Column, String>();
                        tuple.put(Column.USR5_USER_CODE, sboUser);
                        tuple.put(Column.USR5_ACTION,
                                        unlock ? "N" : "F");
                        tuple.put(Column.USR5_ACTION_BY, sboUser);
                        tuple.put(Column.USR5_CLIENT_IP, machineIP);
                        tuple.put(Column.USR5_CLIENT_NAME, machineName);
                        tuple.put(Column.USR5_PROCESS_ID,
                                        Integer.valueOf(procID).toString());

                        tuple.put(Column.USR5_DATE, date.toString());
                        tuple.put(Column.USR5_TIME, time.toString());
                        tuple.put(Column.USR5_Session_ID, "0");

                        newURS5.add(tuple);

                        dag.insert(newURS5, Table.USR5);
                    }
                }

            } else {
                // A successful login only resets the failure count; the lock flag is left as read,
                // so an already locked user still gets 20.
                Map<Column, String> updates = new HashMap<Column, String>();
                updates.put(Column.OUSR_FAILED_LOGINS, "0");
                dag.update(updates, Table.OUSR, ousrFilter);
            }

            dag.endTransaction();
        } catch (SQLException e) {
            dag.rollback();
            throw e;
        }
        // Lock state takes precedence over the authentication result.
        if (isLocked) {
            return 20;
        } else {
            if (authResult != 0) {
                return 93;
            } else {
                return 0;
            }
        }

    }

    /**
     * Unsalted hashes cover the password alone; salted ones cover userCode + password + salt. Both
     * are encoded as UTF-16LE and followed by two zero bytes before digesting. An empty salt is
     * treated the same as null. The result is uppercase hex.
     */
    private String hashSBOPasswordToHex(final String userCode,
                    final String password,
                    final String salt, final AlgorithmEnum hashAlgo) {
        String data;
        if (salt == null || salt.length() == 0) {
            data = password;
        } else {
            data = userCode + password + salt;
        }

        byte[] hashedVal = new byte[0];

        try {
            MessageDigest sha1 = MessageDigest.getInstance(hashAlgo
                            .getAlgorithm());
            byte[] utf16le = data.getBytes(CharacterSet.UTF16LE.toString());
            sha1.update(utf16le);
            sha1.update((byte) 0);
            sha1.update((byte) 0);
            hashedVal = sha1.digest();
        } catch (Exception e) {
        }
        return byteArrayToHexString(hashedVal).toString().toUpperCase();
    }

    /**
     * Writes two lowercase hex digits per byte, high nibble first; negative bytes are shifted into
     * 0..255, so -1 becomes 255 and gives "ff", while 10 gives "0a".
     */
    private String byteArrayToHexString(final byte[] bytes) {
        StringBuilder hexBuilder = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            int value = bytes[i];
            if (value < 0) {
                value += 256;
            }
            hexBuilder.append(Integer.toHexString(value / 16));
            hexBuilder.append(Integer.toHexString(value % 16));
        }
        return hexBuilder.toString();
    }

}
