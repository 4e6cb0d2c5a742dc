/*
 * Looks up the tenant linked to a company database and otherwise hands persist, merge and delete
 * straight to the generic DAO.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.Tenant;
import com.sap.odataframework.dao.GenericDAOImpl;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Repository;

@Repository("TenantDAO")
public class TenantDaoImpl extends GenericDAOImpl<Tenant> {

    @Override
    public void persist(Tenant tenant) {
        super.persist(tenant);
    }

    public Tenant getByCompanyDB(CompanyDB companyDB) {
        // A null company database yields null without running a query.
        if (companyDB == null) {
            return null;
        }

        List<Tenant> tenants = em.createQuery("SELECT t FROM Tenant t WHERE t.companyDB.id =:id", Tenant.class)
                .setParameter("id", companyDB.getId())
                .getResultList();

        if(CollectionUtils.isEmpty(tenants)){
            return null;
        }

        // If several tenants reference the same company database, the first in result order is
        // returned; no match gives null.
        return tenants.get(0);
    }

    @Override
    public Tenant merge(Tenant tenant) {
        return super.merge(tenant);

    }

    @Override
    public void delete(Tenant tenant) {
        super.delete(tenant);
    }

}
