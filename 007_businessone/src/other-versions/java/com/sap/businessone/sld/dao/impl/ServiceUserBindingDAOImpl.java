/*
 * Looks up a ServiceUserBinding by username, returning the first match or null when none exists.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.sld.model.ServiceUserBinding;
import com.sap.odataframework.annotation.Mock;
import com.sap.odataframework.dao.GenericDAOImpl;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Repository;

@Mock
@Repository("ServiceUserBindingDAO")
public class ServiceUserBindingDAOImpl extends GenericDAOImpl<ServiceUserBinding> {
    public ServiceUserBinding get(final String name) {
        // Username is compared by plain equality, unlike the lower-cased OS user lookup, so casing
        // must match as the database compares it.
        List<ServiceUserBinding> result = em.createQuery("SELECT s FROM ServiceUserBinding s WHERE s.username=:name", ServiceUserBinding.class)
                .setParameter("name", name).getResultList();
        if (CollectionUtils.isEmpty(result)) {
            return null;
        }
        return result.get(0);
    }
}
