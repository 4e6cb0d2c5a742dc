/*
 * Grants PAL execution rights to database users through a shared role. assignPALPermissions first
 * calls isAFLInstalled to check that the SYS catalog lists the AFLPAL area, its packages and its
 * functions; if it does not, nothing is done and success is reported. Otherwise the method makes
 * sure PAL_ROLE exists, grants three AFL privileges to that role, and then grants the role to each
 * user who does not already hold it. SQL failures are logged, and the public entry points turn
 * them into a false result.
 */
package com.sap.businessone.sld.function;

import com.sap.businessone.sld.utils.AssertUtils;
import com.sap.businessone.sld.utils.JDBCUtils;
import com.sap.businessone.sld.utils.LogUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class PALPermissionHandler {
    private static Logger logger = LoggerFactory
            .getLogger(PALPermissionHandler.class);

    /**
     * The role that is created, given privileges and granted to users. The roleName arguments
     * below are used only in log messages and in the ROLES lookup.
     */
    private static final String PAL_ROLE_NAME = "PAL_ROLE";


    /**
     * Each of the three counts must be positive. A zero count, or any exception, gives false.
     */
    public boolean isAFLInstalled(Connection dbConn) {
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = dbConn.createStatement();

            rs = stmt.executeQuery("SELECT count(*) FROM \"SYS\".\"AFL_AREAS\" WHERE AREA_NAME = 'AFLPAL'");
            while (rs.next()) {
                if (rs.getInt(1) <= 0) {
                    return false;
                }
            }
            // The result set is closed before the same statement runs its next query; the finally
            // block closes the last one.
            JDBCUtils.close(rs);

            rs = stmt.executeQuery("SELECT count(*) FROM \"SYS\".\"AFL_PACKAGES\" WHERE AREA_NAME = 'AFLPAL'");
            while (rs.next()) {
                if (rs.getInt(1) <= 0) {
                    return false;
                }
            }
            JDBCUtils.close(rs);

            rs = stmt.executeQuery("SELECT count(*) FROM \"SYS\".\"AFL_FUNCTIONS\" WHERE AREA_NAME = 'AFLPAL'");
            while (rs.next()) {
                if (rs.getInt(1) <= 0) {
                    return false;
                }
            }

            // Reached only when all three counts are positive.
            return true;
        } catch (Exception e) {
            logger.error(LogUtils.getCurMethod() + "Failure on checking AFL installation::", e);
            return false;
        } finally {
            JDBCUtils.close(stmt, rs);
        }
    }

    /**
     * Compares each role granted to the user with PAL_ROLE, ignoring case, and returns early on a
     * match, so repeated calls never grant the role twice. The grant itself names PAL_ROLE_NAME,
     * while roleName appears only in log messages.
     */
    private void assignRoleIfNotExists(Connection dbConn, String roleName, String userName) throws SQLException {
        Statement stmt4RoleAssign = null;
        ResultSet rs = null;
        PreparedStatement stmt4RoleQuery = null;
        boolean hasRole = false;
        try {
            stmt4RoleQuery = dbConn.prepareStatement("SELECT \"ROLE_NAME\" FROM \"SYS\".\"GRANTED_ROLES\" where \"GRANTEE\"=?");
            stmt4RoleQuery.setString(1, userName);
            rs = stmt4RoleQuery.executeQuery();
            while (rs.next()) {
                if (rs.getString("ROLE_NAME").equalsIgnoreCase(PAL_ROLE_NAME)) {
                    hasRole = true;
                    break;
                }
            }

            if (hasRole) {
                if (logger.isDebugEnabled()) {
                    logger.debug(String.format("Role %s had already been assigned to user %s", roleName, userName));
                }
                return;
            }

            if (logger.isDebugEnabled()) {
                logger.debug(String.format("Start to assign Role %s to user %s", roleName, userName));
            }

            stmt4RoleAssign = dbConn.createStatement();
            // The user name is quoted as an identifier, so its case is kept and any quotes inside
            // it cannot end the statement.
            stmt4RoleAssign.executeUpdate("grant " + PAL_ROLE_NAME + " to " + quoteIdentifier(userName));
        } catch (SQLException e) {
            logger.error(LogUtils.getCurMethod() + String.format("Failure on assign role %s to DB user %s", roleName, userName), e);
            throw e;
        } finally {
            JDBCUtils.close(stmt4RoleQuery);
            JDBCUtils.close(stmt4RoleAssign, rs);
        }
    }

    /**
     * Wraps the name in double quotes and doubles any quote inside it; for example, a"b becomes
     * "a""b".
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Grants the three AFL execute privileges to PAL_ROLE. This runs on every call, whether or not
     * the role was just created.
     */
    private void grantRoles(Statement stmt) throws SQLException {
        stmt.executeUpdate("GRANT AFL__SYS_AFL_AFLPAL_EXECUTE TO " + PAL_ROLE_NAME);
        stmt.executeUpdate("GRANT AFL__SYS_AFL_AFLPAL_EXECUTE_WITH_GRANT_OPTION TO " + PAL_ROLE_NAME);
        stmt.executeUpdate("GRANT AFLPM_CREATOR_ERASER_EXECUTE TO " + PAL_ROLE_NAME);
    }

    private void createRoleIfNotExists(Connection dbConn, String roleName) throws SQLException {
        Statement stmt = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            stmt = dbConn.createStatement();
            pstmt = dbConn
                    .prepareStatement("select count(*) from \"SYS\".\"ROLES\" where ROLE_NAME = ? ");
            pstmt.setString(1, roleName);
            rs = pstmt.executeQuery();

            // count(*) yields a single row. A zero count creates the role first, and both branches
            // then grant the privileges.
            while (rs.next()) {
                if (rs.getInt(1) <= 0) {
                    stmt.executeUpdate("create role " + PAL_ROLE_NAME);
                    grantRoles(stmt);
                } else {
                    grantRoles(stmt);
                }
            }
        } finally {
            JDBCUtils.close(stmt);
            JDBCUtils.close(pstmt, rs);
        }
    }

    /**
     * The name is checked to be non-empty before it is wrapped in a one-element set.
     */
    public boolean assignPALPermissions(Connection dbConn, String userName) {
        AssertUtils.hasLength(userName);
        Set<String> userList = new HashSet<String>();
        userList.add(userName);
        return assignPALPermissions(dbConn, userList);
    }

    public boolean assignPALPermissions(Connection dbConn, Set<String> userList) {
        AssertUtils.notNull(dbConn);
        AssertUtils.notNull(userList);
        // A missing AFL is not treated as an error: nothing is granted and true is returned.
        if (!isAFLInstalled(dbConn)) {
            logger.info("AFL is not installed; ignore PAL permission assignment");
            return true;
        }
        try {
            // The role is set up before the user loop, so each grant finds it in place.
            createRoleIfNotExists(dbConn, PAL_ROLE_NAME);
            for (String user : userList) {
                assignRoleIfNotExists(dbConn, PAL_ROLE_NAME, user);
            }
        } catch (SQLException e) {
            // An SQL error is logged and stops the remaining users. The method then returns false.
            logger.error("Error on PAL permission assignment", e);
            return false;
        }

        return true;
    }

}
