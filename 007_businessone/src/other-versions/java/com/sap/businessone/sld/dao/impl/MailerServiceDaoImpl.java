/*
 * Queries MailerService entities, either all of them or by the hostname of their logical machine.
 * It deletes a mailer only after detaching it from every SUnit that references it.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.sld.model.MailerService;
import com.sap.businessone.sld.model.SUnit;
import com.sap.odataframework.dao.GenericDAOImpl;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Repository;

@Repository("MailerServiceDAO")
public class MailerServiceDaoImpl extends GenericDAOImpl<MailerService> {
	/**
	 * Returns an empty list rather than null when no mailer exists.
	 */
	public List<MailerService> getAll() {
		List<MailerService> results = em.createQuery("select t from MailerService t", MailerService.class)
				.getResultList();
		return results;
	}

	public List<MailerService> getByHostname(String hostname) {
		List<MailerService> results = em
				.createQuery("select t from MailerService t where t.logicalMachine.hostname = :hostname",
						MailerService.class)
				.setParameter("hostname", hostname).getResultList();
		return results;
	}

    @Override
    public void delete(final MailerService mailer) {
        // Each SUnit that points at this mailer has its reference cleared and persisted before the
        // mailer is deleted, so no SUnit is left referencing the removed entity.
        List<SUnit> sunits = em.createQuery("SELECT s FROM SUnit s WHERE s.mailerService.id =:id", SUnit.class)
                .setParameter("id", mailer.getId())
                .getResultList();
        if (!CollectionUtils.isEmpty(sunits)) {
            for (SUnit s : sunits) {
                s.setMailerService(null);
                em.persist(s);
            }
        }
        super.delete(mailer);
    }
}
