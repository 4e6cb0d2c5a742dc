/*
 * Hands out increasing integer identities per name and keeps the last issued value in an IDMap
 * row. One entity manager, created when the class loads, is shared by all callers. getNextIdentity
 * is synchronized on the class, so only one thread at a time uses that manager.
 */
package com.sap.businessone.sld.utils;

import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.sld.model.IDMap;

import java.util.List;

import javax.persistence.EntityManager;

/**
 * Utility that is used to generate unique identity.
 * 
 */
public final class UniqueIdentityGenerator {
    private UniqueIdentityGenerator() {

    }

    private static final EntityManager entityManager = JPASession.getEntityManagerFactory().createEntityManager();

    /**
     * Runs its own transaction: it reads the counter for name, increments it and commits. A name
     * with no row starts at 1, so the first call returns 1 and the next returns 2. If anything
     * throws before commit, the finally block rolls back so the shared manager is not left with an
     * open transaction for the next caller.
     */
    public static synchronized int getNextIdentity(String name) {
        entityManager.getTransaction().begin();
        try {

        List<IDMap> idmaps = entityManager.createQuery("select m from IDMap m where m.name = :name", IDMap.class)
                .setParameter("name", name).getResultList();
        int nextID;

        if (idmaps != null && !idmaps.isEmpty()) {
            IDMap idmap = idmaps.get(0);
            nextID = idmap.getNextIdentity().intValue() + 1;
            idmap.setNextIdentity(nextID);
        } else {
            nextID = 1;
            IDMap idmap = new IDMap();
            idmap.setName(name);
            idmap.setNextIdentity(nextID);
            entityManager.persist(idmap);
        }

        entityManager.getTransaction().commit();

        return nextID;
        } finally {
            if (entityManager.getTransaction().isActive()) {
                entityManager.getTransaction().rollback();
            }
        }
    }
}
