package com.sap.businessone.sld.ac.meta.srv;

import com.sap.businessone.sld.ac.meta.model.AuthorizationConfig;

import java.util.List;

/**
 * Validator will go through all paths that have been defined. Validate each one
 * of them against the whole metadata.
 *
 */
public interface IAuthorizationModelValidator {
	/**
	 * Returns one message per missing link; an empty list means no gaps.
	 */
	public List<String> validate(AuthorizationConfig config);
}
