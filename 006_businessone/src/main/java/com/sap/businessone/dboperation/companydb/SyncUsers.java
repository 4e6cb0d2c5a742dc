/*
 * User operations on a company database: sync bindings, delete one user, read power and super-user
 * flags, and fetch per-user attribute maps.
 */
package com.sap.businessone.dboperation.companydb;

import com.sap.businessone.sld.model.B1UserBinding;

import java.util.List;
import java.util.Map;

public interface SyncUsers extends CompanyDBOperation {
	
	boolean syncUsersTo(List<B1UserBinding> users);

	boolean deleteUser(B1UserBinding b1user);
	
	boolean[] isSuperUser(String[] userCodes);
	
	boolean[] isPowerUser(String[] userCodes);

	Map<String, Map<String, String>> getB1UserInfo(List<String> userCodeList);
}
