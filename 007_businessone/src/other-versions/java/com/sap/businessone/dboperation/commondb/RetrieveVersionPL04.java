/*
 * Reads the Version and PatchLevel columns from the SINF table and formats them as a dotted
 * version string. retrieveVersion connects through CommonDBOperationUtils, which enforces the
 * Online status check. retrieveVersionWithoutCheck connects through CheckUtils after only checking
 * that a server instance is set. Both share retrieveCommonVersion and close their own connection.
 */
package com.sap.businessone.dboperation.commondb;

import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.model.CommonDB;
import com.sap.businessone.sld.utils.CheckUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RetrieveVersionPL04 implements RetrieveVersion {
    private final Logger logger = LoggerFactory.getLogger(RetrieveVersionPL04.class);
    private CommonDB commonDB;

    @Override
    public void setCommonDB(CommonDB commonDB) {
        this.commonDB = commonDB;
    }

    @Override
    public String retrieveVersion() {
        logger.info("retrieveVersion.");
        String commonVersion = null;
        Connection conn = null;

        try {
            conn = CommonDBOperationUtils.getDBConnection(commonDB);
            commonVersion = retrieveCommonVersion(conn);
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    ;
                }
            }
        }

        return commonVersion;
    }

    @Override
    public String retrieveVersionWithoutCheck() {
        logger.info("retrieveVersionWithoutCheck.");
        String commonVersion = null;
        Connection conn = null;

        if (commonDB.getDbSvrInstance() == null) {
            throw new ODataServiceException(7100, "", new Object[] { commonDB.getName() });
        }

        try {
            try {
                conn = CheckUtils.getConnection(commonDB.getName(), commonDB.getDbSvrInstance());
            } catch (Exception ex) {
                // Any connection failure is reported as error 806, the same code
                // CommonDBOperationUtils uses.
                throw new ODataServiceException(806);
            }

            commonVersion = retrieveCommonVersion(conn);
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException sqle) {
                ;
            }
        }

        return commonVersion;

    }

    /**
     * Only the first SINF row is read. An empty table, or a version with fewer than three digits,
     * returns null. SQL errors become ODataServiceException 3003. The caller owns and closes the
     * connection.
     */
    private String retrieveCommonVersion(Connection conn) {
        Statement stmt = null;
        ResultSet rs = null;

        try {
            stmt = conn.createStatement();
            rs = stmt.executeQuery("SELECT \"Version\", \"PatchLevel\" FROM \"SINF\"");

            String commonVersion = null;
            String patchLevel = null;

            if (rs.next()) {
                commonVersion = String.valueOf(rs.getInt(1));
                patchLevel = rs.getString(2);
            }

            logger.error("commonVersion=" + commonVersion + ", patchLevel=" + patchLevel);

            if (commonVersion != null && commonVersion.length() >= 3) {
                // A dot goes after the third digit and the patch level is appended. For example,
                // Version 9001 with PatchLevel 05 gives 900.1.05. A null patch level appears as
                // the text null.
                commonVersion =
                    new StringBuffer(commonVersion).insert(3, ".").append(".").append(patchLevel)
                        .toString();
            } else {
                return null;
            }

            return commonVersion;

        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            throw new ODataServiceException(3003);

        } finally {
            if (null != rs) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    ;
                }
            }

            if (null != stmt) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    ;
                }
            }
        }
    }
}
