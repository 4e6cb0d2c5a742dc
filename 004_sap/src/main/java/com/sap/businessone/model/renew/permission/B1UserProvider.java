/*
 * Supplies a tenant's users and their stored model permissions, grouped per user, to the
 * permission services.
 */
package com.sap.businessone.model.renew.permission;

import java.util.List;
import java.util.Map;

public interface B1UserProvider {
	ModelUserInfo getUserById(int userId);
	
	List<ModelUserInfo> getCompanyUsers();
	
	List<ModelUserInfo> getSuperUsers();
	
	Map<ModelUserInfo, List<ModelPermission>> getExistedModelPermission(String absEntry);
}
