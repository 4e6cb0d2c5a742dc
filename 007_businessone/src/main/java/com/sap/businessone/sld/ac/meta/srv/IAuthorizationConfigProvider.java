/*
 * Supplies the authorization configuration that the builder and validator take as their input.
 */
package com.sap.businessone.sld.ac.meta.srv;

import com.sap.businessone.sld.ac.meta.model.AuthorizationConfig;

/**
 *
 * Get the authorization configuration
 *
 */
public interface IAuthorizationConfigProvider {
	public AuthorizationConfig getAuthorizationConfig();
}
