/*
 * Stores license quotas through the generic DAO and queries or bulk-deletes them by customer.
 * persist, delete and merge add nothing to the inherited behaviour.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.sld.model.Customer;
import com.sap.businessone.sld.model.LicenseQuota;
import com.sap.odataframework.dao.GenericDAOImpl;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository("LicenseQuotaDao")
public class LicenseQuotaDao extends GenericDAOImpl<LicenseQuota> {
    @Override
    public void persist(LicenseQuota instance) {
        super.persist(instance);
    }

    @Override
    public void delete(LicenseQuota instance) {
        super.delete(instance);
    }

    @Override
    public LicenseQuota merge(LicenseQuota instance) {
        return super.merge(instance);
    }

    /**
     * Matches on the customer entity itself and the module name. Returns every matching quota, or
     * an empty list when none match.
     */
    public List<LicenseQuota> findQuotaByCustomer(Customer customer, String moduleName) {
        List<LicenseQuota> licenseQuotaList = em
                .createQuery("select l from LicenseQuota l where l.customer=:customer and l.moduleName=:moduleName", LicenseQuota.class)
                .setParameter("customer", customer).setParameter("moduleName", moduleName).getResultList();
        return licenseQuotaList;
    }

    /**
     * Works the same way but matches on the customer id, so the caller does not need to load the
     * Customer.
     */
    public List<LicenseQuota> findQuotaByCustomer(Integer customerid, String moduleName) {
        List<LicenseQuota> licenseQuotaList = em
                .createQuery("select l from LicenseQuota l where l.customer.id=:customerid and l.moduleName=:moduleName", LicenseQuota.class)
                .setParameter("customerid", customerid).setParameter("moduleName", moduleName).getResultList();
        return licenseQuotaList;
    }

    /**
     * Runs a single bulk JPQL delete on the customer's id. The rows are removed in the database
     * directly, without passing through this DAO's delete.
     */
    public void deleteQuotaByCustomerId(Customer customer) {
        em.createQuery("delete from LicenseQuota l where l.customer.id=:customerid", LicenseQuota.class).setParameter("customerid", customer.getId()).executeUpdate();
    }

}
