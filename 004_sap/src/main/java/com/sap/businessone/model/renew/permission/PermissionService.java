/*
 * Contract for granting model and design-time privileges to users; each method reports success as
 * a boolean rather than throwing.
 */
package com.sap.businessone.model.renew.permission;

import com.sap.businessone.model.renew.sdk.Model;

import java.util.List;
import java.util.Map;

public interface PermissionService {
	
	boolean applyPrivileges(Map<ModelUserInfo,List<ModelPermission>> permissions);
	
	boolean applyDefaultPrivilege(List<ModelUserInfo> users);
	
	boolean applyDefaultPrivilegeToModel(List<Model> models, List<ModelUserInfo> users);
	
	boolean revokePrivileges(String companyName);
}
