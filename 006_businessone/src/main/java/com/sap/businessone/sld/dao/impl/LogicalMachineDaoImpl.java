/*
 * Stores and looks up logical machines keyed by hostname, reducing names like "host:port" or
 * "host\instance" to the bare host. persist reuses the id of an existing machine with the same
 * hostname instead of inserting a second row, so persisting the same host repeatedly leaves one
 * record.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.odata4j.producer.jpa.IdGenerator;
import com.sap.businessone.sld.model.LogicalMachine;
import com.sap.odataframework.dao.GenericDAOImpl;

import java.util.Collections;
import java.util.List;

import javax.persistence.TypedQuery;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Repository;

@Repository("LogicalMachineDAO")
public final class LogicalMachineDaoImpl extends GenericDAOImpl<LogicalMachine> {

    @Override
    public void persist(LogicalMachine lm) {
        if (null != lm.getHostname()) {
            lm.setHostname(lm.getHostname().trim());
            String hostname = lm.getHostname();
            // The cut happens at the first ':' or, when there is none, at the first '\', e.g. "
            // srv01:30015 " becomes "srv01"; a separator at index 0 leaves the name unchanged.
            int pivot = hostname.indexOf(':');
            if (pivot < 0) {
                pivot = hostname.indexOf('\\');
            }
            if (pivot > 0) {
                hostname = hostname.substring(0, pivot);
                lm.setHostname(hostname);
            }
        }
        TypedQuery<LogicalMachine> query = em.createQuery("select t from LogicalMachine t where t.hostname = :hostname ",
                LogicalMachine.class).setParameter("hostname", lm.getHostname());
        List<LogicalMachine> resultList = query.getResultList();
        // When a match is found, the passed object only takes the existing id; it is neither
        // persisted nor merged, so its other fields are not written.
        if (CollectionUtils.isNotEmpty(resultList)) {
            lm.setId(resultList.get(0).getId()); // Check for existing LogicalMachine by hostname and copy automatic
                                                 // generated id
        } else {
            // The new id comes from IdGenerator; flush forces the insert now, so database errors
            // surface from this call.
            lm.setId(IdGenerator.getIdGenerator().getNextId(LogicalMachine.class));
            em.persist(lm);
            em.flush();
        }
    }

    /**
     * Strips the suffix after ':' or '\' recursively, as persist does, but does not trim, so "
     * srv01" finds nothing unless it was stored that way.
     */
    public LogicalMachine get(String name) {
        if (name.contains(":")) {
            return get(name.substring(0, name.indexOf(':')));
        }
        if (name.contains("\\")) {
            return get(name.substring(0, name.indexOf('\\')));
        }
        List<LogicalMachine> lms = em
                .createQuery("SELECT t FROM LogicalMachine t WHERE t.hostname = :hostname", LogicalMachine.class)
                .setParameter("hostname", name).getResultList();
        return CollectionUtils.isEmpty(lms) ? null : lms.get(0);

    }

    public LogicalMachine getById(String id) {
        // Only all-digit strings are parsed, so "12a" or "" gives null, while a digit string too
        // large for int makes parseInt throw NumberFormatException.
        return id.matches("\\d+") ? getById(Integer.parseInt(id)) : null;
    }

    public LogicalMachine getById(int id) {
        List<LogicalMachine> lms = em
                .createQuery("SELECT t FROM LogicalMachine t WHERE t.id = :id", LogicalMachine.class)
                .setParameter("id", id).getResultList();
        return CollectionUtils.isEmpty(lms) ? null : lms.get(0);

    }

    public boolean exists(String name) {
        return get(name) != null;
    }

    public List<LogicalMachine> getAll() {
        List<LogicalMachine> lms = em.createQuery("SELECT t FROM LogicalMachine t", LogicalMachine.class)
                .getResultList();
        // Never returns null, so callers can iterate the result directly.
        return CollectionUtils.isEmpty(lms) ? Collections.<LogicalMachine> emptyList() : lms;
    }
}
