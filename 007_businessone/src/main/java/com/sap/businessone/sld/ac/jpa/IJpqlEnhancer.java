/*
 * Rewrites a JPQL string for the given user groups, optionally scoped to an entity class.
 */
package com.sap.businessone.sld.ac.jpa;

import com.sap.businessone.base.UserGroup;

public interface IJpqlEnhancer {

	public String enhanceJpql(String jpql, UserGroup... userGroups);
	
	public String enhanceJpql(String jpql, Class<?> thisClass, UserGroup... userGroups); 
	
}
