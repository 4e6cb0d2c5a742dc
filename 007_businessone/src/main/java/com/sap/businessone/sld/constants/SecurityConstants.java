/*
 * Interface of four string constants naming tokens and the application; a class implementing it
 * can use them unqualified.
 */
package com.sap.businessone.sld.constants;

public interface  SecurityConstants {
	public static final String SESSION_SECURITY_TOKEN = "SECURITY_TOKEN";
	public static final String SLD_APP_NAME = "SYSTEM_LANDSCAPE_DERICTORY";
	public static final String REQUEST_SECURITY_TOKEN = "SecurityToken";
	public static final String SESSION_TOKEN = "SessionToken";
}
