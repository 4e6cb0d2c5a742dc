/*
 * Manages mailer services and registers error code 20001 for duplicates. delete first finds every
 * SUnit whose mailerService points at the service being deleted, clears that link and merges each
 * SUnit through SUnitDaoImpl, then deletes the service itself, so no SUnit keeps a reference to a
 * removed row. persist and delete log the id and name at warn level after the parent call
 * succeeds.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.sld.model.MailerService;
import com.sap.businessone.sld.model.SUnit;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("MailerServiceDAO")
public class MailerServiceDaoImpl extends ServiceProviderGenericDaoImpl<MailerService> {
	private static final Logger logger = LoggerFactory.getLogger(MailerServiceDaoImpl.class);
	@Autowired
	private SUnitDaoImpl sunitDao;

	public MailerServiceDaoImpl() {
		super();
		registerDuplicationErrorCode(MailerService.class.getCanonicalName(), 20001);
	}

	public List<MailerService> getAll() {
		return em.createQuery("select t from MailerService t", MailerService.class).getResultList();

	}

	/**
	 * Matches the logical machine hostname exactly, so a name with a port suffix or stray blanks
	 * finds nothing.
	 */
	public List<MailerService> getByHostname(String hostname) {
		return em
				.createQuery("select t from MailerService t where t.logicalMachine.hostname = :hostname", MailerService.class)
				.setParameter("hostname", hostname).getResultList();

	}

	@Override
	public void delete(MailerService mail) {
		// detach the mailer service from every sunit that still refers to it
		List<SUnit> sunits = em.createQuery("select t from SUnit t where t.mailerService.id=:id", SUnit.class)
				.setParameter("id", mail.getId()).getResultList();
		if (CollectionUtils.isNotEmpty(sunits)) {
			for (SUnit su : sunits) {
				su.setMailerService(null);
				sunitDao.merge(su);
			}
		}
		super.delete(mail);
		logger.warn("entity mailer id:{} name:{} is deleted successfully.", mail.getId(), mail.getName());
	}

	@Override
	public void persist(MailerService instance) {
		super.persist(instance);
		logger.warn(" new entity mailer id:{} name:{} is added successfully.", instance.getId(), instance.getName());
	}
}
