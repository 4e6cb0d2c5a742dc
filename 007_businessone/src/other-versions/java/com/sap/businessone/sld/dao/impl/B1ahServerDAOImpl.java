/*
 * Keeps SUnit links in step with B1ahServer writes. Before a persist or merge, a server that no
 * SUnit references yet claims the first unreferenced SUnit whose common database instance runs on
 * the same logical machine. Before a delete, every SUnit that references the server is released.
 * Read helpers list all servers or the servers on a given logical machine.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.sld.model.B1ahServer;
import com.sap.businessone.sld.model.LogicalMachine;
import com.sap.businessone.sld.model.SUnit;
import com.sap.odataframework.dao.GenericDAOImpl;

import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

@Repository("B1ahServerDAO")
public class B1ahServerDAOImpl extends GenericDAOImpl<B1ahServer> {

    public List<B1ahServer> getAll(){
        List<B1ahServer> b1ahServers = em.createQuery("SELECT b FROM B1ahServer b", B1ahServer.class)
                .getResultList();
        return b1ahServers;
    }

    public List<B1ahServer> getByMachine(final LogicalMachine lm) {
        List<B1ahServer> b1ahServers = em.createQuery("SELECT b FROM B1ahServer b WHERE b.logicalMachine.id=:id", B1ahServer.class)
                .setParameter("id", lm.getId()).getResultList();
        return b1ahServers;
    }

    @Override
    public void persist(final B1ahServer b1a) {
        bindSUnit(b1a);
        super.persist(b1a);
    }

    @Override
    public B1ahServer merge(final B1ahServer b1a) {
        bindSUnit(b1a);
        return super.merge(b1a);
    }

    @Override
    public void delete(final B1ahServer b1a) {
        unbindSUnit(b1a);
        super.delete(b1a);
    }

    /**
     * Clearing the reference and re-persisting each SUnit stops it from pointing at the deleted
     * server and makes it available to bindSUnit again.
     */
    private void unbindSUnit(final B1ahServer b1a){
        //remove the using SUnit, if any.
        List<SUnit> sunits = em.createQuery("SELECT s FROM SUnit s WHERE s.b1ahServer.id=:id", SUnit.class)
                .setParameter("id", b1a.getId()).getResultList();
        if (!CollectionUtils.isEmpty(sunits)) {
            for (SUnit s : sunits) {
                s.setB1ahServer(null);
                em.persist(s);
            }
        }
    }

    private void bindSUnit(final B1ahServer b1a){
        //try to bind an un-used SUnit, if currently there are any.
        List<SUnit> sunits = em.createQuery("SELECT s FROM SUnit s WHERE s.b1ahServer.id=:id", SUnit.class)
                .setParameter("id", b1a.getId()).getResultList();
        // A server that is already linked to an SUnit keeps it and nothing changes; otherwise a
        // server on machine 5, for example, takes the first SUnit that has no server and whose
        // common database instance runs on machine 5, and nothing is bound if no such SUnit
        // exists.
        if (CollectionUtils.isEmpty(sunits)) {
            //get SUnit un-used
            sunits = em.createQuery("SELECT s FROM SUnit s WHERE s.b1ahServer is NULL and s.commonDB.dbSvrInstance.logicalMachine.id=:id", SUnit.class)
                    .setParameter("id", b1a.getLogicalMachine().getId()).getResultList();
            if (!CollectionUtils.isEmpty(sunits)) {
                sunits.get(0).setB1ahServer(b1a);
                em.persist(sunits.get(0));
            }
        }
    }
}
