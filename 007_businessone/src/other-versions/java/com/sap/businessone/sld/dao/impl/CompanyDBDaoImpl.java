/*
 * Stores company database records through JPA and adds side effects to the standard operations.
 * persist fills in a missing localization unless the company is being restored. delete removes the
 * company's credentials in the same EntityManager, deletes and flushes the company, and then runs
 * drop-database validation using names read beforehand. The lookups by server instance, name or id
 * return null or an empty list when nothing matches.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.dboperation.CompanyDBOperationHelper;
import com.sap.businessone.sld.function.CompanyDBService;
import com.sap.businessone.sld.function.DBLoginService;
import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.CompanyDBCredential;
import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.businessone.sld.utils.BaseUserManager;
import com.sap.odataframework.dao.GenericDAOImpl;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;

@Repository("CompanyDBDAO")
public class CompanyDBDaoImpl extends GenericDAOImpl<CompanyDB> {
	private final Logger logger = LoggerFactory.getLogger(CompanyDBDaoImpl.class);

	@Autowired
	private CompanyDBOperationHelper companyHelper;

	@Autowired
	private CompanyDBService companydbservice;

	@Autowired
	private CompanyDBCredentialDAOImpl credentialDAO;

	@Autowired
	@Qualifier("BaseUserManagerService")
	private BaseUserManager userManager;

	@Autowired
	private DBLoginService dbloginService;

	/**
	 * Add new company into database.
	 */
	@Override
	public void persist(CompanyDB companydb) {
		// Localization is resolved only when it is absent and the backup status is null or
		// anything other than the RESTORING status name, so a restored company is saved with a
		// null localization.
		if (companydb.getLocalization() == null) {

			/* resolve the localization unless the company is being restored. */
			if (companydb.getBackupStatus() == null
					|| (companydb.getBackupStatus() != null && !companydb.getBackupStatus()
							.equals(CompanyDB.BACKUP_STATUS.RESTORING.getStatusName()))) {

				companydb.setLocalization(companyHelper.getCompanyDBLocation(companydb));
			}
		}
		super.persist(companydb);
	}

	/**
	 * Remove company from database, together with its credentials.
	 */
	@Override
	public void delete(CompanyDB companydb) {
		// Credentials reference the company through companyDB, so they are removed first in the
		// same persistence context.
		cleanCredential(companydb);

		// Both names are read while the entity is still managed, because validation runs only
		// after the delete.
		String instanceName = companydb.getDbSvrInstance().getName();
		String databaseName = companydb.getName();

		super.delete(companydb);
		// Flush sends the credential and company removals to the database before the drop
		// validation runs.
		em.flush();

		companydbservice.DropDatabaseValidation(instanceName, databaseName);
	}

	/**
	 * Modify company in database.
	 */
	@Override
	public CompanyDB merge(CompanyDB instance) {
		return super.merge(instance);
	}

	public List<CompanyDB> companiesOnDB(DBServerInstance dbInstace) {
		List<CompanyDB> companies = em
				.createQuery("SELECT c FROM CompanyDB c WHERE c.dbSvrInstance.id=:id", CompanyDB.class)
				.setParameter("id", dbInstace.getId()).getResultList();
		return companies;
	}

	/**
	 * Returns the first company with this name on the instance, or null when none exists.
	 */
	public CompanyDB companyOnDB(DBServerInstance dbInstance, String name) {
		List<CompanyDB> companies = em
				.createQuery("SELECT c FROM CompanyDB c WHERE c.dbSvrInstance.id=:id AND c.name=:name",
						CompanyDB.class)
				.setParameter("id", dbInstance.getId()).setParameter("name", name).getResultList();

		if (CollectionUtils.isEmpty(companies)) {
			return null;
		}

		return companies.get(0);
	}

	protected void cleanCredential(CompanyDB company) {
		// Passing this DAO's own EntityManager keeps the loaded credentials managed here, which
		// em.remove requires.
		List<CompanyDBCredential> credentials = credentialDAO.credentialsOfCompany(company, em);
		for (CompanyDBCredential one : credentials) {
			em.remove(one);
		}
	}

	/**
	 * Returns null rather than throwing when the id is unknown.
	 */
	public CompanyDB queryCompanyDBbyId(Integer id) {
		List<CompanyDB> rs = em.createQuery("select c from CompanyDB c where c.id=:id", CompanyDB.class)
				.setParameter("id", id).getResultList();
		if (CollectionUtils.isEmpty(rs)) {
			return null;
		}
		return rs.get(0);
	}
}
