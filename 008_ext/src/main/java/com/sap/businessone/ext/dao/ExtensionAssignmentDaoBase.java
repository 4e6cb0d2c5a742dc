/*
 * Persists, merges and deletes extension assignments through the generic DAO, and for add-on
 * extensions whose common database reports a version below "882.072.09" it mirrors each change
 * into tables of the company database itself. Each company-database write opens its own entity
 * manager from the assignment's company database and server instance, runs one transaction, and
 * closes the manager in a finally block. Persist and merge try the AssignmentInfo table first and,
 * on any exception, roll back and retry against AssignmentInfoOld. A second failure throws a
 * RuntimeException before the generic DAO call runs. Persist also validates the assignment and
 * creates a user preference for each user bound to the company database.
 */
package com.sap.businessone.ext.dao;

import com.sap.businessone.extension.ExtensionType;
import com.sap.businessone.extension.entity.AssignmentInfo;
import com.sap.businessone.extension.entity.AssignmentInfoOld;
import com.sap.businessone.extension.entity.UserPreferenceInfo;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sbo.entitymanager.SBOEntityManagerFactory;
import com.sap.businessone.sbo.entitymanager.SBOEntityProfile;
import com.sap.businessone.sld.cipher.cipher.CipherHandler;
import com.sap.businessone.sld.dao.impl.AssignmentPropertyDaoImpl;
import com.sap.businessone.sld.model.AssignmentProperty;
import com.sap.businessone.sld.model.B1UserBinding;
import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.Extension;
import com.sap.businessone.sld.model.ExtensionAssignment;
import com.sap.businessone.sld.model.ExtensionDeployment;
import com.sap.businessone.sld.model.ExtensionUserPreference;
import com.sap.businessone.sld.utils.VersionUtility;
import com.sap.odataframework.dao.GenericDAOImpl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.LockModeType;
import javax.persistence.TypedQuery;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base DAO for extension assignments; subclasses supply only the shared folder path, which persist
 * stores on the assignment before anything is written.
 */
public abstract class ExtensionAssignmentDaoBase extends GenericDAOImpl<ExtensionAssignment> {

    private static final Logger logger = LoggerFactory
            .getLogger(ExtensionAssignmentDaoBase.class);

    /**
     * Checks each assignment property during persist validation.
     */
    @Autowired
    private AssignmentPropertyDaoImpl assignmentPropDao;

    /**
     * Validation before persisting
     */
    private void prePersist(ExtensionAssignment o) {
        // Checks run in a fixed order: deployment, then company database, then properties, and
        // only then the existence query, so a duplicate assignment is reported with 506 only when
        // every earlier check passes.
        if (o.getExtensionDeployment() == null) {
            throw new ODataServiceException(9054);
        }

        if (o.getCompanyDatabase() == null) {
            throw new ODataServiceException(9055);
        }

        validateExtensionProperties(o);

        if (isExtensionAssignmentExist(o)) {
            throw new ODataServiceException(506);
        }

    }

    /**
     * Creates or updates the company-database row keyed by the deployment's SARI id. When a row
     * already exists, values flow the other way: its status and startup mode overwrite those on
     * the assignment before the generic persist stores it.
     */
    private void persistToCompanyDatabase(ExtensionAssignment o) {
        EntityManager em = getEm(o);

        EntityTransaction tran = em.getTransaction();
        try {

            tran.begin();
            // The pessimistic read lock holds the matched row until commit or rollback, so the
            // read and the later write stay in one locked unit.
            TypedQuery<AssignmentInfo> query1 = em.createQuery(
                    "select a from AssignmentInfo a where a.id = :extensionId", AssignmentInfo.class);
            List<AssignmentInfo> list = query1
                    .setParameter("extensionId", o.getExtensionDeployment().getSariId())
                    .setLockMode(LockModeType.PESSIMISTIC_READ).getResultList();
            AssignmentInfo assignmentInfo = null;

            boolean isNew = false;
            if (list.isEmpty()) {
                assignmentInfo = new AssignmentInfo();
                isNew = true;
                assignmentInfo.setId(o.getExtensionDeployment().getSariId());
                // A new row goes after all existing ones: if the highest eventOrder is 4 the new
                // row gets 5, and on an empty table max returns null, so the first row gets 1.
                TypedQuery<Integer> query2 = em.createQuery(
                        "select max(a.eventOrder) from AssignmentInfo a", Integer.class);
                Integer maxEventOrder = query2.getSingleResult();
                assignmentInfo.setEventOrder((maxEventOrder == null) ? Integer.valueOf(1)
                        : (maxEventOrder + 1));
                assignmentInfo.setStartupMode(o.getStartupMode());

            } else {
                // Only the first match is used. The status is mapped so that only "Y" enables the
                // assignment; null or any other value disables it.
                assignmentInfo = list.get(0);
                o.setEnabled(StringUtils.equals(assignmentInfo.getStatus(), "Y"));
                o.setStartupMode(assignmentInfo.getStartupMode());
            }
            // The shared folder is written to new and existing rows alike; the assignment received
            // it from persist just before this call.
            assignmentInfo.setSharedFolder(o.getSharedFolder());
            if (isNew) {
                em.persist(assignmentInfo);
            } else {
                em.merge(assignmentInfo);
            }
            tran.commit();
            return;
        } catch (Exception e) {
            if (tran.isActive()) {
                tran.rollback();
            }
            logger.error("Error while update company database", e);

            // Fall back to the old assignment table
            try {
                tran.begin();
                TypedQuery<AssignmentInfoOld> query1 = em.createQuery(
                        "select a from AssignmentInfoOld a where a.id = :extensionId", AssignmentInfoOld.class);
                List<AssignmentInfoOld> list = query1.setParameter("extensionId", o.getExtensionDeployment().getSariId())
                        .setLockMode(LockModeType.PESSIMISTIC_READ).getResultList();
                // The fallback mirrors the steps above, except that the old table's row is never
                // given a shared folder.
                AssignmentInfoOld assignmentInfo = null;

                boolean isNew = false;
                if (list.isEmpty()) {
                    assignmentInfo = new AssignmentInfoOld();
                    isNew = true;
                    assignmentInfo.setId(o.getExtensionDeployment().getSariId());
                    TypedQuery<Integer> query2 = em.createQuery(
                            "select max(a.eventOrder) from AssignmentInfoOld a", Integer.class);
                    Integer maxEventOrder = query2.getSingleResult();
                    assignmentInfo.setEventOrder((maxEventOrder == null) ? Integer.valueOf(1) : (maxEventOrder + 1));
                    assignmentInfo.setStartupMode(o.getStartupMode());

                } else {
                    assignmentInfo = list.get(0);
                    o.setEnabled(StringUtils.equals(assignmentInfo.getStatus(), "Y"));
                    o.setStartupMode(assignmentInfo.getStartupMode());
                }

                if (isNew) {
                    em.persist(assignmentInfo);
                } else {
                    em.merge(assignmentInfo);
                }
                tran.commit();

            } catch (Exception ex) {
                if (tran.isActive()) {
                    tran.rollback();
                }
                logger.error("Error while update company database", ex);
                // Wrapping in a RuntimeException makes persist stop before super.persist, so no
                // assignment is stored without its company-database row.
                throw new RuntimeException(ex);
            }
        } finally {
            // Make sure to close the DB connection
            em.close();
        }

    }

    /**
     * A null or empty list passes. Names are tracked in a set, so the first repeated name throws
     * 9063 before the properties after it are validated; each property seen until then is also
     * passed to the property DAO's validity check.
     */
    private void validateExtensionProperties(ExtensionAssignment ext) {
        List<AssignmentProperty> extPropList = ext.getProperties();
        //check if there's duplication first
        if (extPropList != null && extPropList.size() > 0) {
            Set<String> propNameSet = new HashSet<String>();
            for (AssignmentProperty prop : extPropList) {
                if(propNameSet.contains(prop.getName())){
                    throw new ODataServiceException(9063, new Object[] {"Duplication is not allowed"});
                }
                propNameSet.add(prop.getName());
                
                assignmentPropDao.validityCheck(prop, false);
            }
        }
    }

    /**
     * The company database is updated first, so a failure there throws before the generic merge
     * changes anything.
     */
    @Override
    public ExtensionAssignment merge(ExtensionAssignment assignment) {

        if (logger.isDebugEnabled()) {
            logger.debug("Merge " + assignment.toString());
        }
        if (isNeedCompanyDatabaseUpdating(assignment)) {
            mergeToCompanyDatabase(assignment);
        }
        return super.merge(assignment);
    }

    /**
     * Unlike persist, this pushes the assignment's startup mode, enabled flag and shared folder
     * into the company-database row, overwriting what is stored there.
     */
    private void mergeToCompanyDatabase(ExtensionAssignment assignment) {
        String startupMode = assignment.getStartupMode();

        EntityManager em = getEm(assignment);

        EntityTransaction tran = em.getTransaction();
        AssignmentInfo assignmentInfo;
        try {
            tran.begin();
            // The lookup is by primary key with no lock, unlike the query in the persist path.
            assignmentInfo = em.find(AssignmentInfo.class, assignment
                    .getExtensionDeployment().getSariId());
            // A missing row is created with the next event order, computed as in the persist path;
            // merge below also inserts such a new instance.
            if (assignmentInfo == null) {
                assignmentInfo = new AssignmentInfo();
                assignmentInfo.setId(assignment.getExtensionDeployment().getSariId());
                TypedQuery<Integer> query2 = em.createQuery(
                        "select max(a.eventOrder) from AssignmentInfo a", Integer.class);
                Integer maxEventOrder = query2.getSingleResult();
                assignmentInfo.setEventOrder((maxEventOrder == null) ? Integer.valueOf(1)
                        : (maxEventOrder + 1));

            }

            assignmentInfo.setStartupMode(startupMode);
            assignmentInfo.setStatus(assignment.isEnabled());
            assignmentInfo.setSharedFolder(assignment.getSharedFolder());
            em.merge(assignmentInfo);
            tran.commit();
            return;

        } catch (Exception e) {
            if (tran.isActive()) {
                tran.rollback();
            }
            logger.error("Error while update company database", e);

            // Fall back to the old assignment table
            try {
                tran.begin();
                // The fallback updates startup mode and status only; the old table receives no
                // shared folder.
                AssignmentInfoOld assignmentInfoOld = em.find(AssignmentInfoOld.class, assignment
                        .getExtensionDeployment().getSariId());
                if (assignmentInfoOld == null) {
                    assignmentInfoOld = new AssignmentInfoOld();
                    assignmentInfoOld.setId(assignment.getExtensionDeployment().getSariId());
                    TypedQuery<Integer> query2 = em.createQuery(
                            "select max(a.eventOrder) from AssignmentInfoOld a", Integer.class);
                    Integer maxEventOrder = query2.getSingleResult();
                    assignmentInfoOld.setEventOrder((maxEventOrder == null) ? Integer.valueOf(1) : (maxEventOrder + 1));

                }

                assignmentInfoOld.setStartupMode(startupMode);
                assignmentInfoOld.setStatus(assignment.isEnabled());
                em.merge(assignmentInfoOld);
                tran.commit();

            } catch (Exception ex) {
                if (tran.isActive()) {
                    tran.rollback();
                }
                logger.error("Error while update company database", ex);
                throw new RuntimeException(ex);
            }
        } finally {
            // Make sure to close the DB connection
            em.close();
        }

    }

    /**
     * The entity manager is built from the company database's name and its server instance with
     * the company entity profile; the caller owns it and must close it.
     */
    private EntityManager getEm(ExtensionAssignment assignment) {
        CompanyDB companyDB = assignment.getCompanyDatabase();
        String databaseName = companyDB.getName();
        String password = companyDB.getDbSvrInstance().getPassword();
        boolean isTrustedConnection = companyDB.getDbSvrInstance()
                .getIsTrustedConnection().booleanValue();
        return SBOEntityManagerFactory.createEntityManager(
                SBOEntityProfile.CompanyEntityProfile, companyDB.getDbSvrInstance(),
                databaseName);

    }

    /**
     * Supplies the shared folder that persist stores on the assignment before the company-database
     * write copies it.
     */
    protected abstract String getExtensionSharedFolder(ExtensionAssignment assignment);


    /**
     * As in merge, the company-database cleanup runs first and a failure there prevents the
     * generic delete.
     */
    @Override
    public void delete(ExtensionAssignment o) {
        if (logger.isDebugEnabled()) {
            logger.debug("Delete " + o.toString());
        }
        if (isNeedCompanyDatabaseUpdating(o)) {
            updateDeletionToCompanyDatabase(o);
        }
        super.delete(o);
    }

    /**
     * Rows are looked up before the transaction starts and then removed together in one
     * transaction, so either all found rows are removed or none are. Only the old assignment table
     * is searched here.
     */
    private void updateDeletionToCompanyDatabase(ExtensionAssignment o) {

        EntityManager em = getEm(o);

        try {
            List<Object> removeList = new ArrayList<Object>();

            Integer extensionAssignmentInfoId = o.getExtensionDeployment().getSariId();
            AssignmentInfoOld assignment = em.find(AssignmentInfoOld.class,
                    extensionAssignmentInfoId);
            if (assignment != null) {
                removeList.add(assignment);
            }

            List<ExtensionUserPreference> ups = o.getUserPreferences();

            // Each preference whose row is found in the company database is queued; missing rows
            // are skipped without error.
            for (ExtensionUserPreference up : ups) {

                UserPreferenceInfo.AddOnAssignmentId addOnAssignId = getAddOnAssignId(up);
                UserPreferenceInfo userPreferenceInfo = em.find(UserPreferenceInfo.class,
                        addOnAssignId);
                if (userPreferenceInfo != null) {
                    removeList.add(userPreferenceInfo);
                }
            }
            EntityTransaction tran = em.getTransaction();

            tran.begin();
            for (Object obj : removeList) {
                em.remove(obj);
            }
            tran.commit();
        } catch (Exception e) {
            // The transaction is fetched again here because the local variable lives inside the
            // try block and may never have been assigned.
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
            logger.error("Error while update company database", e);
            throw new RuntimeException(e);
        } finally {
            // Make sure to close the DB connection
            em.close();
        }

    }

    /**
     * The key pairs the decrypted B1 user name with the deployment's SARI id, the same id used for
     * the assignment rows.
     */
    private UserPreferenceInfo.AddOnAssignmentId getAddOnAssignId(ExtensionUserPreference userPref) {
        int extId = userPref.getExtensionAssignment().getExtensionDeployment()
                .getSariId();
        // The stored user name is decrypted first; a value that fails to decrypt is used
        // unchanged.
        String userCode = decrypt(userPref.getUserBinding().getB1UserName());
        return UserPreferenceInfo.createAddOnAssignmentId(userCode, extId);
    }

    /**
     * A new cipher handler is created on every call, and any exception from decrypt yields the
     * input unchanged.
     */
    private String decrypt(String ciphertext) {
        CipherHandler cipher = new CipherHandler();
        String plaintext;
        try {
            plaintext = cipher.decrypt(ciphertext);
        } catch (Exception e) {
            // The value may not be encrypted; use the input as is
            plaintext = ciphertext;
        }
        return plaintext;
    }

    /**
     * Order matters: validation first, then the shared folder, which the company-database write
     * copies, then the generic persist, and user preferences last because they reference the
     * stored assignment.
     */
    @Override
    public void persist(ExtensionAssignment o) {
        if (logger.isDebugEnabled()) {
            logger.debug("Persist " + o.toString());
        }

        prePersist(o);
        // Setting the folder here overwrites any value the caller put on the assignment.
        String extensionSharedFolder = getExtensionSharedFolder(o);
        o.setSharedFolder(extensionSharedFolder);

        if (isNeedCompanyDatabaseUpdating(o)) {
            persistToCompanyDatabase(o);

        }
        super.persist(o);
        // Preferences are created only here and not in merge, so users bound later get none
        // through this DAO.
        persistUserPreference(o);
    }

    /**
     * Uses the DAO's own entity manager, not a company-database one. Each user bound to the
     * assignment's company database gets a preference with startup mode "Default", and the
     * assignment's preference list is replaced with the new ones; with no bound users it becomes
     * an empty list.
     */
    public void persistUserPreference(ExtensionAssignment o) {

        TypedQuery<B1UserBinding> b1UsersQuery = getEntityManager()
                .createQuery(
                        "select u from B1UserBinding u where u.companydb.id = :companyDbId",
                        B1UserBinding.class);
        b1UsersQuery.setParameter("companyDbId", o.getCompanyDatabase().getId());
        List<B1UserBinding> b1Users = b1UsersQuery.getResultList();

        List<ExtensionUserPreference> ups = new ArrayList<ExtensionUserPreference>();

        for (B1UserBinding b1User : b1Users) {
            ExtensionUserPreference up = new ExtensionUserPreference();
            up.setExtensionAssignment(o);
            up.setUserBinding(b1User);
            up.setStartupMode("Default");
            getEntityManager().persist(up);
            ups.add(up);
        }
        o.setUserPreferences(ups);
    }

    /**
     * Returns the first assignment matching both deployment and company database, or null when
     * there is none.
     */
    public ExtensionAssignment getExtensionAssignment(ExtensionDeployment ed,
            CompanyDB companyDb) {
        TypedQuery<ExtensionAssignment> query = getEntityManager().createQuery(
                "select ea from ExtensionAssignment ea "
                        + "where ea.extensionDeployment = :deployment "
                        + "and ea.companyDatabase = :companyDatabase",
                ExtensionAssignment.class);
        query.setParameter("deployment", ed);
        query.setParameter("companyDatabase", companyDb);
        List<ExtensionAssignment> result = query.getResultList();
        if (result.size() > 0) {
            return result.get(0);
        }
        return null;
    }

    /**
     * Only the add-on type on a common database whose version compares below "882.072.09" returns
     * true; every other type or version leaves the company database untouched.
     */
    private boolean isNeedCompanyDatabaseUpdating(ExtensionAssignment assignment) {
        Extension ext = assignment.getExtensionDeployment().getExtension();
        String version = assignment.getExtensionDeployment().getCommonDatabase()
                .getVersion();
        if (ExtensionType.ADD_ON == ext.getExtensionType()
                && VersionUtility.compareVersion(version, "882.072.09") < 0) {
            return true;
        }
        return false;

    }

    /**
     * Returns true when any stored assignment already links this company database and deployment;
     * prePersist uses it to reject duplicates.
     */
    private boolean isExtensionAssignmentExist(ExtensionAssignment assignment) {
        TypedQuery<ExtensionAssignment> query = em
                .createQuery(
                        "select e from ExtensionAssignment e where e.companyDatabase = :companyDatabase and e.extensionDeployment = :deployment",
                        ExtensionAssignment.class);
        query.setParameter("companyDatabase", assignment.getCompanyDatabase())
                .setParameter("deployment", assignment.getExtensionDeployment());
        return !query.getResultList().isEmpty();
    }

}
