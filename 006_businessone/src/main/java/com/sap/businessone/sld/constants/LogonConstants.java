/*
 * String names for logon parameters, plus the codes for the two login types.
 */
package com.sap.businessone.sld.constants;

/**
 * Contains constants used by logon, including parameters
 * 
 */
public final class LogonConstants
{

	public static final String	LOGIN_TYPE		             = "LOGIN_TYPE";
	public static final String	LOGIN_USER_INFO	             = "LOGIN_USER_INFO";

	/**
	 * Login types are text codes, not numbers: "1" for account logon and "2" for SSO.
	 */
	public static final String	LOGIN_TYPE_ACCOUNT           = "1";
	public static final String	LOGIN_TYPE_SSO			     = "2";

	public static final String	LOGIN_STATUS	             = "LOGIN_STATUS";
	public static final String	LOGIN_PRIV_ACCOUNT           = "LOGIN_PRIV_ACCOUNT";
	public static final String	LOGIN_CREDENTIAL_STATUS      = "LOGIN_CREDENTIAL_STATUS";

	public static final String	APPLICATION			         = "APPLICATION";
	public static final String	SERVICE		 		         = "SERVICE";
	public static final String	CCC			                 = "CCC";
}
