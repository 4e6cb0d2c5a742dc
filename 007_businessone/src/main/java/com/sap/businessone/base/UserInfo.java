/*
 * Read-only view of a user: identity, status, role ids, group membership and operator or reseller
 * flags.
 */
package com.sap.businessone.base;

import java.util.List;

public interface UserInfo {
	Integer getId();

	String getName();

	String getStatus();

	Boolean getDeleted();

	Integer[] getRoleId();

	List<UserGroup> getGroups();

	boolean isCloudOperator();

	boolean isReseller();

	UserGroup getPrimaryGroup();

}
