/*
 * Spring repository built on the generic DAO that adds two JPQL reads of DKey: one by GUID and one
 * for all keys.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.sld.model.DKey;
import com.sap.odataframework.dao.GenericDAOImpl;

import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * DAO of the dynamic keys, which are looked up by their GUID.
 */
@Repository("DKeyDAO")
public class DKeyDAOImpl extends GenericDAOImpl<DKey> {

	/**
	 * Returns the key with the GUID, or null if there is none.
	 */
	public DKey get(String guid) {
		List<DKey> keys = getEntityManager().createQuery("SELECT k FROM DKey k WHERE k.guid=:guid", DKey.class)
				.setParameter("guid", guid).getResultList();
		// An empty result maps to null. If several rows share the GUID, the first one returned is
		// used, and the query sets no order.
		if (keys.isEmpty()) {
			return null;
		}
		return keys.get(0);
	}

	public List<DKey> getAll() {
		// Loads every key with no filter or order; an empty table gives an empty list.
		return getEntityManager().createQuery("SELECT k FROM DKey k", DKey.class).getResultList();
	}
}
