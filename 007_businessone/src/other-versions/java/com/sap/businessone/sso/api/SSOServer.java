/*
 * Declares the static native entry points of the server-side single sign-on library, whose name
 * ServerAPI is given to the LoadLibrary superclass. Apart from Initialize, CreateSSOData,
 * LogonUser, UserInDomain and Ping, each call takes the int data handle returned by CreateSSOData.
 * SLDSecureServerContext calls Initialize once, then drives the request, status, name and delete
 * calls for each exchange.
 */
package com.sap.businessone.sso.api;

import com.sap.businessone.base.LoadLibrary;

public final class SSOServer extends LoadLibrary {

	private static final String SERVERAPI_DLL = "ServerAPI";

	public SSOServer() {
		super(new String[] { SERVERAPI_DLL });
	}

	public static native void Initialize();

	public static native int CreateSSOData();

	public static native long AcquireCredentialsHandleEx(int flag);

	public static native byte[] GetFirstClientRequest(int flag, byte[] clientToken, int len);

	public static native byte[] GetClientSecondRequest(int flag, byte[] clientToken, int len);
	
	public static native boolean CheckSSOStatus(int flag);
	
	public static native long QueryContextAttributesEx(int flag, int attribute);
	
	public static native int GetLastError(int flag);
	
	public static native int ImpersonateSecurityContextEx(int flag);
	
	public static native String GetUserNameEx(int flag);
	
	public static native int DeleteSSOData(int flag);
	
	public static native String GetNameAfterQueryAttribute(int flag);

	public static native boolean LogonUser(String Account, String domain, String passwd,int logonType,int logonProvider);
	
	public static native boolean UserInDomain(String userName);
	
	public static native boolean  Ping(String address);


}
