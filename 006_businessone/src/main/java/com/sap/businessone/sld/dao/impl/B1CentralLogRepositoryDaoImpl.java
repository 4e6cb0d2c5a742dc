/*
 * Reads and writes central log repository records through the entity manager, and finds them by
 * status string. `queryByStatus` always returns a list, empty when the query yields null.
 * `getFirstByStatus` builds on that list.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.sld.model.B1CentralLogRepositories;
import com.sap.odataframework.dao.GenericDAOImpl;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Repository;

@Repository("B1CentralLogRepositoryDAO")
public final class B1CentralLogRepositoryDaoImpl extends GenericDAOImpl<B1CentralLogRepositories> {

    @Override
    public void persist(B1CentralLogRepositories obj) {
        super.getEntityManager().persist(obj);
    }

    @Override
    public B1CentralLogRepositories merge(B1CentralLogRepositories obj) {
        return super.getEntityManager().merge(obj);
    }

    /**
     * Removes the entity directly through the entity manager, without the superclass `delete`
     * path.
     */
    public void remove(B1CentralLogRepositories obj) {
        super.getEntityManager().remove(obj);
    }

    public List<B1CentralLogRepositories> queryByStatus(String status) {
        // Uses the session's current entity manager rather than the injected `em` field.
        List<B1CentralLogRepositories> iprs = JPASession.currentEntityManager()
                .createQuery("select ipr from B1CentralLogRepositories ipr where ipr.status=:status", B1CentralLogRepositories.class)
                .setParameter("status", status)
                .getResultList();
        return iprs == null ? Collections.emptyList() : iprs;
    }

    public Optional<B1CentralLogRepositories> getFirstByStatus(String status) {
        // The query has no ordering, so which match comes first is up to the database; an empty
        // list gives `Optional.empty()`.
        return this.queryByStatus(status).stream().findFirst();
    }

}
