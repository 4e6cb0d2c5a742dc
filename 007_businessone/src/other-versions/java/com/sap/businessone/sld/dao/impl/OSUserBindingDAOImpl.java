/*
 * Finds OS user bindings by domain and user name, by domain alone, or by owning User. The name and
 * domain lookups compare case-insensitively and skip bindings whose user is marked deleted. The
 * lookup by User applies no deletion filter.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.sld.model.OSUserBinding;
import com.sap.businessone.sld.model.User;
import com.sap.odataframework.dao.GenericDAOImpl;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Repository;

@Repository("OSUserBindingDAO")
public class OSUserBindingDAOImpl extends GenericDAOImpl<OSUserBinding> {
	public OSUserBinding get(final String domain, final String username) {
        List<OSUserBinding> rs = null;
            // Lower-casing both sides lets "Admin" match "admin"; when several rows match, the
            // first one returned is used.
            rs = em.createQuery("SELECT o FROM OSUserBinding o WHERE lower(o.osUser)=lower(:osuser) AND lower(o.domain)=lower(:domain) AND o.user.deleted=false", OSUserBinding.class)
                    .setParameter("osuser", username)
                    .setParameter("domain", domain).getResultList();
        if (CollectionUtils.isEmpty(rs)) {
            return null;
        }
        return rs.get(0);
	}
	
	public List<OSUserBinding> getByDomain(final String domain) {
		List<OSUserBinding> rs = null;
		// A null domain selects bindings whose domain is null or empty, because comparing against
		// a null parameter in the other query would match no row.
		if (domain != null) {
			rs = em.createQuery("SELECT o FROM OSUserBinding o WHERE lower(o.domain)=lower(:domain) AND o.user.deleted=false", OSUserBinding.class)
				.setParameter("domain", domain).getResultList();
		} else {
			rs = em.createQuery("SELECT o FROM OSUserBinding o WHERE (o.domain is null OR o.domain='') AND o.user.deleted=false", OSUserBinding.class).getResultList();
		}
		return rs;
	}
	
	public OSUserBinding osuserBindingOfUser(final User user) {
		List<OSUserBinding> rs = em
				.createQuery("SELECT o FROM OSUserBinding o WHERE o.user.id=:id", OSUserBinding.class)
				.setParameter("id", user.getId()).getResultList();
		if (CollectionUtils.isEmpty(rs)) {
			return null;
		}
		return rs.get(0);
	}

}
