/*
 * Stores each mail event at most once: persist looks up the id first and returns silently if that
 * event already exists; otherwise it inserts the event and flushes at once.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.sld.model.MailEvent;
import com.sap.odataframework.dao.GenericDAOImpl;

import org.springframework.stereotype.Repository;

@Repository("MailEventDAO")
public class MailEventDaoImpl extends GenericDAOImpl<MailEvent> {

    @Override
    public void persist(MailEvent instance) {
        MailEvent result = em.find(MailEvent.class, instance.getId());
        if (result != null) {
            return;
        }
        em.persist(instance);
        em.flush();
    }

}
