package com.sap.businessone.licenseProxy.service;

/**
 * Standard InitOption values; SCHEMA_HTTPS and SCHEMA_HTTP choose the connection scheme.
 */
public enum StandardInitOption implements InitOption {
	// Do not store any change since last initialized or re-initialized.
	SKIP_PERSISTENT,
	/**
	 * Skip auto register after initialized. 
	 */
	SKIP_AUTO_REGISTER,
	/**
	 * Specify to create https connection to remote App Server.
	 */
	SCHEMA_HTTPS,
	/**
	 * Specify to create http connection to remote App Server.
	 */
	SCHEMA_HTTP
}
