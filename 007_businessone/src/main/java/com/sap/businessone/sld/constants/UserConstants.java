/*
 * The two user status strings and the anonymous user's integer id, 2.
 */
package com.sap.businessone.sld.constants;

public class UserConstants {
	public static final String USER_STATUS_ACTIVE = "Active";
	public static final String USER_STATUS_INACTIVE = "Inactive";

	public static final int ANONYMOUS_USER_ID = 2;
}
