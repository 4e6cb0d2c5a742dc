/*
 * Looks up backup services and matches them to hosts through their logical machine hostname;
 * deletion goes straight through the entity manager.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.sld.model.BackupService;
import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.odataframework.dao.GenericDAOImpl;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

@Repository("BackupServiceDAO")
public class BackupServiceDaoImpl extends GenericDAOImpl<BackupService> {

	private final Logger logger = LoggerFactory.getLogger(BackupServiceDaoImpl.class);
	
	public List<BackupService> getBackupServices() {
		List<BackupService> backupServices = em.createQuery(
				"SELECT b FROM BackupService b", BackupService.class)
				.getResultList();
		return backupServices;
	}

	/**
	 * Loads every service and compares hostnames case-insensitively in memory; the first match
	 * wins, and null means no match.
	 */
	public BackupService getBackupServiceByHostname(String hostname) {
		List<BackupService> backupServiceList = getBackupServices();
		
		for ( BackupService bs : backupServiceList ) {
			String bsHostname = bs.getLogicalMachine().getHostname();
			if (bsHostname.equalsIgnoreCase(hostname)) {
				return bs;
			}
		}
		return null;
	}
	
	/**
	 * Matches on the instance's hostname-only form and returns null for a null instance.
	 */
	public BackupService getBackupServiceByDBInstance(DBServerInstance dbSvrInstance) {
		return (dbSvrInstance != null ? getBackupServiceByHostname(dbSvrInstance.getLogicalMachine().getHostnameOnly()) : null);
	}

	@Override
	public void delete(BackupService backupService) {
		// Removes the entity with em.remove directly instead of the inherited delete.
		em.remove(backupService);
	}
	
}
