/*
 * Stores archived component detection logs through the shared entity manager; an extra `persist`
 * overload also writes live `ComponentDetectionLog` entities through this same repository.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.sld.model.ArchivedComponentDetectionLog;
import com.sap.businessone.sld.model.ComponentDetectionLog;
import com.sap.odataframework.dao.GenericDAOImpl;

import org.springframework.stereotype.Repository;

@Repository("ArchivedComponentDetectionLogs")
public final class ArchivedComponentDetectionLogsDaoImpl extends GenericDAOImpl<ArchivedComponentDetectionLog> {

	/**
	 * Overload that takes the live log type, so a caller holding this repository can write a live
	 * entry in the same persistence context as its archived copy.
	 */
	public void persist(ComponentDetectionLog instance) {
		em.persist(instance);
	}

	@Override
	public void persist(ArchivedComponentDetectionLog instance) {
		em.persist(instance);
	}

	@Override
	public ArchivedComponentDetectionLog merge(ArchivedComponentDetectionLog instance) {
		return em.merge(instance);
	}
}
