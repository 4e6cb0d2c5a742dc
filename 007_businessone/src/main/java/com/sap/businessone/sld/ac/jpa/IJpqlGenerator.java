/*
 * Produces enhancement strings for user groups from either a parsed query entity or an entity
 * class.
 */
package com.sap.businessone.sld.ac.jpa;

import com.sap.businessone.base.UserGroup;

import java.util.List;

public interface IJpqlGenerator {

	public List<String> getQueryEnhancement(QueryEntity queryEntity, UserGroup... userGroups);
	
	public List<String> getQueryEnhancement(Class<?> thisClass, UserGroup... userGroups);

}
