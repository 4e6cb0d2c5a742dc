/*
 * Reads and writes BackupService entities: lists all of them, finds one by ID, by link, or by its
 * logical machine's hostname, and logs additions and deletions. The hostname lookup loads every
 * service and compares hostnames case-insensitively. It returns the first match or null. The
 * database-instance lookup reuses it with the instance machine's getHostnameOnly value.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.sld.model.BackupService;
import com.sap.businessone.sld.model.DBServerInstance;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

@Repository("BackupServiceDAO")
public class BackupServiceDaoImpl extends ServiceProviderGenericDaoImpl<BackupService> {
	private final Logger logger = LoggerFactory.getLogger(BackupServiceDaoImpl.class);
	
	public BackupServiceDaoImpl() {
		registerDuplicationErrorCode(BackupService.class.getCanonicalName(), 20009);
	}
	
	public List<BackupService> getBackupServices() {
		return em.createQuery("SELECT b FROM BackupService b", BackupService.class)
				.getResultList();
	}
	
	/**
	 * Scans the full list in memory rather than querying by hostname; the cost grows with the
	 * number of backup services.
	 */
	public BackupService getBackupServiceByHostname(String hostname) {
		List<BackupService> backupServiceList = this.getBackupServices();
		for(BackupService bs : backupServiceList) {
			String bsHostname = bs.getLogicalMachine().getHostname();
			if(bsHostname.equalsIgnoreCase(hostname)) {
				return bs;
			}
		}
		return null;
	}
	
	/**
	 * Because getSingleResult is used, this throws when no row or more than one row matches,
	 * unlike the list lookups.
	 */
	public BackupService getBackupServiceByID(int ID) {
		return em.createQuery("SELECT b FROM BackupService b where b.id=:id", BackupService.class)
				.setParameter("id", ID)
				.getSingleResult();
	}
	
	public List<BackupService> getBackupServicesByLink(String link) {
		return em.createQuery("SELECT b FROM BackupService b where b.link=:link", BackupService.class)
				.setParameter("link", link)
				.getResultList();
	}
	
	/**
	 * Returns null for a null instance without loading any services.
	 */
	public BackupService getBackupServiceByDBInstance(DBServerInstance dbSvrInstance) {
		return dbSvrInstance != null ? this
				.getBackupServiceByHostname(dbSvrInstance.getLogicalMachine().getHostnameOnly()) : null;
	}
	
	@Override
	public void persist(BackupService instance) {
		super.persist(instance);
		logger.warn("a new backup service id:{} name:{} is added successfully.", instance.getId(), instance.getName());
	}

	@Override
	public void delete(BackupService backupService) {
		// Removes the entity through the entity manager directly rather than through the base
		// class delete.
		em.remove(backupService);
		logger.warn("a backup service id:{} name:{} is deleted successfully.", backupService.getId(), backupService.getName());
	}
}
