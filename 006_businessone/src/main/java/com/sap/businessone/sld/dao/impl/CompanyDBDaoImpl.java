/*
 * Manages company database records through JPA. Before persisting it fills in a missing
 * localization. Deleting a company first removes its stored credentials, then runs drop validation
 * after the delete is flushed. It also looks companies up by server instance, id or name.
 * updateStatus writes a status value into the company database's own CINF table through a
 * separately created entity manager.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.dboperation.CompanyDBOperationHelper;
import com.sap.businessone.sbo.entitymanager.SBOEntityManagerFactory;
import com.sap.businessone.sbo.entitymanager.SBOEntityProfile;
import com.sap.businessone.sld.function.CompanyDatabaseService;
import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.CompanyDBCredential;
import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.businessone.sld.system.SystemGlobalSetting;
import com.sap.odataframework.dao.GenericDAOImpl;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("CompanyDBDAO")
public final class CompanyDBDaoImpl extends GenericDAOImpl<CompanyDB> {
    @Autowired
    private CompanyDBOperationHelper companyHelper;
    @Autowired
    private CompanyDatabaseService companydbservice;
    @Autowired
    private CompanyDBCredentialDAOImpl credentialDAO;

    @Override
    public void persist(CompanyDB companydb) {
        // Localization is derived only when it is unset. On premise it is skipped while the backup
        // status is RESTORING; in other deployments it is always derived.
        if (companydb.getLocalization() == null) {
            if (SystemGlobalSetting.isOnPremise()) {
                String status = companydb.getBackupStatus();
                if (status == null || !status.equals(CompanyDB.BACKUP_STATUS.RESTORING.getStatusName()))
                    companydb.setLocalization(companyHelper.getCompanyDBLocation(companydb));
            } else {
                companydb.setLocalization(companyHelper.getCompanyDBLocation(companydb));
            }
        }

        super.persist(companydb);
    }

    @Override
    public void delete(CompanyDB companydb) {
        // Credentials are removed through this DAO's own em, so their removal and the company's
        // delete run in the same persistence context.
        cleanCredential(companydb);

        // Instance and database names are captured before the entity is deleted, because drop
        // validation still needs them.
        String instanceName = companydb.getDbSvrInstance().getName();
        String databaseName = companydb.getName();

        super.delete(companydb);
        // The flush sends the delete statements before DropDatabaseValidation runs.
        em.flush();
        companydbservice.DropDatabaseValidation(instanceName, databaseName);
    }

    @Override
    public CompanyDB merge(CompanyDB instance) {
        return super.merge(instance);
    }

    public List<CompanyDB> companiesOnDB(DBServerInstance dbInstace) {
        List<CompanyDB> companies =
                em.createQuery("SELECT c FROM CompanyDB c WHERE c.dbSvrInstance.id=:id", CompanyDB.class)
                        .setParameter("id", dbInstace.getId()).getResultList();

        return companies;
    }

    public CompanyDB companyOnDB(DBServerInstance dbInstance, String name) {
        List<CompanyDB> companies =
                em.createQuery("SELECT c FROM CompanyDB c WHERE c.dbSvrInstance.id=:id AND c.name=:name", CompanyDB.class)
                        .setParameter("id", dbInstance.getId()).setParameter("name", name).getResultList();

        // Returns the first matching company, or null when none exists.
        return CollectionUtils.isEmpty(companies) ? null : companies.get(0);
    }

    protected void cleanCredential(CompanyDB company) {
        List<CompanyDBCredential> credentials = credentialDAO.credentialsOfCompany(company, em);

        for (CompanyDBCredential one : credentials) {
            em.remove(one);
        }
    }

    public CompanyDB queryById(Integer id) {
        List<CompanyDB> rs =
                em.createQuery("select c from CompanyDB c where c.id=:id", CompanyDB.class).setParameter("id", id)
                        .getResultList();
        return CollectionUtils.isEmpty(rs) ? null : rs.get(0);
    }

    /**
     * Matches the name across all server instances, so with duplicate names on different servers
     * the first result returned is used.
     */
    public CompanyDB queryByName(String name) {
        List<CompanyDB> rs =
                em.createQuery("select c from CompanyDB c where c.name=:name", CompanyDB.class).setParameter("name", name)
                        .getResultList();
        return CollectionUtils.isEmpty(rs) ? null : rs.get(0);
    }

    /**
     * Sets CompanySta in every row of the company database's CINF table. The entity manager and
     * its factory are created for this call only, so both are closed afterwards. A transaction
     * still active after a failure is rolled back before closing.
     */
    public void updateStatus(CompanyDB company, String value) {
        EntityManager manager =
                SBOEntityManagerFactory.createEntityManager(SBOEntityProfile.CompanyEntityProfile, company.getDbSvrInstance(),
                        company.getName());
        EntityManagerFactory factory = manager.getEntityManagerFactory();
        try {
            manager.getTransaction().begin();

            manager.createNativeQuery("update CINF set \"CompanySta\" = ?1").setParameter(1, value).executeUpdate();

            manager.getTransaction().commit();
        } finally {
            try {
                if (manager.getTransaction().isActive()) {
                    manager.getTransaction().rollback();
                }
            } finally {
                manager.close();
                factory.close();
            }
        }
    }
}
