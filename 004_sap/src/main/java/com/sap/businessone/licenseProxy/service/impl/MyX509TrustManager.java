/*
 * Wraps the platform's default X509 trust manager, so certificate checks on these connections
 * follow the JVM's standard trust store. The constructor keeps the first X509TrustManager the
 * default factory offers. Every check and issuer query is forwarded to it unchanged, so a
 * CertificateException is thrown exactly when the platform would throw one.
 */
package com.sap.businessone.licenseProxy.service.impl;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager for the SLD connections. Like MyHostnameVerifier it defers to the platform's
 * default trust manager.
 */
class MyX509TrustManager implements X509TrustManager {

	private final X509TrustManager platformTrustManager;

	MyX509TrustManager() {
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the platform's default trust store.
			factory.init((KeyStore) null);
			X509TrustManager found = null;
			for (TrustManager tm : factory.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					found = (X509TrustManager) tm;
					break;
				}
			}
			platformTrustManager = found;
		} catch (GeneralSecurityException e) {
			// Lookup failures become unchecked, so the constructor declares no exception.
			throw new IllegalStateException("No default trust manager", e);
		}
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		platformTrustManager.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		platformTrustManager.checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return platformTrustManager.getAcceptedIssuers();
	}
}
