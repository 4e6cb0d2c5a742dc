/*
 * Holds shared string keys and values for session handling and single sign-on. As interface fields
 * they are implicitly public, static and final, so any class can read them without implementing
 * the interface.
 */
package com.sap.businessone.login;

public interface SSOConstants {
	static final String B1I_SESSION_ID = "JSESSIONID";
	
	static final String CACHED_B1I_SESSION_ID = "cached_b1i_session_id";
	
	static final String B1I_MOBILE_MOCK_PASSWORD = "SAP_B1I_MOBILE_MOCK_PASSWORD";
	
	static final String B1I_SESSION_VALIDATE_REQUEST_PREFIX = "://";
	
	static final String B1I_SESSION_VALIDATE_REQUEST_SUFFIX = "/B1iXcellerator/exec/ipo/vP.001sap0009.in_HCSX/com.sap.b1i.vplatform.runtime/INB_HT_CALL_SYNC_XPT/INB_HT_CALL_SYNC_XPT.ipo/proc?SessionID=";
	
	static final String SESSION_ID = "SessionID";
	
	static final String B1I_HOSTNAME = "b1iServerName";
	
	static final String B1I_SERVERPORT = "b1iServerPort";
	
	static final String B1I_SERVER_PROTOCOL = "b1iServerProcotol";
	
	static final String B1I_SERVER_KEY = "b1isrv";
	
	static final String PARAM_KEY_HOST = "host";
	
	static final String PARAM_KEY_PROTOCOL = "https";
}
