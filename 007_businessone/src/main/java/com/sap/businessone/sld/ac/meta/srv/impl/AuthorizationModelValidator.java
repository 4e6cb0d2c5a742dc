/*
 * Checks that every path the builder derives can be joined hop by hop, by asking the resolver for
 * a join condition between each pair of neighbouring nodes. Missing links are collected as
 * messages rather than thrown, so one call reports all of them. Builder and resolver must be set
 * through the package-level setters before validate runs.
 */
package com.sap.businessone.sld.ac.meta.srv.impl;

import com.sap.businessone.sld.ac.meta.model.AuthorizationConfig;
import com.sap.businessone.sld.ac.meta.model.AuthorizationPath;
import com.sap.businessone.sld.ac.meta.model.AuthorizationPaths;
import com.sap.businessone.sld.ac.meta.model.JoinCondition;
import com.sap.businessone.sld.ac.meta.srv.IAuthorizationModelBuilder;
import com.sap.businessone.sld.ac.meta.srv.IAuthorizationModelValidator;
import com.sap.businessone.sld.ac.meta.srv.IEntityResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Default implementation of IAuthorizationModelValidator
 *
 */
public class AuthorizationModelValidator implements IAuthorizationModelValidator {

	private static final Log LOGGER = LogFactory.getLog(AuthorizationModelValidator.class);

	private IAuthorizationModelBuilder builder;

	private IEntityResolver resolver;

	@Override
	public List<String> validate(AuthorizationConfig config) {
		List<String> errors = new ArrayList<String>();
		Map<String, AuthorizationPaths> allPaths = builder.buildAuthorizationPath(config);

		for (AuthorizationPaths pathsForOneEntity : allPaths.values()) {

			for (AuthorizationPath path : pathsForOneEntity.getPaths()) {
				String authorizationEntityId = path.getAuthorizationEntityId();
				LOGGER.debug("Check authorization entity " + authorizationEntityId);
				List<String> pathNodes = path.getPath();
				// We check the existence of the join condition one by one
				for (int i = 0; i < pathNodes.size() - 1; i++) {
					// A path of n nodes yields n-1 checks: [A, B, C] checks A to B, then B to C,
					// and a single-node root path checks nothing.
					String sourceId = pathNodes.get(i);
					String targetId = pathNodes.get(i + 1);
					JoinCondition joinCondition = this.resolver.getJoinCondition(sourceId, targetId);
					// Only a null result is reported here; exceptions from the builder or resolver
					// are not caught and propagate to the caller.
					if (joinCondition == null) {
						errors.add("There is no connection between " + sourceId + " and " + targetId);
					} else {
						LOGGER.debug("Found join condition " + joinCondition);
					}
				}
			}
		}

		return errors;
	}

	void setBuilder(IAuthorizationModelBuilder builder) {
		this.builder = builder;
	}

	void setResolver(IEntityResolver resolver) {
		this.resolver = resolver;
	}

}
