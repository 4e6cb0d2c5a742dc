/*
 * Keys for logon attributes, plus names for application and service.
 */
package com.sap.businessone.sld.constants;

public final class LogonConstants {
	
	public static final String LOGIN_TYPE = "LOGIN_TYPE";
	public static final String LOGIN_USER_INFO = "LOGIN_USER_INFO";
	/**
	 * Login types are the strings "1" and "2", not ints, so compare them with equals against
	 * stored values.
	 */
	public static final String LOGIN_TYPE_ACCOUNT = "1";    //login by account
	public static final String LOGIN_TYPE_SSO = "2";        //login by SSO
	public static final String LOGIN_STATUS = "LOGIN_STATUS";
	public static final String LOGIN_PRIV_ACCOUNT = "LOGIN_PRIV_ACCOUNT";
	public static final String LOGIN_CREDENTIAL_STATUS="LOGIN_CREDENTIAL_STATUS";
	
	public static final String APPLICATION = "APPLICATION";
	public static final String SERVICE = "SERVICE";

}
