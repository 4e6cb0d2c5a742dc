/*
 * Chooses the permission checker for a resource type: the exact string "FUNCTION" selects
 * FunctionAccessManager, and anything else, including null, selects EntityAccessmanager.
 */
package com.sap.businessone.sld.permission;

public class AccessManagerFactory {
	
	public static ResourceAccessManager getManager(String resourceType){
		if("FUNCTION".equals(resourceType)){
			return new FunctionAccessManager();
		}else{
			return new EntityAccessmanager();
		}
		
	}

}
