/*
 * Persists, merges, deletes, validates and queries SUnit entities. Before persist and merge, the
 * XApp service and B1ah server set on a unit are detached from every other SUnit, so each of those
 * components belongs to at most one unit. Delete first removes the unit's tenants. The
 * IAuthorizationEvent hooks have empty bodies. Single lookups return the first match or null, and
 * the two component lookups return null instead of an empty list.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.dboperation.CompanyDBOperationHelper;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.model.B1ahServer;
import com.sap.businessone.sld.model.CommonDB;
import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.businessone.sld.model.LicenseServer;
import com.sap.businessone.sld.model.SUnit;
import com.sap.businessone.sld.model.Tenant;
import com.sap.businessone.sld.model.XAppService;
import com.sap.odataframework.ac.auth.IAuthorizationEvent;
import com.sap.odataframework.dao.GenericDAOImpl;

import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("SUnitDAO")
public class SUnitDaoImpl extends GenericDAOImpl<SUnit> implements IAuthorizationEvent<SUnit> {

    private static final Logger logger = LoggerFactory.getLogger(SUnitDaoImpl.class);
    @Autowired
    private CompanyDBOperationHelper companyhelper;
    @Autowired
    private CompanyDBCredentialDAOImpl credentialDAO;
    @Autowired
    private CompanyDBDaoImpl companyDAO;
    @Autowired
    private B1UserBindingDaoImpl b1userDAO;

    @Override
    public void persist(final SUnit o) {
        // Only a missing creation date is filled in, so a date supplied by the caller is kept.
        if (null == o.getCreationDate()) {
            o.setCreationDate(new Date());
        }
        // Unbinding runs before super.persist, so other units release the shared components before
        // this unit claims them.
        unbindXApp(o);
        unbindB1A(o);
        super.persist(o);
    }
    
    @Override
    public SUnit merge(final SUnit o) {
        unbindXApp(o);
        unbindB1A(o);
        return super.merge(o);
    }

    @Override
    public void delete(final SUnit o) {
        // Each tenant is removed through the entity manager before the unit itself; getTenants
        // must not return null, or the loop throws.
        List<Tenant> tenants = o.getTenants();
        for (Tenant t : tenants) {
            em.remove(t);
        }
        super.delete(o);
    }

    /**
     * Checks, in order, that the common database exists and is online, that a license server
     * exists and is online, and that the unit's version equals the common database's version. The
     * first check that fails throws an ODataServiceException with its own code.
     */
    public void validate(final SUnit su, final EntityManager em) {
        CommonDB commondb = su.getCommonDB();
        if (commondb == null) {
            throw new ODataServiceException(3002, "common database does not exist!",
                    new Object[] { su.getName() });
        }
        // The status comparison is case-sensitive, so "online" fails the check.
        if (!commondb.getStatus().equals("Online")) {
            throw new ODataServiceException(3007);
        }
        LicenseServer licenseServer = su.getLicenseServer();
        if (licenseServer == null) {
            throw new ODataServiceException(525);
        }

        if (!licenseServer.getStatus().equals("Online")) {
            throw new ODataServiceException(1008);
        }

        if (!su.getVersion().equals(commondb.getVersion())) {
            throw new ODataServiceException(3004);
        }
    }

    /**
     * Uses only the instance's first common database; an instance with no common databases makes
     * get(0) throw IndexOutOfBoundsException.
     */
    public SUnit getByDBInstance(final DBServerInstance dbinstance) {
        List<SUnit> list = em
                .createQuery("select s from SUnit s where s.commonDB.id = :id", SUnit.class)
                .setParameter("id", (dbinstance.getCommonDBs().get(0)).getId()).getResultList();
        if (CollectionUtils.isEmpty(list)) {
            return null;
        }
        return list.get(0);
    }

    /**
     * Returns null, not an empty list, when no unit uses the component, so callers must check for
     * null before iterating.
     */
    public List<SUnit> getByXAPPID(final Integer componentID) {
        List<SUnit> list = em.createQuery("select s from SUnit s where s.xappService.id =:id", SUnit.class)
                .setParameter("id", componentID).getResultList();
        if (CollectionUtils.isEmpty(list)) {
            return null;
        }
        return list;
    }
    
    public List<SUnit> getByB1AHID(final Integer componentID) {
        List<SUnit> list = em.createQuery("select s from SUnit s where s.b1ahServer.id =:id", SUnit.class)
                .setParameter("id", componentID).getResultList();
        if (CollectionUtils.isEmpty(list)) {
            return null;
        }
        return list;
    }

    @Override
    public void beforeAuthorize(final SUnit instance, final Integer targetGroupId, String params) {
        
    }

    @Override
    public void afterAuthorize(final SUnit instance, final Integer targetGroupId, String params) {
        
    }

    @Override
    public void afterUnauthorize(final SUnit instance, final Integer targetGroupId) {
        
    }
    

    /**
     * Same query as getByDBInstance, but it takes the common database id directly and returns the
     * first match or null.
     */
    public SUnit getServiceUnitByCommonDB(int commonDBId) {
        List<SUnit> resultList = em
                .createQuery("select s from SUnit s where s.commonDB.id = :commonDBId", SUnit.class)
                .setParameter("commonDBId", commonDBId).getResultList();

        if (CollectionUtils.isNotEmpty(resultList)) {
            return resultList.get(0);
        }
        return null;
    }

    @Override
    public void beforeUnauthorize(final SUnit instance, final Integer targetGroupId) {
        
    }
    
    /**
     * Example: if this unit holds XApp service 7, every other unit referencing 7 has the reference
     * set to null and is persisted, leaving this unit as its only holder.
     */
    private void unbindXApp(SUnit sunit) {
        // ensure any entity has a unique xapp service
        XAppService xapp = sunit.getXappService();
        if (xapp != null) {
            List<SUnit> others = em.createQuery("SELECT s FROM SUnit s WHERE s.id<>:id and s.xappService.id=:xappid"
                    , SUnit.class)
                    .setParameter("id", sunit.getId())
                    .setParameter("xappid", xapp.getId())
                    .getResultList();
            for (SUnit s : others) {
                s.setXappService(null);
                em.persist(s);
            }
        }
    }
          
    
    /**
     * Applies the unbindXApp rule to the B1ah server: every other unit referencing the same server
     * loses that reference.
     */
    private void unbindB1A(SUnit sunit) {
        // ensure any entity has a unique b1ah service
        B1ahServer b1a = sunit.getB1ahServer();
        if (b1a != null) {
            List<SUnit> others = em.createQuery("SELECT s FROM SUnit s WHERE s.id<>:id and s.b1ahServer.id=:b1aid"
                    , SUnit.class)
                    .setParameter("id", sunit.getId())
                    .setParameter("b1aid", b1a.getId())
                    .getResultList();
            for (SUnit s : others) {
                s.setB1ahServer(null);
                em.persist(s);
            }
        }
    }
}
