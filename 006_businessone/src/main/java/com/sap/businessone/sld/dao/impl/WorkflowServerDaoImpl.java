/*
 * Repository for workflow servers that registers duplicate-error code 20008 for the WorkflowServer
 * entity with the service-provider base class. It offers two read queries: all servers, or the
 * servers on a logical machine with a given host name.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.sld.model.WorkflowServer;

import java.util.List;

import javax.persistence.TypedQuery;

import org.springframework.stereotype.Repository;

@Repository("WorkflowServerDAO")
public class WorkflowServerDaoImpl extends ServiceProviderGenericDaoImpl<WorkflowServer> {

    public WorkflowServerDaoImpl() {
        super();

        registerDuplicationErrorCode(WorkflowServer.class.getCanonicalName(),
                20008);
    }

    @Override
    public void delete(WorkflowServer ws) {
        super.delete(ws);
    }

    public List<WorkflowServer> getWorkflowServers() {
        TypedQuery<WorkflowServer> query = getEntityManager().createQuery(
                "select ws from WorkflowServer ws", WorkflowServer.class);
        return query.getResultList();
    }

    /**
     * The path through logicalMachine makes an inner join, so servers without a logical machine
     * are never returned.
     */
    public List<WorkflowServer> getWorkflowServers(String hostname) {
        TypedQuery<WorkflowServer> query = getEntityManager()
                .createQuery(
                        "select mbs from WorkflowServer mbs where mbs.logicalMachine.hostname = :hostname",
                        WorkflowServer.class).setParameter("hostname", hostname);
        return query.getResultList();
    }
}
