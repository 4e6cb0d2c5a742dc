/*
 * Read queries over B1iServer entities through the inherited entity manager: every record, or the
 * records whose logical machine has a given hostname; writes come from GenericDAOImpl.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.sld.model.B1iServer;
import com.sap.odataframework.dao.GenericDAOImpl;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository("B1iServerBaseDaoImpl")
public class B1iServerBaseDaoImpl extends GenericDAOImpl<B1iServer> {

    /**
     * Retrieve all B1iServer records in DB.
     * @return all B1iServer records
     */
    public List<B1iServer> getAll() {
        return em.createQuery("select t from B1iServer t", B1iServer.class)
                .getResultList();
    }

    /**
     * Filters through the logical machine association; getResultList gives an empty list, not
     * null, when no server matches.
     */
    public List<B1iServer> getByHostname(String hostname) {
        return em.createQuery("select t from B1iServer t where t.logicalMachine.hostname = :hostname", B1iServer.class)
                .setParameter("hostname", hostname).getResultList();
    }
}
