/*
 * Keeps a read-write and a read-only database login per company, each stored as a
 * CompanyDBCredential row. Creating a login generates a username and password, creates the login
 * on the server through an ExternalDatabaseClient, grants schema access, and only then persists
 * the row; replacing a login deletes the old row first. Rows go through the passed EntityManager
 * when it is an EntityManagerProxy, and through the injected DAO otherwise. Each server operation
 * opens its own client, connects to the system schema and disconnects in a finally block. The
 * service also drops logins, checks password expiry and recreates logins whose password must
 * change.
 */
package com.sap.businessone.sld.function;

import com.sap.businessone.dbconnection.ExternalDatabaseClient;
import com.sap.businessone.dbconnection.ExternalDatabaseClientFactory;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.producer.jpa.IdGenerator;
import com.sap.businessone.sld.dao.impl.CompanyDBCredentialDAOImpl;
import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.CompanyDBCredential;
import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.businessone.sld.taskframework.jpa.EntityManagerProxy;
import com.sap.businessone.sld.utils.DBCredentialHelper;
import com.sap.businessone.sld.utils.LogUtils;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DBLoginService {

	private final Logger logger = LoggerFactory
			.getLogger(DBLoginService.class);

	@Autowired
	private CompanyDBCredentialDAOImpl companyDBCredentialDAOImpl;
	
	/**
	 * Passes a null EntityManager, so every read and write in the call goes through the DAO.
	 */
	public Boolean addDBLogin(CompanyDB company, DBServerInstance dbserver, String commondbName) {
		return addDBLogin(company, dbserver, commondbName, null);
	}
	
	/**
	 * With no stored rows, both logins are created; otherwise updateCompanyDBCredential replaces
	 * the existing ones. Both branches set true, so a normal return always yields true and
	 * failures surface only as exceptions.
	 */
	public Boolean addDBLogin(CompanyDB company, DBServerInstance dbserver, String commondbName, EntityManager em) {
		Boolean isSuccess = true;
		List<CompanyDBCredential> companyDBCredentialList = companyDBCredentialDAOImpl.credentialsOfCompany(company, em);
		if(CollectionUtils.isEmpty(companyDBCredentialList)){
			addRWCompanyDBCredential(company, dbserver, commondbName, em, null);
			addROCompanyDBCredential(company, dbserver, commondbName, em, null);
			isSuccess = true;
		} else if(CollectionUtils.isNotEmpty(companyDBCredentialList)) {
			updateCompanyDBCredential(company, dbserver, commondbName, em, companyDBCredentialList);
			isSuccess = true;
		} else {
			isSuccess = false;
		}
		return isSuccess;
	}
	
	/**
	 * Deletes every stored credential of the company, then creates one RW and one RO login. Server
	 * accounts are created before the rows are persisted. Account failures are rethrown, so no
	 * rows are stored for a login that does not exist.
	 */
	public void addCompanyDBCredential(CompanyDB company, DBServerInstance dbserver, String commondbName, EntityManager em) {
		// With no EntityManager the DAO lookup is used; otherwise a JPQL query by company id runs
		// in the caller's EntityManager. The rows it returns are then removed through that same
		// EntityManager when it is a proxy.
		List<CompanyDBCredential> companyDBCredentialList = em == null
				? companyDBCredentialDAOImpl.credentialsOfCompany(company, em)
				: em.createQuery("SELECT c FROM CompanyDBCredential c WHERE c.companyDB.id=:id ", CompanyDBCredential.class)
				.setParameter("id", company.getId())
				.getResultList();
		if(companyDBCredentialList != null && CollectionUtils.isNotEmpty(companyDBCredentialList)) {
			for (CompanyDBCredential obj : companyDBCredentialList) {
				beforeAddCompanyDBCredential(company, obj, em);
			}
		}
		CompanyDBCredential rwCredential = new CompanyDBCredential();
		String companyRWUserName = DBCredentialHelper.generateDBUsername(company.getName(), false, dbserver.getServerType());
		String companyRWUserPassword = DBCredentialHelper.generateDBPassword(8, 128, dbserver.getServerType());
		// Each credential takes its own id from the shared IdGenerator, so the RW and RO rows
		// never share an id.
		rwCredential.setId(IdGenerator.getIdGenerator().getNextId(CompanyDBCredential.class));
		rwCredential.setCompanyDB(company);
		rwCredential.setUsername(companyRWUserName);
		rwCredential.setPassword(companyRWUserPassword);
		rwCredential.setReadonly(false);
		rwCredential.setLastupdate(new Date(System.currentTimeMillis()));
		
		CompanyDBCredential roCredential = new CompanyDBCredential();
		String companyROUserName = DBCredentialHelper.generateDBUsername(company.getName(), true, dbserver.getServerType());
		String companyROUserPassword = DBCredentialHelper.generateDBPassword(8, 128, dbserver.getServerType());
		roCredential.setId(IdGenerator.getIdGenerator().getNextId(CompanyDBCredential.class));
		roCredential.setCompanyDB(company);
		roCredential.setUsername(companyROUserName);
		roCredential.setPassword(companyROUserPassword);
		roCredential.setReadonly(true);
		roCredential.setLastupdate(new Date(System.currentTimeMillis()));
		createLoginAccount(dbserver, company.getName(), rwCredential, commondbName);
		createLoginAccount(dbserver, company.getName(), roCredential, commondbName);
		// The EntityManagerProxy check picks the persistence path; a plain EntityManager falls
		// back to the DAO, just as null does.
		if(em != null && em instanceof EntityManagerProxy) {
			em.persist(rwCredential);
			em.persist(roCredential);
		} else {
			companyDBCredentialDAOImpl.persist(rwCredential);
			companyDBCredentialDAOImpl.persist(roCredential);
		}	
	}
	
	/**
	 * When an old credential is given, only its stored row is deleted before the new RW login is
	 * made; nothing in this method drops that old login on the server.
	 */
	public void addRWCompanyDBCredential(CompanyDB company, DBServerInstance dbserver, String commondbName, EntityManager em, CompanyDBCredential credential) {
		if(credential != null) {
			beforeAddCompanyDBCredential(company, credential, em);
		}
		CompanyDBCredential rwCredential = new CompanyDBCredential();
		String companyRWUserName = DBCredentialHelper.generateDBUsername(company.getName(), false, dbserver.getServerType());
		String companyRWUserPassword = DBCredentialHelper.generateDBPassword(8, 128, dbserver.getServerType());
		rwCredential.setId(IdGenerator.getIdGenerator().getNextId(CompanyDBCredential.class));
		rwCredential.setCompanyDB(company);
		rwCredential.setUsername(companyRWUserName);
		rwCredential.setPassword(companyRWUserPassword);
		rwCredential.setReadonly(false);
		rwCredential.setLastupdate(new Date(System.currentTimeMillis()));
		
		// The row is persisted only after this call returns, since createLoginAccount throws
		// IllegalStateException on any failure.
		createLoginAccount(dbserver, company.getName(), rwCredential, commondbName);
		if(em != null && em instanceof EntityManagerProxy) {
			em.persist(rwCredential);
		} else {
			companyDBCredentialDAOImpl.persist(rwCredential);
		}
		
	}
	
	/**
	 * Same steps as the RW variant, but the login gets read-only access to the company schema
	 * alone, not to the common database.
	 */
	public void addROCompanyDBCredential(CompanyDB company, DBServerInstance dbserver, String commondbName, EntityManager em, CompanyDBCredential credential) {
		if(credential != null) {
			beforeAddCompanyDBCredential(company, credential, em);
		}
		CompanyDBCredential roCredential = new CompanyDBCredential();
		String companyROUserName = DBCredentialHelper.generateDBUsername(company.getName(), true, dbserver.getServerType());
		String companyROUserPassword = DBCredentialHelper.generateDBPassword(8, 128, dbserver.getServerType());
		roCredential.setId(IdGenerator.getIdGenerator().getNextId(CompanyDBCredential.class));
		roCredential.setCompanyDB(company);
		roCredential.setUsername(companyROUserName);
		roCredential.setPassword(companyROUserPassword);
		roCredential.setReadonly(true);
		roCredential.setLastupdate(new Date(System.currentTimeMillis()));
		createLoginAccount(dbserver, company.getName(), roCredential, commondbName);
		if(em != null && em instanceof EntityManagerProxy) {
			em.persist(roCredential);
		} else {
			companyDBCredentialDAOImpl.persist(roCredential);
		}
		
	}
	
	/**
	 * Under a proxy the entity is looked up again by id, because JPA remove needs a managed
	 * instance and the given one may be detached. If find returns null, remove throws
	 * IllegalArgumentException under JPA.
	 */
	public void beforeAddCompanyDBCredential(CompanyDB company, CompanyDBCredential credential, EntityManager em) {
		if(credential != null) {
			if(em != null && em instanceof EntityManagerProxy) {
				CompanyDBCredential companyDBCredential = em.find(CompanyDBCredential.class, credential.getId());
				em.remove(companyDBCredential);
			} else {
				companyDBCredentialDAOImpl.delete(credential);
			}
			
		}
	}
	
	/**
	 * Rows are split by their readonly flag; with several rows of one kind the last wins and only
	 * that one is replaced. A kind with no row stays null, so its login is created without
	 * deleting anything. Example: [RW1, RO1] replaces both, while [RO1] deletes RO1 and creates a
	 * new RW and a new RO login.
	 */
	public void updateCompanyDBCredential(CompanyDB company, DBServerInstance dbserver, String commondbName, EntityManager em, List<CompanyDBCredential> companyDBCredentialList) {
		CompanyDBCredential roCredential = null;
		CompanyDBCredential rwCredential = null;
		for(CompanyDBCredential obj : companyDBCredentialList) {
			if(obj.getReadonly()) {
				roCredential = obj;
			} else {
				rwCredential = obj;
			}
		}
		addRWCompanyDBCredential(company, dbserver, commondbName, em, rwCredential);
		addROCompanyDBCredential(company, dbserver, commondbName, em, roCredential);
	}
	
	
	/**
	 * dbName is the company name, used as the schema to grant on. Read-only logins get RO access
	 * to that schema only; RW logins get RW access to it and to commondbName.
	 */
	private void createLoginAccount(DBServerInstance dbserver, String dbName,
			CompanyDBCredential credential, String commondbName) {
		if( logger.isDebugEnabled()) {
			logger.debug(String.format("Start to creat DB user[%s] for company[%s] on DB instance[%s] ", credential.getUsername(), dbName, dbserver.getName()));
		}
		
		ExternalDatabaseClient client = ExternalDatabaseClientFactory
				.createExternalDatabaseClient(dbserver.getServerType());
		try {			
			
			connectToDbServer(client, dbserver);
			client.createDbLogin(credential.getUsername(), credential.getPassword());
			if(credential.getReadonly()) {
				client.grantROAccessOnSchema(credential.getUsername(),
						dbName);
				
			} else {
				client.grantRWAccessOnSchema(credential.getUsername(),
						dbName);
				client.grantRWAccessOnSchema(credential.getUsername(),
						commondbName);
			}
			
		} catch (Throwable e) {
			// Failures are logged and rethrown so the caller does not store the credential
			logger.error(LogUtils.getCurMethod() + "creat login account failed::",
					e);
			throw new IllegalStateException("creat login account failed", e);
		} finally {
			try {
				// Disconnect errors are only logged, so they cannot replace the
				// IllegalStateException thrown above.
				client.disconnect();
			} catch (Throwable e) {
				logger.warn(LogUtils.getCurMethod() + "disconnect failed::", e);
			}
		}
	}
	
    /**
     * Sets the password by calling createDbLogin with the new value. SQLException propagates to
     * the caller, and since disconnect here is unguarded, its failure replaces any earlier
     * exception.
     */
    protected void changeDBUserPassword(DBServerInstance dbServerInstance,
            String username, String password) throws SQLException {
        ExternalDatabaseClient client = ExternalDatabaseClientFactory.createExternalDatabaseClient(dbServerInstance
                .getServerType());
        try {
            connectToDbServer(client, dbServerInstance);
            client.createDbLogin(username, password);
        } finally {
            client.disconnect();
        }
    }

	/**
	 * Every Exception is logged and swallowed, so the caller gets no signal that the refresh
	 * failed.
	 */
	public void refreshDBPassword(CompanyDB company,DBServerInstance dbserver, CompanyDBCredential credential, String commondbName, EntityManager em) {
		
		ExternalDatabaseClient client = ExternalDatabaseClientFactory
				.createExternalDatabaseClient(dbserver.getServerType());
		try {
			connectToDbServer(client, dbserver);
			// Password expired: drop the login and its credential, re-add logins once none remain
			if (client.isDbLoginPasswordChangeNeeded(credential.getUsername())) {
				client.removeDbLogin(credential.getUsername());
				if(em != null && em instanceof EntityManagerProxy) {
					// The passed instance is removed directly here, unlike
					// beforeAddCompanyDBCredential, which first looks it up by id.
					em.remove(credential);
				} else {
					companyDBCredentialDAOImpl.delete(credential);
				}
				// The list is read again after the delete, and new logins are added only when no
				// row is left. Example: if the RW password expires while the RO row remains,
				// nothing is recreated until the RO login is refreshed too; then addDBLogin
				// creates both.
				List<CompanyDBCredential> companyDBCredentialList = companyDBCredentialDAOImpl.credentialsOfCompany(company, em);
				if(CollectionUtils.isEmpty(companyDBCredentialList)) {
					addDBLogin(company, dbserver, commondbName,em);
				}
			}
		} catch (Exception e) {
			logger.warn(LogUtils.getCurMethod() + "refresh DB password failed::", e);
		} finally {
			try {
				client.disconnect();
			} catch (SQLException e) {
				logger.warn(LogUtils.getCurMethod() + "disconnect failed::", e);
			}
		}
	}


	public int removeDBAccount(final String dbName, final DBServerInstance dbserver, final String loginName) {
		return removeDBAccount(dbName, dbserver, loginName, false);
	}
	
	/**
	 * With duplicate set, only access on dbName is revoked, and the login and its common-schema
	 * grants remain. Otherwise access on the common schema is revoked too and the login is
	 * dropped.
	 */
	public int removeDBAccount(final String dbName, final DBServerInstance dbserver, final String loginName, Boolean duplicate) {
		logger.info("Begin deleteDatabaseLogin...");
		ExternalDatabaseClient client = ExternalDatabaseClientFactory
				.createExternalDatabaseClient(dbserver.getServerType());
		try {
			connectToDbServer(client, dbserver);
			if (duplicate) {
				client.revokeAccessOnSchema(loginName, dbName);
			} else {
				client.revokeAccessOnSchema(loginName, dbName);
				// The common schema name depends on the server type: types starting with "HANA"
				// use SBOCOMMON, all others SBO-COMMON.
				if (dbserver.getServerType().startsWith("HANA")) {
					client.revokeAccessOnSchema(loginName, "SBOCOMMON");
				} else {
					client.revokeAccessOnSchema(loginName, "SBO-COMMON");

				}
				client.removeDbLogin(loginName);
			}
			
		} catch (Exception e) {
			logger.error(LogUtils.getCurMethod() + "::", e);
			// Any failure is logged and rethrown as ODataServiceException code 808, with loginName
			// as its message argument.
			throw new ODataServiceException(808, e, new Object[]{loginName});
		} finally { 
			try {
				client.disconnect();
			} catch (SQLException e) {
				logger.warn(LogUtils.getCurMethod() + "disconnect failed::", e);
			}
		}
		logger.info("End deleteDatabaseLogin");
		// 0 is the only value returned; failures are reported by the exception above.
		return 0;
	}

	public Boolean isPasswordExpired(DBServerInstance dbserver, CompanyDBCredential credential) {
		ExternalDatabaseClient client = ExternalDatabaseClientFactory
				.createExternalDatabaseClient(dbserver.getServerType());
		try {
			connectToDbServer(client, dbserver);
			// The finally block still disconnects after this value is returned.
			Boolean isPwdChangeNeeded = client.isDbLoginPasswordChangeNeeded(credential.getUsername());
			
			return isPwdChangeNeeded;

		} catch (SQLException e) {
			// Only SQLException is caught here and then falls through to false, so false means
			// either not expired or the check failed. Other exceptions propagate.
			logger.error(LogUtils.getCurMethod() + "password expiration check failed::", e);
		} finally {
			try {
				client.disconnect();
			} catch (SQLException e) {
				logger.warn(LogUtils.getCurMethod() + "disconnect failed::", e);
			}

		}
		return false;
	}
	
	/**
	 * All server operations in this class connect through this helper to the system schema.
	 */
	private void connectToDbServer(ExternalDatabaseClient client, DBServerInstance dbserver)
			throws SQLException {
		client.connectToSystemSchema(dbserver);
	}
}
