/*
 * Handles company template repositories. On merge and persist it validates and normalises the URI.
 * Before a delete it clears references from SUnits. As an authorization event listener it binds a
 * repository to a reseller when the repository is granted to that reseller's user group, and
 * clears the binding when it is unauthorized. The checks in beforeAuthorize allow at most one
 * repository per reseller and at most one reseller per repository, and the repository must not be
 * used by any SUnit.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.base.UserGroup;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.function.UrlValidateService;
import com.sap.businessone.sld.model.CompanyTemplateRepository;
import com.sap.businessone.sld.model.Reseller;
import com.sap.businessone.sld.model.SUnit;
import com.sap.odataframework.ac.auth.IAuthorizationEvent;
import com.sap.odataframework.dao.GenericDAOImpl;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("CompanyTemplateRepositoryDAO")
public class CompanyTemplateRepositoryDaoImpl

extends GenericDAOImpl<CompanyTemplateRepository> implements IAuthorizationEvent<CompanyTemplateRepository> {

    @Autowired
    private UrlValidateService urlValidateService;

    @Autowired
    private ResellerDaoImpl resellerDao;

    @Override
    public CompanyTemplateRepository merge(CompanyTemplateRepository o) {
        validateCompanyTemplateRepository(o);
        return super.merge(o);
    }

    @Override
    public void persist(CompanyTemplateRepository o) {
        validateCompanyTemplateRepository(o);
        super.persist(o);
    }

    /**
     * Trims the URI, checks its syntax, checks that the file is reachable with the stored user
     * name and password, and then checks that it is unique among other repositories, excluding
     * this repository's own id. The URI returned by the uniqueness check is stored back on the
     * entity.
     */
    public void validateCompanyTemplateRepository(CompanyTemplateRepository companyTemplateRepository) {
        String uri = companyTemplateRepository.getUri().trim();
        urlValidateService.checkURI(uri);
        urlValidateService.checkFileExist(uri, companyTemplateRepository.getUserName(),
                companyTemplateRepository.getUserPassword());
        uri = urlValidateService.checkURIUnique(companyTemplateRepository, uri, companyTemplateRepository.getId());
        companyTemplateRepository.setUri(uri);
    }

    @Override
    public void delete(CompanyTemplateRepository ctr) {
        // Every SUnit pointing at this repository has its reference cleared and merged before the
        // delete, so no SUnit is left referencing a deleted repository.
        List<SUnit> sunits =
                em.createQuery("select t from SUnit t where t.companyTemplateRepository.id=:id", SUnit.class)
                        .setParameter("id", ctr.getId()).getResultList();

        if (CollectionUtils.isNotEmpty(sunits)) {
            for (SUnit su : sunits) {
                su.setCompanyTemplateRepository(null);
                em.merge(su);
            }
        }

        super.delete(ctr);
    }

    @Override
    public void beforeAuthorize(CompanyTemplateRepository instance, Integer targetGroupId, String params) {
        // The group is looked up using a UserGroup carrying only the target id. Groups that do not
        // belong to a reseller are ignored.
        UserGroup grp = new UserGroup();
        grp.setId(targetGroupId);
        Reseller reseller = resellerDao.findByGrp(grp);
        if (null == reseller) {
            return;
        }
        // Synchronizing on the shared LOCK keeps concurrent grants in this JVM from passing the
        // checks together and binding two resellers. Each failed check raises its own error code:
        // 3032, 3035 or 3033.
        synchronized (CompanyTemplateRepository.LOCK) {
            // Uri is already granted by another reseller
            if (instance.getReseller() != null) {
                throw new ODataServiceException(3032, instance.getUri());
            }

            // Reseller already has a Template Repository
            List<CompanyTemplateRepository> cps =
                    em.createQuery("select c from CompanyTemplateRepository c where c.reseller.id = :id",
                            CompanyTemplateRepository.class).setParameter("id", reseller.getId()).getResultList();

            if (!cps.isEmpty()) {
                throw new ODataServiceException(3035, reseller.getName());
            }

            // The uri is in use
            List<SUnit> sus =
                    em.createQuery("select s from SUnit s where s.companyTemplateRepository.id = :id", SUnit.class)
                            .setParameter("id", instance.getId()).getResultList();
            if (!sus.isEmpty()) {
                throw new ODataServiceException(3033, instance.getUri());
            }

            instance.setReseller(reseller);
        }
    }

    @Override
    public void afterAuthorize(CompanyTemplateRepository instance, Integer targetGroupId, String params) {

    }

    @Override
    public void beforeUnauthorize(CompanyTemplateRepository instance, Integer targetGroupId) {

    }

    /**
     * The reseller binding is cleared only when the target group belongs to a reseller; other
     * groups leave the instance untouched.
     */
    @Override
    public void afterUnauthorize(CompanyTemplateRepository instance, Integer targetGroupId) {
        UserGroup grp1 = new UserGroup();
        grp1.setId(targetGroupId);
        Reseller reseller1 = resellerDao.findByGrp(grp1);
        if (null == reseller1) {
            return;
        }
        if ((null != instance) && (null != instance.getReseller())) {
            instance.setReseller(null);
        }
    }
}
