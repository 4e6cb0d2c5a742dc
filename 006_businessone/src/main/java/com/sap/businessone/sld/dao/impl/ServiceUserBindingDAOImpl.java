/*
 * Looks up ServiceUserBinding rows by username or by the id of the linked user, giving the first
 * match or null when there is none; persist only hands on to the inherited one.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.sld.model.ServiceUserBinding;
import com.sap.odataframework.annotation.Mock;
import com.sap.odataframework.dao.GenericDAOImpl;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Repository;

@Repository("ServiceUserBindingDAO") 
@Mock
public class ServiceUserBindingDAOImpl extends GenericDAOImpl<ServiceUserBinding> {

    public ServiceUserBinding get(String name) {
        List<ServiceUserBinding> result = em.createQuery(
                "SELECT s FROM ServiceUserBinding s WHERE s.username=:name", ServiceUserBinding.class)
                .setParameter("name", name).getResultList();
        if (CollectionUtils.isEmpty(result)) {
            return null;
        } else {
            return result.get(0);
        }
    }

	/**
	 * Uses an untyped query with a positional parameter; a null or empty result gives null, and
	 * any match beyond the first is ignored.
	 */
	public ServiceUserBinding getByUserId(int userId) {
		List<ServiceUserBinding> result = em.createQuery(
				"SELECT s FROM ServiceUserBinding s WHERE s.user.id=?1").setParameter(1, userId).getResultList();
        if (CollectionUtils.isEmpty(result)) {
            return null;
        } else {
            return result.get(0); 
        }
	}
	
	@Override
	public void persist(ServiceUserBinding instance) {
		super.persist(instance); 
	}
}
