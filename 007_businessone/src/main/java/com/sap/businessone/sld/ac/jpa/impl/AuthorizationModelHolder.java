/*
 * Holds one shared authorization configuration, read from the XML file named by a setting, and the
 * authorization paths built from it, keyed by entity name. Loading runs in the constructor only
 * when the authorization service is enabled; otherwise the config and path map stay null and the
 * lookups cannot be used. It can also find, for a non-user entity, a shortest path to the user
 * entity named "Group", first directly among Group's own paths and otherwise through one of the
 * entity's authorization entities.
 */
package com.sap.businessone.sld.ac.jpa.impl;

import com.sap.businessone.sld.ac.meta.model.AuthorizationConfig;
import com.sap.businessone.sld.ac.meta.model.AuthorizationPath;
import com.sap.businessone.sld.ac.meta.model.AuthorizationPaths;
import com.sap.businessone.sld.ac.meta.model.UserEntity;
import com.sap.businessone.sld.ac.meta.srv.IAuthorizationModelBuilder;
import com.sap.businessone.sld.ac.meta.srv.impl.AuthorizationModelBuilder;
import com.sap.businessone.sld.ac.meta.srv.impl.XmlAuthorizationConfigProvider;
import com.sap.odataframework.SettingsWrapper;
import com.sap.odataframework.ac.auth.AuthorizationServiceFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AuthorizationModelHolder {
	private static final String ODATA4J_RAC_AUTHORIZATION_CONFIG_PATH = "odata4j.rac.authorization.config.path";
	private Map<String, AuthorizationPaths> paths = null;
	private static AuthorizationModelHolder holder = null;
	private AuthorizationConfig authorizationConfig;

	/**
	 * The first call builds the instance and so triggers the load; later calls return the same
	 * object.
	 */
	public static AuthorizationModelHolder getInstance() {
		if (holder == null) {
			holder = new AuthorizationModelHolder();
		}

		return holder;
	}

	private AuthorizationModelHolder() {
		if (AuthorizationServiceFactory.isEnabled()) {
			initAuthorizationModel();
		}
	}

	public AuthorizationPaths getAuthorizationModel(String entityName) {
		return paths.get(entityName);
	}

	private void initAuthorizationModel() {
		XmlAuthorizationConfigProvider config = new XmlAuthorizationConfigProvider();

		String path = new SettingsWrapper().get(ODATA4J_RAC_AUTHORIZATION_CONFIG_PATH);
		config.setPath(path);
		IAuthorizationModelBuilder builder = new AuthorizationModelBuilder();

		authorizationConfig = config.getAuthorizationConfig();
		paths = builder.buildAuthorizationPath(authorizationConfig);
	}

	public AuthorizationConfig getAuthorizationConfig() {
		return authorizationConfig;
	}

	public UserEntity getUserEntity(String name) {
		return this.authorizationConfig.getUserEntityByName(name);
	}

	public AuthorizationPaths getUserDependentModel(String name) {
		AuthorizationPaths authorizationModel = getAuthorizationModel(name);

		if (authorizationModel == null) {
			return null;
		}

		// A user entity itself gets no dependent model.
		if (getUserEntity(name) != null) {
			return null;
		}

		// A direct path is used whenever one exists, even if an indirect one would be shorter.
		AuthorizationPath dependentModel = findShortestDirectPathToGroupEntity(name);
		if (dependentModel == null) {
			dependentModel = findShortestIndirectPathToGroupEntity(name);
		}

		if (dependentModel == null) {
			return null;
		}

		AuthorizationPaths path = new AuthorizationPaths();
		path.setId(name);
		path.addPath(dependentModel);

		return path;
	}

	private AuthorizationPath findShortestIndirectPathToGroupEntity(String entityId) {
		AuthorizationPaths authorizationModel = this.getAuthorizationModel(entityId);
		AuthorizationPath shortestPath = null;
		// Pairs each of this entity's paths with its authorization entity's direct path to Group,
		// keeping the pairing with the smallest summed length.
		for (AuthorizationPath path : authorizationModel.getPaths()) {
			String authorizationEntityId = path.getAuthorizationEntityId();
			AuthorizationPath directPath = findShortestDirectPathToGroupEntity(authorizationEntityId);
			if (directPath == null) {
				continue;
			}

			if (shortestPath == null || shortestPath.getPath().size() > directPath.getPath().size() + path.getPath().size()) {
				shortestPath = new AuthorizationPath();
				shortestPath.setId(authorizationModel.getId());

				// Reverse the path to the authorization entity, then continue along its direct path to the group
				List<String> newPath = new ArrayList<String>();
				// For example, path [A, B, C] and direct path [D, E] give [C, B, A, E]: this path
				// reversed, followed by the direct path without its first element.
				for (int i = path.getPath().size() - 1; i >= 0; i--) {
					newPath.add(path.getPathEntity(i));
				}
				newPath.addAll(directPath.getPath().subList(1, directPath.getPath().size()));

				shortestPath.setPath(newPath);
			}
		}

		return shortestPath;
	}

	private AuthorizationPath findShortestDirectPathToGroupEntity(String entityId) {
		// Needs a user entity named "Group" in the config; each of its paths is searched for
		// entityId at any position.
		UserEntity userEntity = this.authorizationConfig.getUserEntityByName("Group");
		AuthorizationPaths authorizationModel = this.getAuthorizationModel(userEntity.getId());
		AuthorizationPath shortestPath = null;

		for (AuthorizationPath path : authorizationModel.getPaths()) {
			for (String entityName : path.getPath()) {
				if (entityName.equals(entityId)) {
					// The comparison is strict, so among equally short paths the earlier one is
					// kept; the Group's own path object is returned, not a copy.
					if (shortestPath == null || shortestPath.getPath().size() > path.getPath().size()) {
						shortestPath = path;
						break;
					}
				}
			}
		}

		return shortestPath;
	}
}
