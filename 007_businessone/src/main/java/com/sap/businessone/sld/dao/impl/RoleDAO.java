/*
 * Loads every Role with its permission items, then fills in each item's resource from a second
 * query that fetches all PermissionItems with their resources, keyed by id. The roles query runs
 * first, and the id map from getPermissionItems supplies the resources.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.sld.model.PermissionItem;
import com.sap.businessone.sld.model.Role;
import com.sap.odataframework.dao.GenericDAOImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository("RoleDAO")
public class RoleDAO extends GenericDAOImpl<Role> {  

    public List<Role> getAllPermission() {
    	String roleSql =  "select r from Role r left join FETCH r.permissionItems ";  
    	List<Role> resultList = getEntityManager().createQuery(roleSql, Role.class).getResultList();
    	Map<Integer, PermissionItem> items = getPermissionItems();
    	
    	for (Role role : resultList) {
    		for (PermissionItem pi :  role.getPermissionItems()) {
    			// Every item id reached through a role must be in the map; a missing id makes get
    			// return null, and getResource then throws a NullPointerException.
    			pi.setResource(items.get(pi.getId()).getResource());
    		}
    	}
        return resultList;
    }

	private Map<Integer, PermissionItem> getPermissionItems() {
		String piSql =  "select p from PermissionItem p left join fetch p.resource";  
    	List<PermissionItem> items = getEntityManager().createQuery(piSql, PermissionItem.class).getResultList();
    	Map<Integer, PermissionItem> itemsMap = new HashMap<Integer, PermissionItem>();
    	for (PermissionItem item : items) {
    		itemsMap.put(item.getId(), item);
    	}
		return itemsMap;
	}

}
