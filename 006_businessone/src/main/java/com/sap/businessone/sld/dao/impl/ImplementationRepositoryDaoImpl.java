/*
 * Guards implementation repositories on save, delete and reseller authorization. Saves first check
 * the network path: the URI is trimmed, validated, checked for an existing file with the stored
 * credentials, and made unique, and the result is written back. Authorizing a repository to a
 * reseller's group links the repository to that reseller, and unauthorizing clears the link.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.base.UserGroup;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.function.ImplementationRepositoryService;
import com.sap.businessone.sld.function.UrlValidateService;
import com.sap.businessone.sld.model.ImplementationRepository;
import com.sap.businessone.sld.model.Reseller;
import com.sap.businessone.sld.model.SUnit;
import com.sap.odataframework.ac.auth.IAuthorizationEvent;
import com.sap.odataframework.dao.GenericDAOImpl;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("ImplementationRepositoryDAO")
public class ImplementationRepositoryDaoImpl extends GenericDAOImpl<ImplementationRepository>
        implements IAuthorizationEvent<ImplementationRepository> {
    @Autowired
    private UrlValidateService urlValidateService;

    @Autowired
    private ImplementationRepositoryService implementationRepositoryService;

    @Autowired
    private ResellerDaoImpl resellerDao;

    @Override
    public ImplementationRepository merge(ImplementationRepository o) {
        checkNetworkPath(o);
        return super.merge(o);
    }

    @Override
    public void persist(ImplementationRepository o) {
        checkNetworkPath(o);
        // The cache is created after the path checks and before the row is persisted, so a
        // rejected path never gets a cache.
        implementationRepositoryService.createCache(o);
        super.persist(o);
    }

    private void checkNetworkPath(ImplementationRepository impRepo) {
        String uri = impRepo.getUri().trim();

        urlValidateService.checkURI(uri);
        urlValidateService.checkFileExist(uri, impRepo.getUserName(), impRepo.getUserPassword());
        // checkURIUnique may return a different URI than it was given, and that result is what
        // gets stored.
        uri = urlValidateService.checkURIUnique(impRepo, uri, impRepo.getId());
        impRepo.setUri(uri);
    }

    /**
     * set SUnit.implementationRepository to null
     * 
     * @param ir
     */
    @Override
    public void delete(ImplementationRepository ir) {
        // Each SUnit that points at this repository has its reference cleared and merged before
        // the repository row is deleted.
        List<SUnit> sunits = em.createQuery("select t from SUnit t where t.implementationRepository.id=:id", SUnit.class)
                .setParameter("id", ir.getId()).getResultList();
        if (CollectionUtils.isNotEmpty(sunits)) {
            for (SUnit su : sunits) {
                su.setImplementationRepository(null);
                em.merge(su);
            }
        }
        super.delete(ir);
    }

    /**
     * Does nothing when the target group has no reseller. Otherwise it holds the shared lock so
     * the checks and the assignment run as one step in this JVM. It fails with 3029 if the
     * repository already has a reseller, 3034 if the reseller already owns any repository, and
     * 3030 if any SUnit uses this repository. Only when all three checks pass is the reseller set.
     */
    @Override
    public void beforeAuthorize(ImplementationRepository instance, Integer targetGroupId, String params) {

        UserGroup grp = new UserGroup();
        grp.setId(targetGroupId);
        Reseller reseller = resellerDao.findByGrp(grp);
        if (null == reseller) {
            return;
        }

        synchronized (ImplementationRepository.LOCK) {
            if (instance.getReseller() != null) {
                throw new ODataServiceException(3029, new Object[] { instance.getUri() });
            }

            List<ImplementationRepository> cps = em
                    .createQuery("select c from ImplementationRepository c where c.reseller.id = :id",
                            ImplementationRepository.class)
                    .setParameter("id", reseller.getId()).getResultList();

            if (!cps.isEmpty()) {
                throw new ODataServiceException(3034, new Object[] { reseller.getName() });
            }

            List<SUnit> sus = em.createQuery("select s from SUnit s where s.implementationRepository.id = :id", SUnit.class)
                    .setParameter("id", instance.getId()).getResultList();
            if (!sus.isEmpty()) {
                throw new ODataServiceException(3030, new Object[] { instance.getUri() });
            }

            instance.setReseller(reseller);
        }

    }

    @Override
    public void afterAuthorize(ImplementationRepository instance, Integer targetGroupId, String params) {
    }

    @Override
    public void beforeUnauthorize(ImplementationRepository instance, Integer targetGroupId) {
    }

    /**
     * The reseller link is cleared only when the target group belongs to a reseller and the
     * instance currently has one.
     */
    @Override
    public void afterUnauthorize(ImplementationRepository instance, Integer targetGroupId) {
        UserGroup grp = new UserGroup();
        grp.setId(targetGroupId);
        Reseller reseller = resellerDao.findByGrp(grp);
        if (null == reseller) {
            return;
        }
        if (null != instance && null != instance.getReseller()) {
            instance.setReseller(null);
        }
    }

}
