/*
 * Reads the most recent log entry of a logical machine: the query sorts that machine's logs by
 * queryTime, newest first, and keeps only the first row, returning null when the machine has no
 * logs.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.sld.model.LogicalMachine;
import com.sap.businessone.sld.model.LogicalMachineLog;
import com.sap.odataframework.dao.GenericDAOImpl;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Repository;

@Repository("LogicalMachineLogsDAO")
public final class LogicalMachineLogsDaoImpl extends GenericDAOImpl<LogicalMachineLog> {

    /**
     * lm must be non-null; only its id selects the logs.
     */
    public LogicalMachineLog getMachineLog(LogicalMachine lm) {
        List<LogicalMachineLog> lmLogs = em
                .createQuery("SELECT t FROM LogicalMachineLog t WHERE t.logicalMachine.id = :machineId ORDER BY t.queryTime DESC", LogicalMachineLog.class)
                .setParameter("machineId", lm.getId()).setMaxResults(1).getResultList();
        return CollectionUtils.isEmpty(lmLogs) ? null : lmLogs.get(0);
    }
}
