/*
 * Reads a trust-store path and password from system properties, falling back to environment
 * variables, and loads a PKCS12 key store from them once, at class initialization.
 * getDefaultKeyStore returns that cached instance, or null if either setting is missing or loading
 * failed.
 */
package com.sap.businessone.sld.utils.ssl;

import java.io.FileInputStream;
import java.security.KeyStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultKeyStoreProvider {
	private static final Logger logger = LoggerFactory.getLogger(DefaultKeyStoreProvider.class);
	private static String pathTob1TrustStore = getConfigValueFromSystem("com.sap.b1.ssl.trustStore");
	private static String b1TrustStorePassword = getConfigValueFromSystem("com.sap.b1.ssl.trustStorePassword");
	
	/**
	 * Declared after the two settings because static fields initialize in textual order; placed
	 * earlier, both would still be null here.
	 */
	private static KeyStore ks = loadDefaultKeyStore();
	
	public static KeyStore getDefaultKeyStore(){
		return ks;
	}
	
	private static String getConfigValueFromSystem(String name) {
		String value = System.getProperty(name);
		// A system property takes precedence over an environment variable.
		if (null == value) {
			value = System.getenv(name);
		}
		return value;
	}

	private static KeyStore loadDefaultKeyStore() {
		if (!hasTrustStoreProvided()) {
			return null;
		}
		FileInputStream fis = null;
		try {
			KeyStore ks = KeyStore.getInstance("PKCS12"); //$NON-NLS-1$
			fis = new FileInputStream(pathTob1TrustStore);
			ks.load(fis, b1TrustStorePassword.toCharArray());
			return ks;
		} catch (Exception e) { //NOSONAR
			logger.error(e.getMessage(), e);
			return null;
		}
	}
	
	private static boolean hasTrustStoreProvided() {
		if (DefaultKeyStoreProvider.pathTob1TrustStore == null || DefaultKeyStoreProvider.b1TrustStorePassword == null) {
			return false;
		} else {
			return true;
		}
	}
}
