/*
 * Reads and writes component detection log entries through JPA. It can list every entry or the
 * entries of one logical machine, look an entry up by id, and update an entry or insert it when no
 * row with its id exists.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.sld.model.ComponentDetectionLog;
import com.sap.odataframework.dao.GenericDAOImpl;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.persistence.NoResultException;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Repository;

@Repository("ComponentDetectionLogsDAO")
public final class ComponentDetectionLogsDaoImpl extends GenericDAOImpl<ComponentDetectionLog> {

    @Override
    public void persist(ComponentDetectionLog instance) {
        em.persist(instance);
    }

    /**
     * The lookup decides between merge and persist. For id 42 the string "42" is queried, and when
     * no row exists getSingleResult throws NoResultException, so the entry is persisted. A
     * negative id such as -5 does not match the digit pattern, so get returns an empty Optional
     * without throwing and merge is called.
     */
    public void mergeOrPersist(ComponentDetectionLog instance) {
        String componentId = String.valueOf(instance.getId());
        try {
            get(componentId);
            merge(instance);
        } catch (NoResultException ex) {
            persist(instance);
        }
    }

    public List<ComponentDetectionLog> getAll(int logicalMachineId) {
        List<ComponentDetectionLog> resultList =
                em.createQuery("SELECT c FROM ComponentDetectionLog c WHERE c.logicalMachine.id = :id", ComponentDetectionLog.class)
                        .setParameter("id", logicalMachineId).getResultList();
        // A null or empty query result becomes an immutable empty list.
        return CollectionUtils.isNotEmpty(resultList) ? resultList : Collections.emptyList();
    }

    public List<ComponentDetectionLog> getAll() {
        List<ComponentDetectionLog> resultList =
                em.createQuery("SELECT c FROM ComponentDetectionLog c", ComponentDetectionLog.class).getResultList();
        return CollectionUtils.isNotEmpty(resultList) ? resultList : Collections.emptyList();
    }

    public Optional<ComponentDetectionLog> get(String id) {
        // Only strings made entirely of digits are queried; anything else gives an empty Optional.
        return id.matches("\\d+") ? get(Integer.parseInt(id)) : Optional.empty();
    }

    /**
     * getSingleResult throws NoResultException when nothing matches and NonUniqueResultException
     * when several rows match, so this method does not return an empty Optional for a missing row.
     */
    public Optional<ComponentDetectionLog> get(int id) {
        ComponentDetectionLog result =
                em.createQuery("SELECT c FROM ComponentDetectionLog c WHERE c.id = :id", ComponentDetectionLog.class)
                        .setParameter("id", id).getSingleResult();
        return Optional.ofNullable(result);
    }
}
