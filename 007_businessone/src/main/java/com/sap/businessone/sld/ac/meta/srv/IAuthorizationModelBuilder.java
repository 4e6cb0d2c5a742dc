package com.sap.businessone.sld.ac.meta.srv;

import com.sap.businessone.sld.ac.meta.model.AuthorizationConfig;
import com.sap.businessone.sld.ac.meta.model.AuthorizationPaths;

import java.util.Map;

/**
 *
 * Builder will fill up all possible path for each sub entity / dependent
 * entity defined in authorization.
 *
 */
public interface IAuthorizationModelBuilder {

	/**
	 * Keyed by entity id; each value holds every path that ends at that entity.
	 */
	public Map<String, AuthorizationPaths> buildAuthorizationPath(AuthorizationConfig config);
}
