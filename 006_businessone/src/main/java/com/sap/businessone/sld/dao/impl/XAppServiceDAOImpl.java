/*
 * Repository for app framework services that, in on-premise mode, links an SUnit to each service.
 * After a persist or merge, bindSUnit links the service to a free SUnit on its logical machine,
 * but only if no SUnit already points to it. A delete removes the service's SAML SP metadata,
 * clears every SUnit link and then deletes the service. Duplicate-error code 20005 is registered
 * in the constructor, and adds and deletes are logged at warn level.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.sld.model.LogicalMachine;
import com.sap.businessone.sld.model.SAMLSPMetadata;
import com.sap.businessone.sld.model.SUnit;
import com.sap.businessone.sld.model.XAppService;
import com.sap.businessone.sld.system.SystemGlobalSetting;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

@Repository("XAppServiceDAO")
public class XAppServiceDAOImpl extends ServiceProviderGenericDaoImpl<XAppService> {
    private static Logger logger = LoggerFactory.getLogger(XAppServiceDAOImpl.class);

    public XAppServiceDAOImpl() {
        super();
        registerDuplicationErrorCode(XAppService.class.getCanonicalName(),
                20005);
    }

    public List<XAppService> getAll() {
        return em.createQuery("SELECT x FROM XAppService x", XAppService.class).getResultList();
    }

    @Override
    public void persist(XAppService xapp) {

        // The base persist runs first, so the service is managed before bindSUnit queries by its
        // id.
        super.persist(xapp);
        if(SystemGlobalSetting.isOnPremise()) {
            bindSUnit(xapp);
        }
        logger.warn("a new app framework service id:{} name:{} is added successfully.",
                xapp.getId(), xapp.getName());
    }

    @Override
    public XAppService merge(XAppService xapp) {
        // Binding uses the instance returned by merge, not the argument, so the SUnit references
        // the managed entity.
        XAppService inst = super.merge(xapp);
        if(SystemGlobalSetting.isOnPremise()) {
            bindSUnit(inst);
        }
        return inst;
    }

    @Override
    public void delete(XAppService xapp) {
        // The metadata is removed explicitly, and SUnit links are cleared before super.delete, so
        // no SUnit still references the service when it is removed.
        SAMLSPMetadata sp = xapp.getSamlsp();
        if (sp != null)
            em.remove(sp);
        unbindSUnit(xapp);
        super.delete(xapp);

        logger.warn("app framework service id:{} name:{} is deleted successfully.",
                xapp.getId(), xapp.getName());
    }

    private void bindSUnit(XAppService xapp) {
        List<SUnit> sunits = em
                .createQuery("SELECT s FROM SUnit s WHERE s.xappService.id=:id",
                        SUnit.class).setParameter("id", xapp.getId()).getResultList();
        // Binding happens only when no SUnit already references this service. Otherwise the first
        // unlinked SUnit whose common database instance runs on the service's logical machine is
        // linked. If several qualify, the query sets no order for which one is picked.
        if (CollectionUtils.isEmpty(sunits)) {
            sunits = em
                    .createQuery(
                            "SELECT s FROM SUnit s WHERE s.xappService is NULL and s.commonDB.dbSvrInstance.logicalMachine.id=:id",
                            SUnit.class).setParameter("id", xapp.getLogicalMachine().getId())
                    .getResultList();
            if (!CollectionUtils.isEmpty(sunits)) {
                sunits.get(0).setXappService(xapp);
                em.persist(sunits.get(0));
            }
        }
    }

    private void unbindSUnit(XAppService xapp) {
        List<SUnit> sunits = em
                .createQuery("SELECT s FROM SUnit s WHERE s.xappService.id=:id",
                        SUnit.class).setParameter("id", xapp.getId()).getResultList();
        if (!CollectionUtils.isEmpty(sunits)) {
            // Every SUnit linked to the service is cleared, not just the first.
            for (SUnit u : sunits) {
                u.setXappService(null);
                em.persist(u);
            }
        }
    }

    /**
     * The machine is matched by id, so lm must not be null.
     */
    public List<XAppService> getByMachine(LogicalMachine lm) {
        return em
                .createQuery("SELECT b FROM XAppService b WHERE b.logicalMachine.id=:id",
                        XAppService.class)
        		.setParameter("id", lm.getId())
                .getResultList();
    }
}
