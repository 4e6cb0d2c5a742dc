/*
 * Declares the static native entry points of the client-side single sign-on library, whose name
 * ClientAPI is handed to the LoadLibrary superclass on construction. Callers such as
 * SLDSecureClientContext create a data handle with CreateClientSSOData and pass that int to the
 * other calls.
 */
package com.sap.businessone.sso.api;

import com.sap.businessone.base.LoadLibrary;

public final class SSOClient extends LoadLibrary {

	private static final String CLIENTAPI_DLL = "ClientAPI";

	public SSOClient() {
		super(new String[] { CLIENTAPI_DLL });
	}

	/* ClientAPI */
	public static native int ClientAcquireCredentialsHandle(int flag);

	public static native byte[] AuthenticateFirstRequest(int flag, String userId);

	public static native byte[] AuthenticateRequestResponse(int flag, byte[] requestEncrypt, int tokenSize);

	public static native long ClientQueryContextAttributesEx(int flag, int attribute);

	public static native void ClientSSOInitialize();

	public static native int DeleteClientSSOData(int flag);

	public static native int CreateClientSSOData();

	public static native int ClientSSOGetLastError(int flag);

	public static native boolean CheckClientSSOStatus(int flag);

}
