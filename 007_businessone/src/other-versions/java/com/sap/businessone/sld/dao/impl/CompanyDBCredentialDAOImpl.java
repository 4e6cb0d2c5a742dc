/*
 * Supplies the database login for a company database according to the company's credential level,
 * creating database users on demand and rotating their passwords when they get too old.
 * getAndUpdateCredentialByCredentialLevel is the entry point: retrieveCredentialByCredentialLevel
 * either builds an unsaved credential from the server instance's own accounts or looks up a stored
 * one by generated username. A missing stored credential is created under a lock, and every stored
 * credential then passes performCredentialLifetimeChecking, which reads the expiration period and
 * calls updateDBCredential. The static lock serializes both user creation and password rotation.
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
import com.sap.businessone.sld.utils.DBCredentialHelper;
import com.sap.odataframework.dao.GenericDAOImpl;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.persistence.EntityManager;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("CompanyDBCredentialDAO")
public class CompanyDBCredentialDAOImpl extends GenericDAOImpl<CompanyDBCredential> {
	private final Logger logger = LoggerFactory.getLogger(CompanyDBCredentialDAOImpl.class);

	/**
	 * Static, so it is shared by every instance of this DAO in the JVM, not just this bean.
	 */
	private static Lock lock = new ReentrantLock();

	@Autowired
	private com.sap.businessone.sld.dao.impl.SecurityConfigDAOImpl configDAO;

	@Override
	public void persist(CompanyDBCredential credential) {
		em.persist(credential);
	}

	@Override
	public CompanyDBCredential merge(CompanyDBCredential credential) {
		return em.merge(credential);
	}

	/***
	 * When required, update DB password due to overtime
	 * 
	 * @param dbserver
	 * @param cred
	 * @param lifetime password lifetime in days; no update when not positive
	 * @throws SQLException
	 */
	public void updateDBCredential(DBServerInstance dbserver, CompanyDBCredential cred, int lifetime)
			throws SQLException {
		// A zero or negative lifetime turns rotation off entirely.
		if (lifetime <= 0) {
			return;
		}
		Date today = new Date(System.currentTimeMillis());
		Date lastUpdated = cred.getLastupdate();
		// Age is counted in whole days by integer division of the millisecond gap by 86,400,000;
		// for example, a gap of 10.5 days gives 10, which rotates for lifetime 10 but not for 11,
		// and a null last update always rotates.
		if (lastUpdated == null || (today.getTime() - lastUpdated.getTime()) / (1000 * 60 * 60 * 24) >= lifetime) {
			if (logger.isDebugEnabled()) {
				logger.debug("Update DB password due to overtime");
			}
			try {
				lock.lock();

				String password = DBCredentialHelper.generateDBPassword(8, 32);
				// Regenerates until the new password differs from the current one, so a rotation
				// always changes it.
				while (password.equals(cred.getPassword())) {
					password = DBCredentialHelper.generateDBPassword(8, 32);
				}
				cred.setLastupdate(today);
				DBUserOperation dbUserOperation = DBOperationFactory.createDBUserOperation(dbserver);
				// The password of the real database user is changed here; the stored password is
				// replaced and persisted only after this call returns.
				dbUserOperation.updateDBUserPassword(dbserver, cred.getUsername(), password);
				cred.setPassword(password);
				em.persist(cred);
			} finally {
				lock.unlock();
			}
		}
	}

	/**
	 * Matches on the username generated from company, B1 user and readonly flag, so passing null
	 * as b1username finds the company-wide credential; returns the first match or null.
	 */
	public CompanyDBCredential credentialOfB1UserOnCompany(String b1username, CompanyDB company, boolean readonly) {
		List<CompanyDBCredential> rs = em.createQuery(
				"SELECT c FROM CompanyDBCredential c WHERE c.companyDB.id=:id  AND c.username=:username AND c.readonly=:readonly",
				CompanyDBCredential.class).setParameter("id", company.getId())
				.setParameter("username", DBCredentialHelper.generateDBUsername(company, b1username, readonly))
				.setParameter("readonly", readonly).getResultList();

		if (CollectionUtils.isEmpty(rs)) {
			return null;
		}
		return rs.get(0);
	}

	/**
	 * Uses the caller's EntityManager when given, falling back to this DAO's own; CompanyDBDaoImpl
	 * passes its own so the results belong to its persistence context.
	 */
	public List<CompanyDBCredential> credentialsOfCompany(CompanyDB company, EntityManager entityManager) {
		EntityManager tempEm = entityManager;
		if (tempEm == null) {
			tempEm = this.em;
		}
		List<CompanyDBCredential> rs = tempEm
				.createQuery("SELECT c FROM CompanyDBCredential c WHERE c.companyDB.id=:id ",
						CompanyDBCredential.class)
				.setParameter("id", company.getId()).getResultList();

		return rs;
	}

	private CompanyDBCredential retrieveCredentialByCredentialLevel(DBServerInstance dbServerInstance,
			CompanyDB companyDB, String b1user, boolean readonly) {
		CompanyDBCredential cred = null;

		// Level 0 returns a fresh, unsaved credential; level 1 shares one credential per company
		// and readonly flag; any other level looks up a per-B1-user credential.
		if (isDefaultCredentialLevel(companyDB.getCredentialLevel())) {
			return retrieveCredential4DefaultCredentialLevel(dbServerInstance, readonly);
		}

		if (companyDB.getCredentialLevel() == 1) {
			cred = credentialOfB1UserOnCompany(null, companyDB, readonly);
		} else {
			cred = credentialOfB1UserOnCompany(b1user, companyDB, readonly);
		}

		return cred;
	}

	private CompanyDBCredential createAndPersistCompanyDBCredential(DBServerInstance dbServerInstance,
			CompanyDB companyDB, String b1user, boolean readonly) {
		// Creates the database user, grants privileges on the company database and on the server
		// instance's first common database, then persists the credential; any failure is logged
		// and rethrown as ODataServiceException 807 carrying the username.
		DBUserOperation dbOperation = DBOperationFactory.createDBUserOperation(companyDB.getDbSvrInstance());
		CommonDB commonDB = (CommonDB) dbServerInstance.getCommonDBs().get(0);

		CompanyDBCredential cred = new CompanyDBCredential();
		cred.setId(IdGenerator.getIdGenerator().getNextId(CompanyDBCredential.class));
		cred.setPassword(DBCredentialHelper.generateDBPassword(8, 32));
		cred.setLastupdate(new Date(System.currentTimeMillis()));
		cred.setReadonly(readonly);
		cred.setCompanyDB(companyDB);

		// Only level 2 with a non-empty B1 user gets a per-user name; every other case uses the
		// company-wide name.
		if (companyDB.getCredentialLevel() == 2
				&& !StringUtils.isEmpty(b1user)) {
			cred.setUsername(DBCredentialHelper.generateDBUsername(companyDB, b1user, readonly));
		} else {
			cred.setUsername(DBCredentialHelper.generateDBUsername(companyDB, null, readonly));
		}

		try {
			dbOperation.createDBUser(dbServerInstance, cred.getUsername(), cred.getPassword());
			dbOperation.grantDBUserPriviledge(dbServerInstance, companyDB.getName(), cred.getUsername(),
					cred.getPassword(), cred.getReadonly(), false);
			dbOperation.grantDBUserPriviledge(dbServerInstance, commonDB.getName(), cred.getUsername(),
					cred.getPassword(), cred.getReadonly(), true);

			persist(cred);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new ODataServiceException(807,
					cred.getUsername(), e);
		}

		if (logger.isDebugEnabled()) {
			logger.debug(String.format("The new created credential for company DB [%s] is %s", companyDB.getName(),
					cred.toString()));
		}
		return cred;
	}

	private boolean isDefaultCredentialLevel(int credLevel) {
		if (credLevel == 0) {
			return true;
		}
		return false;
	}

	/**
	 * The id is 0 and nothing is persisted; the login is the server instance's read-only account
	 * or its main account.
	 */
	private CompanyDBCredential retrieveCredential4DefaultCredentialLevel(DBServerInstance dbServerInstance,
			boolean readonly) {
		CompanyDBCredential cred = new CompanyDBCredential();
		cred.setId(0);
		cred.setLastupdate(new Date(System.currentTimeMillis()));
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

	private void performCredentialLifetimeChecking(DBServerInstance dbServerInstance, CompanyDBCredential cred) {
		// The expiration period is stored as text and parsed here, so a non-numeric value throws
		// NumberFormatException; an SQLException from rotation becomes ODataServiceException 806.
		Integer t = Integer.parseInt(configDAO.get(SecurityConfigDAOImpl.ConfigOption.DB_PASSWORD_EXPIRATION_PERIOD)
				.getValue());
		try {
			updateDBCredential(dbServerInstance, cred, t);
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
			throw new ODataServiceException(806, e);
		}
	}

	public CompanyDBCredential getAndUpdateCredentialByCredentialLevel(CompanyDB companyDB, String b1user,
			boolean readonly) {
		DBServerInstance dbServerInstance = companyDB.getDbSvrInstance();
		CompanyDBCredential cred = retrieveCredentialByCredentialLevel(dbServerInstance, companyDB, b1user, readonly);

		// Default-level credentials come from the server instance and skip both creation and
		// lifetime checking.
		if (isDefaultCredentialLevel(companyDB.getCredentialLevel())) {
			return cred;
		}

		if (cred == null) {
			try {
				lock.lock();

				// Looked up again under the lock so that a concurrent caller who created the
				// credential after the first lookup is found, instead of a second database user
				// being created.
				cred = retrieveCredentialByCredentialLevel(dbServerInstance, companyDB, b1user, readonly);
				if (cred == null) {
					cred = createAndPersistCompanyDBCredential(dbServerInstance, companyDB, b1user, readonly);
				}
			} finally {
				lock.unlock();
			}
		}

		// Every stored credential, found or new, is checked; a freshly created one has a last
		// update of now, so its age is 0 days and it is not rotated for any positive lifetime.
		performCredentialLifetimeChecking(dbServerInstance, cred);

		return cred;
	}
}
