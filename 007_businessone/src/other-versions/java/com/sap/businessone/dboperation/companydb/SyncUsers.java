/*
 * Contract for syncing a list of user bindings, deleting one binding, and checking super-user or
 * power-user status for arrays of user codes.
 */
package com.sap.businessone.dboperation.companydb;

import com.sap.businessone.sld.model.B1UserBinding;

import java.util.List;

public interface SyncUsers extends CompanyDBOperation {
	boolean syncUsersTo(List<B1UserBinding> users);
	boolean deleteUser(B1UserBinding user);
	boolean[] isSuperUser(String[] userCodes);
	boolean[] isPowerUser(String[] userCodes);
}
