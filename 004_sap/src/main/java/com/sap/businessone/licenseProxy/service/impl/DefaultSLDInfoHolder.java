/*
 * Stores and reads license server (SLD) settings that live in two places. Address, port and
 * protocol go to the system configuration through SystemConfig, while user, password and other
 * license* entries are name/value rows of COMMON.COMM_CONFIG, with the password encrypted through
 * DKeyBaseService. retrieveStoredSLDInfo merges both sources into one map keyed by names such as
 * licenseAddr and licensePassword. setSLDServerInfo and updateSLDInfo both remove the three server
 * keys from the caller's map, so those keys never reach the table.
 */
package com.sap.businessone.licenseProxy.service.impl;

import com.sap.businessone.config.SystemConfig;
import com.sap.businessone.config.system.model.SystemConfigInfo;
import com.sap.businessone.exception.ReturnCodeConstant;
import com.sap.businessone.jdbc.JDBCUtil;
import com.sap.businessone.licenseProxy.crypto.DKeyBaseService;
import com.sap.businessone.licenseProxy.service.ConnectionManager;
import com.sap.businessone.licenseProxy.service.LicenseManagerException;
import com.sap.businessone.licenseProxy.service.SLDInfoHolder;
import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;
import com.sap.businessone.util.Assert;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * Class for retrieving and updating the stored SLD info and credential
 * </p>
 * 
 */
public class DefaultSLDInfoHolder implements SLDInfoHolder {

    protected static final Log logger = LogFactory.getLogger(DefaultSLDInfoHolder.class);

    @Override
    public void updateSLDCredential(Map<String, String> credentials) {
        clearStoredSLDCredential();
        insertSLDCredentials(credentials);
    }

    @Override
    public void updateSLDInfo(Map<String, String> sldInfo) {
        // This changes the caller's map. Once the server keys are removed, a map that held only
        // those three keys is empty and is rejected by the validation that follows.
        clearupSLDServerInfo(sldInfo);
        validation4UpdateSLDInfo(sldInfo);

        // This deletes every row whose NAME starts with license, not just the keys in sldInfo, so
        // stored entries that are absent from the map are dropped.
        String sql4Clear = "delete from \"COMMON\".\"COMM_CONFIG\" where \"NAME\" like 'license%'"; //$NON-NLS-1$
        String sql4Insert = "insert into \"COMMON\".\"COMM_CONFIG\" values (?, ?)";

        Connection conn = null;
        Statement stmt = null;
        PreparedStatement pstmt = null;
        try {
            conn = getConnection();
            // Auto-commit is off so that the delete and the batch of inserts commit together; on
            // SQLException the rollback keeps the previous rows.
            conn.setAutoCommit(false);
            stmt = conn.createStatement();
            stmt.execute(sql4Clear);

            pstmt = conn.prepareStatement(sql4Insert);
            Iterator<String> it = sldInfo.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                String value = sldInfo.get(key);
                // Only licensePassword is encrypted before it is stored; every other value is
                // written as given, one batched row per map entry.
                if (key.equals("licensePassword")) {
                    pstmt.setString(1, key);
                    pstmt.setString(2, encrypt(value));
                    pstmt.addBatch();
                } else {
                    pstmt.setString(1, key);
                    pstmt.setString(2, value);
                    pstmt.addBatch();
                }
            }

            pstmt.executeBatch();
            conn.commit();
        } catch (SQLException e) {
            JDBCUtil.rollback(conn);
            logger.error(e.getMessage(), e);
            return;
        } finally {
            JDBCUtil.close(stmt);
            JDBCUtil.close(conn, pstmt, null);
        }
    }

    @Override
    public void setSLDServerInfo(Map<String, String> credentials) {
        String sldAddress = credentials.get("licenseAddr");
        String sldPort = credentials.get("licensePort");
        String sldProtocol = credentials.get("licenseProtocol");

        Assert.hasLength(sldAddress, "set SLD info: Null value of server address");
        Assert.hasLength(sldPort, "set SLD info: Null value of server port");
        Assert.hasLength(sldProtocol, "set SLD info: Null value of protocol");

        SystemConfigInfo sysConfig = SystemConfig.getSystemConfigInfo();
        // If no configuration could be loaded, a new one is created so that the SLD values can
        // still be saved.
        if (sysConfig == null) {
            sysConfig = new SystemConfigInfo();
        }

        sysConfig.getSLDInfo().setAddress(sldAddress);
        sysConfig.getSLDInfo().setPort(sldPort);
        sysConfig.getSLDInfo().setProtocol(sldProtocol);

        SystemConfig.updateSystemConfigInfo(sysConfig);

        clearupSLDServerInfo(credentials);
    }

    /**
     * This changes the passed map; removing a key that is absent has no effect.
     */
    private void clearupSLDServerInfo(Map<String, String> credentials) {
        credentials.remove("licenseAddr");
        credentials.remove("licensePort");
        credentials.remove("licenseProtocol");
    }

    private void insertSLDCredentials(Map<String, String> credentials) {
        // The map must be non-null and non-empty, and both licenseUser and licensePassword must
        // have length; any other keys are ignored.
        Assert.notNull(credentials);
        Assert.notEmpty(credentials);

        String userName = credentials.get("licenseUser");
        String userPass = credentials.get("licensePassword");

        Assert.hasLength(userName, "Null value of service user");
        Assert.hasLength(userPass, "Null value of service token");

        String sql = "insert into \"COMMON\".\"COMM_CONFIG\" values (?, ?)";

        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = getConnection();
            stmt = conn.prepareStatement(sql);

            stmt.setString(1, "licenseUser");
            stmt.setString(2, userName);
            stmt.addBatch();

            stmt.setString(1, "licensePassword");
            stmt.setString(2, encrypt(userPass));
            stmt.addBatch();

            stmt.executeBatch();
        } catch (SQLException e) {
            JDBCUtil.rollback(conn);
            logger.error(e.getMessage(), e);
            return;
        } finally {
            JDBCUtil.close(conn, stmt, null);
        }
    }

    @Override
    public Map<String, String> retrieveStoredSLDInfo() {
        String sql = "select * from \"COMMON\".\"COMM_CONFIG\" where \"NAME\" like 'license%'"; //$NON-NLS-1$

        Map<String, String> credentials = new HashMap<String, String>();

        SystemConfigInfo sysConfig = SystemConfig.getSystemConfigInfo();
        if (sysConfig != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Stored SLD info is: " + sysConfig.getSLDInfo());
            }
            credentials.put("licenseAddr", sysConfig.getSLDInfo().getAddress());
            credentials.put("licensePort", sysConfig.getSLDInfo().getPort());
            credentials.put("licenseProtocol", sysConfig.getSLDInfo().getProtocol());
        } else {
            // Without a configuration the map holds only database rows, so licenseAddr,
            // licensePort and licenseProtocol may be absent.
            logger.warn("Can't read configuration file at all; Only read the ones stored in DB");
        }
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            conn = getConnection();
            stmt = conn.createStatement();

            rs = stmt.executeQuery(sql);

            while (rs.next()) {
                String name = rs.getString("NAME");
                String value = rs.getString("VALUE");
                // licensePassword is decrypted on read, matching the encryption on write; every
                // other name, licenseUser included, is copied as stored.
                if (name.equals("licensePassword")) {
                    credentials.put(name, decrypt(value));
                } else if (name.equals("licenseUser")) {
                    credentials.put(name, value);
                } else {
                    credentials.put(name, value);
                }
            }
        } catch (Throwable e) {
            logger.error(e.getMessage(), e);
            throw new LicenseManagerException(ReturnCodeConstant.RC_COMMON_DB_ACCESSFAILURE, e,
                    "Error on retrieving stored SLD info");
        } finally {
            JDBCUtil.close(rs);
            JDBCUtil.close(stmt);
            // The connection is handed back through ConnectionManager instead of being closed
            // here.
            ConnectionManager.releaseConnection(conn);
        }

        return credentials;
    }

    @Override
    public void clearStoredSLDCredential() {
        String sql = "delete from \"COMMON\".\"COMM_CONFIG\" where \"NAME\" = ?";

        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = getConnection();
            stmt = conn.prepareStatement(sql);

            stmt.setString(1, "licensePassword");
            stmt.addBatch();

            stmt.setString(1, "licenseUser");
            stmt.addBatch();

            stmt.executeBatch();
        } catch (SQLException e) {
            JDBCUtil.rollback(conn);
            logger.error(e.getMessage(), e);
            return;
        } finally {
            JDBCUtil.close(conn, stmt, null);
        }
    }

    /**
     * Reverses encrypt, so a password written by insertSLDCredentials or updateSLDInfo is read
     * back in plain text.
     */
    private static String decrypt(String encryptedValue) {
        return DKeyBaseService.performSimpleDecrypt(encryptedValue);
    }

    private Connection getConnection() {
        return ConnectionManager.getConnection();
    }

    /**
     * Rejects an empty map and any entry with a null value, naming its key; empty strings pass. A
     * null map never reaches this point, because clearupSLDServerInfo, which runs first, already
     * dereferences it.
     */
    private void validation4UpdateSLDInfo(Map<String, String> sldInfo) {
        if (sldInfo == null || sldInfo.isEmpty()) {
            throw new IllegalArgumentException("Empty SLD info is pass");
        }

        Set<Map.Entry<String, String>> entries = sldInfo.entrySet();
        for (Map.Entry<String, String> entry : entries) {
            if (entry.getValue() == null) {
                throw new IllegalArgumentException(getErrorMsg4MissingMandatoryValue(entry.getKey()));
            }
        }
    }

    /**
     * E.g. the key licenseUser gives "Value of [licenseUser] is missing".
     */
    private String getErrorMsg4MissingMandatoryValue(String lable) {
        return "Value of [" + lable + "] is missing";
    }

    /**
     * Applied only to licensePassword before it is stored.
     */
    private static String encrypt(String plainValue) {
        return DKeyBaseService.performSimpleEncrypt(plainValue);
    }
}
