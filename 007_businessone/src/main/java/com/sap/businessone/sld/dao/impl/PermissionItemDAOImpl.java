/*
 * Looks up one PermissionItem by operation and by the entity set name that a class declares in its
 * DataService annotation, returning the first matching row or null when none exists.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.sld.model.PermissionItem;
import com.sap.odataframework.dao.GenericDAOImpl;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Repository;

@Repository("PermissionItemDAO")
public class PermissionItemDAOImpl extends GenericDAOImpl<PermissionItem> {
	public PermissionItem get(final String operation, final Class<?> cls) {
		// The class must carry a DataService annotation; without it getAnnotation returns null and
		// the entitySetName call below throws a NullPointerException.
		DataService dataService = cls.getAnnotation(DataService.class);
		List<PermissionItem> items = em
				.createQuery("SELECT i FROM PermissionItem i WHERE " + " i.resource.name=:name AND i.operation=:operation", PermissionItem.class)
				.setParameter("name", dataService.entitySetName())
				.setParameter("operation", operation).getResultList();
		if (CollectionUtils.isEmpty(items)) {
			return null;
		}
		return items.get(0);
	}
}
