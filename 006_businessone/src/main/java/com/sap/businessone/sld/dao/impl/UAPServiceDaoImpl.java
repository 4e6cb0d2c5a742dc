/*
 * Data access for UAPService entries. Duplicates are registered to report code 20007, a delete
 * removes the service's detail rows first, and two queries list either all services or those on a
 * given logical machine hostname.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.sld.model.UAPService;

import java.util.List;

import javax.persistence.TypedQuery;

import org.springframework.stereotype.Repository;

@Repository("UAPServiceDAO")
public class UAPServiceDaoImpl extends ServiceProviderGenericDaoImpl<UAPService> {
	
	public UAPServiceDaoImpl() {
         registerDuplicationErrorCode(UAPService.class.getCanonicalName(), 20007);
	}

	@Override
	public void delete(UAPService medbSvc) {
		removeBindDetailInfo(medbSvc);
		super.delete(medbSvc);
	}

	private void removeBindDetailInfo(UAPService medbSvc) {
		// Bulk JPQL delete of the UAPServiceDetail rows whose service is this one, run before the
		// service itself is deleted.
		em.createQuery("delete from UAPServiceDetail md where md.service = :uapService")
		.setParameter("uapService", medbSvc).executeUpdate();

	}

	public List<UAPService> getUAPServices() {
		TypedQuery<UAPService> query = getEntityManager().createQuery
        ("select mbs from UAPService mbs", UAPService.class);		
		return query.getResultList();
	}
	
	public List<UAPService> getUAPServices(String hostname) {
		TypedQuery<UAPService> query = getEntityManager().createQuery
        ("select mbs from UAPService mbs where mbs.logicalMachine.hostname = :hostname", UAPService.class)
		.setParameter("hostname", hostname);		
		return query.getResultList();
	}
}
