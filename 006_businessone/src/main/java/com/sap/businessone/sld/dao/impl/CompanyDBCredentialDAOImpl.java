/*
 * Stores database credentials for company databases in the COMPANYDBCREDENTIALS table, creates the
 * matching database users and rotates their passwords once they are older than a configured number
 * of days. getAndUpdateCredentialByCredentialLevel is the entry point. Credential level 0 returns
 * the server instance's own account. Otherwise it looks up a stored row, rotates its password if
 * it has expired, or creates a database user, grants its privileges and inserts the row. One
 * static StampedLock is shared by every instance: creation and rotation hold its write lock, and
 * lookups read optimistically and fall back to its read lock. Table reads and writes go through
 * plain JDBC connections from DBConnectionManager, while persist, merge and credentialsOfCompany
 * use JPA.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.dboperation.DBOperationFactory;
import com.sap.businessone.dboperation.DBUserOperation;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.producer.jpa.IdGenerator;
import com.sap.businessone.sld.model.CommonDB;
import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.CompanyDBCredential;
import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.businessone.sld.system.DBConnectionManager;
import com.sap.businessone.sld.utils.DBCredentialHelper;
import com.sap.businessone.sld.utils.JDBCUtils;
import com.sap.odataframework.dao.GenericDAOImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.StampedLock;

import javax.persistence.EntityManager;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("CompanyDBCredentialDAO")
public class CompanyDBCredentialDAOImpl extends GenericDAOImpl<CompanyDBCredential> {
    private final Logger logger = LoggerFactory.getLogger(CompanyDBCredentialDAOImpl.class);

    /**
     * Parameters are the company database id, the generated database user name and the read-only
     * flag, which is bound as 1 or 0.
     */
    private final String SQL_SELECT_COMPANY_CRED = "SELECT * " +
            "FROM COMPANYDBCREDENTIALS " +
            "WHERE COMPANYDB_ID = ? AND USERNAME = ? AND READONLY = ? ";

    /**
     * Positional insert with no column list, so it depends on the table's column order matching
     * the binding order in createCompanyDBCredentialByJDBC: ID, COMPANYDB_ID, USERNAME, PASSWORD,
     * LASTUPDATE, READONLY.
     */
    private final String SQL_INSERT_COMPANY_CRED = "INSERT INTO COMPANYDBCREDENTIALS VALUES(?,?,?,?,?,?)";

    /**
     * Rewrites every column of the row picked by ID, so callers must pass a credential whose id
     * already exists in the table.
     */
    private final String SQL_UPDATE_COMPANY_CRED = "UPDATE COMPANYDBCREDENTIALS SET "
            + "COMPANYDB_ID=?,USERNAME=?,PASSWORD=?,LASTUPDATE=?,READONLY=? "
            + "WHERE ID = ?";

    @Autowired
    private SecurityConfigDAOImpl configDAO;

    /**
     * Static, so the lock is shared across all instances of this DAO. Creation and rotation of
     * database users hold the write lock so two threads cannot create or rotate the same user at
     * once.
     */
    private static StampedLock rwLock = new StampedLock();

    @Override
    public void persist(CompanyDBCredential credential) {
        em.persist(credential);
    }

    @Override
    public CompanyDBCredential merge(CompanyDBCredential credential) {
        return em.merge(credential);
    }

    /**
     * Rotates the password when lifetime is positive and the last update is missing or at least
     * lifetime whole days old. For example, with a lifetime of 90, an update 100 days ago gives a
     * day_count of 100 and the password rotates. An update 89.9 days ago truncates to 89 and
     * returns unchanged.
     */
    private void updateDBCredential(DBServerInstance dbserver, CompanyDBCredential cred, int lifetime) throws SQLException {
        // Zero or a negative lifetime turns rotation off completely.
        if (lifetime <= 0) {
            return;
        }
        Date today = new Date(System.currentTimeMillis());
        Date lastUpdated = cred.getLastupdate();

        if (lastUpdated != null) {
            // Integer division truncates the elapsed milliseconds to whole days.
            Long day_count = (today.getTime() - lastUpdated.getTime()) / (1000 * 60 * 60 * 24);

            if (day_count < lifetime) {
                return;
            }
        }
        long writeStamp = 0;
        try {
            writeStamp = rwLock.writeLock();
            // The age is re-checked under the write lock because another thread may have rotated
            // this user after the unlocked check. In that case its stored password and timestamp
            // are copied into cred instead of rotating a second time. A failed lookup returns
            // null, and rotation then goes ahead.
            CompanyDBCredential latest = retrieveCompanyDBCredentialByJDBC(cred.getCompanyDB(), cred.getUsername(),
                    Boolean.TRUE.equals(cred.getReadonly()));
            if (latest != null && latest.getLastupdate() != null
                    && (today.getTime() - latest.getLastupdate().getTime()) / (1000 * 60 * 60 * 24) < lifetime) {
                cred.setPassword(latest.getPassword());
                cred.setLastupdate(latest.getLastupdate());
                return;
            }
            String oldPassword = cred.getPassword();
            String password = null;

            // Loops until the generated password (8 to 32 characters, per the helper's arguments)
            // differs from the current one.
            do {
                password = DBCredentialHelper.generateDBPassword(8, 32);
            } while (password.equals(cred.getPassword()));

            cred.setLastupdate(today);

            // The database user's password changes before the stored row. If saving the row
            // throws, the server password is set back to oldPassword and the exception is
            // rethrown, so the server and the table keep the same password.
            // updateCompanyDBCredentialByJDBC wraps its failures in IllegalStateException, which
            // this RuntimeException catch covers.
            DBOperationFactory.createDBUserOperation(dbserver).updateDBUserPassword(dbserver, cred.getUsername(), password);

            cred.setPassword(password);
            try {
                updateCompanyDBCredentialByJDBC(cred);
            } catch (RuntimeException e) {
                DBOperationFactory.createDBUserOperation(dbserver).updateDBUserPassword(dbserver, cred.getUsername(), oldPassword);
                cred.setPassword(oldPassword);
                throw e;
            }
        } catch (Exception e) {
            throw e;
        } finally {
            // Always releases the write lock, including on the early return that reuses another
            // thread's rotation.
            rwLock.unlockWrite(writeStamp);
        }
    }

    /**
     * Writes LASTUPDATE as the current time, not cred's own lastupdate. A null read-only flag is
     * stored as "0". Any failure is logged and rethrown as IllegalStateException. The connection
     * and statement are closed in every case.
     */
    private void updateCompanyDBCredentialByJDBC(CompanyDBCredential cred) {
        Connection conn = null;
        PreparedStatement ps = null;

        try {
            conn = DBConnectionManager.getConnection();
            ps = conn.prepareStatement(SQL_UPDATE_COMPANY_CRED);
            ps.setInt(1, cred.getCompanyDB().getId());
            ps.setString(2, cred.getUsername());
            ps.setString(3, cred.getPassword());
            ps.setTimestamp(4, new java.sql.Timestamp(System.currentTimeMillis()));
            ps.setString(5, cred.getReadonly() != null && cred.getReadonly() ? "1" : "0");
            ps.setInt(6, cred.getId());
            ps.executeUpdate();

        } catch (Exception e) {
            logger.error("Error on saving company credential", e);
            throw new IllegalStateException("Error on saving company credential", e);
        } finally {
            JDBCUtils.close(conn, ps);
        }
    }

    /**
     * The credential's id must already be assigned; the caller takes it from IdGenerator. As with
     * the update, LASTUPDATE is the insert time and a null read-only flag becomes "0".
     */
    private void createCompanyDBCredentialByJDBC(CompanyDBCredential cred) {
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = DBConnectionManager.getConnection();
            ps = conn.prepareStatement(SQL_INSERT_COMPANY_CRED);
            ps.setInt(1, cred.getId());
            ps.setInt(2, cred.getCompanyDB().getId());
            ps.setString(3, cred.getUsername());
            ps.setString(4, cred.getPassword());
            ps.setTimestamp(5, new java.sql.Timestamp(System.currentTimeMillis()));
            ps.setString(6, cred.getReadonly() != null && cred.getReadonly() ? "1" : "0");
            ps.executeUpdate();

        } catch (Exception e) {
            logger.error("Error on saving company credential", e);
            throw new IllegalStateException("Error on saving company credential", e);
        } finally {
            JDBCUtils.close(conn, ps);
        }
    }

    /**
     * Maps each row to a new credential. Every result shares the passed company object instead of
     * loading it from COMPANYDB_ID. Any positive READONLY value counts as read-only.
     */
    private List<CompanyDBCredential> populateCompanyDBCredential(CompanyDB company, ResultSet rs) throws SQLException {
        List<CompanyDBCredential> credList = new ArrayList<>();
        while (rs.next()) {
            CompanyDBCredential cred = new CompanyDBCredential();
            cred = new CompanyDBCredential();
            cred.setId(rs.getInt("ID"));
            cred.setCompanyDB(company);
            cred.setUsername(rs.getString("USERNAME"));
            cred.setPassword(rs.getString("PASSWORD"));
            cred.setReadonly(rs.getInt("READONLY") > 0 ? true : false);
            cred.setLastupdate(rs.getTimestamp("LASTUPDATE"));
            credList.add(cred);
        }
        return credList;
    }

    /**
     * Returns the first matching row or null. Query errors are logged and also return null, so
     * callers see a failure the same way as a missing row.
     */
    private CompanyDBCredential retrieveCompanyDBCredentialByJDBC(CompanyDB company, String dbUserName, boolean readonly) {
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            conn = DBConnectionManager.getConnection();
            pstmt = conn.prepareStatement(SQL_SELECT_COMPANY_CRED);
            pstmt.setInt(1, company.getId());
            pstmt.setString(2, dbUserName);
            pstmt.setInt(3, readonly ? 1 : 0);

            rs = pstmt.executeQuery();
            List<CompanyDBCredential> credList = populateCompanyDBCredential(company, rs);
            if (credList == null || credList.isEmpty()) {
                return null;
            } else {
                return credList.get(0);
            }
        } catch (Exception e) {
            logger.error("Error on fetching company credential", e);
            return null;
        } finally {
            JDBCUtils.close(conn, pstmt, rs);
        }
    }

    /**
     * Runs the query without locking, then validates the optimistic stamp. If a writer took the
     * lock in the meantime, the result may come from a half-finished creation or rotation, so the
     * query is repeated under the read lock, which waits for that writer to finish.
     */
    private CompanyDBCredential credentialOfB1UserOnCompany(String b1username, CompanyDB company, boolean readonly) {
        String dbUserName = DBCredentialHelper.generateDBUsername(company, b1username, readonly);

        long stamp = rwLock.tryOptimisticRead();
        CompanyDBCredential cred = retrieveCompanyDBCredentialByJDBC(company, dbUserName, readonly);
        if (rwLock.validate(stamp)) {
            // lock free read successful
            return cred;
        }

        // try with read-lock
        stamp = rwLock.readLock();
        try {
            cred = retrieveCompanyDBCredentialByJDBC(company, dbUserName, readonly);
        } finally {
            rwLock.unlockRead(stamp);
        }

        // Only the locked path logs; a successful optimistic read has already returned.
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("DB credential %s for company[%s], B1user [%s], read only [%s], DB user[%s]",
                    cred != null ? cred : "NOT found", company.getName(), b1username, readonly, dbUserName));
        }
        return cred;
    }

    /**
     * Uses the given entity manager and falls back to this DAO's em when it is null, so a caller
     * can load entities into its own persistence context. Reads follow the same pattern: an
     * optimistic read first, then a retry under the read lock.
     */
    public List<CompanyDBCredential> credentialsOfCompany(CompanyDB company, EntityManager entityManager) {
        long stamp = rwLock.tryOptimisticRead();
        EntityManager tempEm = entityManager;
        if (tempEm == null) {
            tempEm = em;
        }
        List<CompanyDBCredential> rs =
                tempEm
                        .createQuery("SELECT c FROM CompanyDBCredential c WHERE c.companyDB.id=:id ", CompanyDBCredential.class)
                        .setParameter("id", company.getId())
                        .getResultList();
        if (rwLock.validate(stamp)) {
            return rs;
        }

        stamp = rwLock.readLock();
        try {
            rs = tempEm
                    .createQuery("SELECT c FROM CompanyDBCredential c WHERE c.companyDB.id=:id ", CompanyDBCredential.class)
                    .setParameter("id", company.getId()).getResultList();
        } finally {
            rwLock.unlockRead(stamp);
        }
        return rs;
    }

    /**
     * At credential level 1 the B1 user is dropped, so all users of a company share one database
     * user per read-only flag.
     */
    private CompanyDBCredential retrieveCompanyDBCredential(CompanyDB companyDB, String b1user, boolean readonly) {
        if (companyDB.getCredentialLevel() == 1) {
            return credentialOfB1UserOnCompany(null, companyDB, readonly);
        } else {
            return credentialOfB1UserOnCompany(b1user, companyDB, readonly);
        }
    }

    /**
     * Level 0 credentials have id 0 and are never stored. Stored credentials are returned after a
     * possible rotation, and rotation failures become error 806. A missing credential is created,
     * and creation failures become error 807.
     */
    public CompanyDBCredential getAndUpdateCredentialByCredentialLevel(CompanyDB companyDB, String b1user, boolean readonly) {
        CompanyDBCredential cred = null;

        DBServerInstance dbServerInstance = companyDB.getDbSvrInstance();
        Date today = new Date(System.currentTimeMillis());
        // just use default credential, bypass the creation of DB user
        if (companyDB.getCredentialLevel() == 0) {
            cred = new CompanyDBCredential();
            cred.setId(0);
            cred.setLastupdate(today);
            cred.setReadonly(readonly);
            if (readonly) {
                cred.setUsername(dbServerInstance.getRousername());
                cred.setPassword(dbServerInstance.getRopassword());
            } else {
                cred.setUsername(dbServerInstance.getUserName());
                cred.setPassword(dbServerInstance.getPassword());
            }
            return cred;
        }

        cred = retrieveCompanyDBCredential(companyDB, b1user, readonly);
        if (cred != null) {
            // The expiration period is read as a whole number of days. The parse is outside the
            // try, so a non-numeric setting surfaces as NumberFormatException rather than error
            // 806.
            int dbPasswordExpiredTime = Integer.parseInt(configDAO.get(SecurityConfigDAOImpl.ConfigOption.DB_PASSWORD_EXPIRATION_PERIOD).getValue());
            try {
                updateDBCredential(dbServerInstance, cred, dbPasswordExpiredTime);
                return cred;
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                throw new ODataServiceException(806, e);
            }
        }

        // Need to create DB user
        // Use write lock to avoid duplicated DB user created
        long writeStamp = 0;
        try {
            // The lookup above ran without the write lock. The check at the existing lookup below
            // repeats it under the lock so a user created meanwhile by another thread is returned
            // rather than created twice.
            writeStamp = rwLock.writeLock();
            if (logger.isDebugEnabled()) {
                logger.debug(String.format("Start to create DB credential for company %s, B1 user %s", companyDB.getName(),
                        b1user));
            }

            DBUserOperation dbOperation = DBOperationFactory.createDBUserOperation(companyDB.getDbSvrInstance());
            // Requires the server instance to have at least one common database; only the first is
            // used.
            CommonDB commonDB = dbServerInstance.getCommonDBs().get(0);

            cred = new CompanyDBCredential();
            // The id is allocated before the existence check, so it goes unused when an existing
            // row is returned.
            cred.setId(IdGenerator.getIdGenerator().getNextId(CompanyDBCredential.class));
            cred.setPassword(DBCredentialHelper.generateDBPassword(8, 32));
            cred.setLastupdate(today);
            cred.setReadonly(readonly);
            cred.setCompanyDB(companyDB);

            // A per-user name is generated only at level 2 with a non-empty B1 user. Every other
            // case uses the shared company name, which matches the null user name the lookup used
            // at level 1.
            if (companyDB.getCredentialLevel() == 2 && !StringUtils.isEmpty(b1user)) {
                cred.setUsername(DBCredentialHelper.generateDBUsername(companyDB, b1user, readonly));
            } else {
                cred.setUsername(DBCredentialHelper.generateDBUsername(companyDB, null, readonly));
            }

            CompanyDBCredential existing = retrieveCompanyDBCredentialByJDBC(companyDB, cred.getUsername(), readonly);
            if (existing != null) {
                return existing;
            }

            if (logger.isDebugEnabled()) {
                logger.debug(String.format("DB user[%s], company [%s], B1 User [%s]", cred.getUsername(), companyDB.getName(),
                        b1user));
            }

            // The user is created and granted privileges before the row is inserted, so a row
            // exists only once the user and its grants were set up.
            dbOperation.createDBUser(dbServerInstance, cred.getUsername(), cred.getPassword());
            dbOperation.grantDBUserPriviledge(dbServerInstance, companyDB.getName(), cred.getUsername(), cred.getPassword(),
                    cred.getReadonly(), false);

            if (!cred.getReadonly()) {
                // Writable DB users also get privileges on the common DB
                dbOperation.grantDBUserPriviledge(dbServerInstance, commonDB.getName(), cred.getUsername(), cred.getPassword(),
                        cred.getReadonly(), true);
            }

            createCompanyDBCredentialByJDBC(cred);
            return cred;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            // cred can still be null here if the failure happened before a new credential was
            // built, for example when the instance has no common database.
            throw new ODataServiceException(807, cred != null ? cred.getUsername() : null, e);
        } finally {
            rwLock.unlockWrite(writeStamp);
        }
    }
}
