/*
 * Host name verifier that passes every check to the platform default.
 */
package com.sap.businessone.licenseProxy.service.impl;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

class MyHostnameVerifier implements HostnameVerifier {

	/**
	 * Captured once when the class loads, so a later change to the default verifier is not seen
	 * here.
	 */
	private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

	// Defers to the platform's default host name check
	@Override
	public boolean verify(String hostname, SSLSession session) {
		
		return PLATFORM_VERIFIER.verify(hostname, session);
	}

}
