/*
 * Base for license-manager implementations that keeps a shared Context and builds uniform error
 * texts for failed URL accesses. The protected suffix constants each begin with a space, so they
 * read as the end of a sentence after an operation name.
 */
package com.sap.businessone.licenseProxy.service.impl;

import com.sap.businessone.licenseProxy.service.Context;
import com.sap.businessone.licenseProxy.service.LicenseManager;

public abstract class AbstractLicenseManagerImpl implements LicenseManager {
	
	/**
	 * Each suffix starts with a space so it can be appended directly to a name, e.g. "getX" +
	 * suffix.
	 */
	protected static final String ERROR_MSG_882_NOT_SUPPORT = " is not supported in B1 882 implementation";
	protected static final String ERROR_MSG_OP_NOT_SUPPORT  = " is not supported in B1 OnPremise solution";
	protected static final String ERROR_MSG_OD_NOT_SUPPORT  = " is not supported in B1 OnDemand solution";
	
	/**
	 * Never assigned in this class, so it stays null until a subclass or caller sets it.
	 */
	protected Context context;

	// helper methods
	protected String getErrorMessage(String url, String requestParamAsString, boolean isJSON) {
		// With isJSON false the slot is empty, which leaves a double space: "... with  request
		// parameters[a=1]".
		return String.format("Error on accessing URL[%s] with %s request parameters[%s]", url, isJSON ? "JSON" : "", requestParamAsString);
	}

	/**
	 * Same message as the three-argument form, without the JSON marker.
	 */
	protected String getErrorMessage(String url, String requestParamAsString) {
		return getErrorMessage(url, requestParamAsString, false);
	}
	
	protected String getErrorMessage(String url) {
		return String.format("Error on accessing URL[%s]", url);
	}
	
}
