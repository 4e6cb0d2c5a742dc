/*
 * Manages mobile services and registers duplicate error code 20002. delete first runs a bulk JPQL
 * delete on the MobileServiceDetail rows bound to the service, then deletes the service, so no
 * detail row is left referring to it; persist and delete both log at warn level afterwards.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.sld.model.MobileService;

import java.util.List;

import javax.persistence.TypedQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

@Repository("MobileServiceDAO")
public class MobileServiceDaoImpl extends ServiceProviderGenericDaoImpl<MobileService> {
	private final Logger logger = LoggerFactory.getLogger(MobileServiceDaoImpl.class);

	public MobileServiceDaoImpl() {
		super();
		registerDuplicationErrorCode(MobileService.class.getCanonicalName(), 20002);
	}

	@Override
	public void persist(MobileService instance) {
		super.persist(instance);
		logger.warn("a MobileService id:{} name:{} is added successfully.", instance.getId(), instance.getName());
	}

	@Override
	public void delete(MobileService mobile) {
		removeBindDetailInfo(mobile);
		super.delete(mobile);
		logger.warn("MobileService id:{} name:{} is deleted successfully.", mobile.getId(), mobile.getName());
	}

	private void removeBindDetailInfo(MobileService mobile) {
		// A bulk delete goes straight to the database and bypasses the persistence context, so
		// MobileServiceDetail objects already loaded in this EntityManager are not updated by it.
		em.createQuery("delete from MobileServiceDetail md where md.mobileService = :mobile").setParameter("mobile", mobile).executeUpdate();
	}

	public List<MobileService> getMobileServices() {
		TypedQuery<MobileService> query = getEntityManager().createQuery("select mbs from MobileService mbs", MobileService.class);
		return query.getResultList();
	}

	/**
	 * Matches the logical machine hostname exactly; an unknown host yields an empty list, not
	 * null.
	 */
	public List<MobileService> getMobileServices(String hostname) {
		TypedQuery<MobileService> query = getEntityManager().createQuery(
				"select mbs from MobileService mbs where mbs.logicalMachine.hostname = :hostname", MobileService.class).setParameter(
				"hostname", hostname);
		return query.getResultList();
	}

}
