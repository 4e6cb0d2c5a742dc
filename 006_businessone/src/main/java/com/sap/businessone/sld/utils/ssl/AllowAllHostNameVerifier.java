/*
 * Host-name verifier whose verify always returns true, so no host name or session is rejected.
 */
package com.sap.businessone.sld.utils.ssl;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class AllowAllHostNameVerifier implements HostnameVerifier
{
	@Override
	public boolean verify(String hostname, SSLSession session) 
	{
		return true;
	}
}
