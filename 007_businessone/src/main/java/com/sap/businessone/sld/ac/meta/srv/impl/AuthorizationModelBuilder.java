/*
 * Expands an authorization configuration into every path from each authorization entity down
 * through its nested dependents, grouped by the id of each path's last node.
 * buildAuthorizationPath checks the input, then calls walkThroughOneAuthorizationEntity for each
 * entity. That method adds the entity's one-node path and lets breakDown recurse depth-first over
 * dependents. mergePaths then folds the local list into the shared result map.
 */
package com.sap.businessone.sld.ac.meta.srv.impl;

import com.sap.businessone.sld.ac.meta.model.AuthorizationConfig;
import com.sap.businessone.sld.ac.meta.model.AuthorizationEntity;
import com.sap.businessone.sld.ac.meta.model.AuthorizationPath;
import com.sap.businessone.sld.ac.meta.model.AuthorizationPaths;
import com.sap.businessone.sld.ac.meta.model.DependentEntity;
import com.sap.businessone.sld.ac.meta.model.MetadataException;
import com.sap.businessone.sld.ac.meta.srv.IAuthorizationModelBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AuthorizationModelBuilder implements IAuthorizationModelBuilder {

	@Override
	public Map<String, AuthorizationPaths> buildAuthorizationPath(AuthorizationConfig config) {
		// A null configuration or entity list fails fast instead of yielding an empty map.
		if (config == null || config.getAuthorizations() == null) {
			throw new MetadataException("Invalid authorization configuration");
		}
		Map<String, AuthorizationPaths> paths = new HashMap<String, AuthorizationPaths>();
		Set<String> authorizationEntities = new HashSet<String>();

		for (AuthorizationEntity entity : config.getAuthorizations()) {
			// Ids are tracked across the loop, so a second entity with the same id throws before
			// its paths are merged.
			if (authorizationEntities.contains(entity.getId())) {
				throw new MetadataException("Authorization entity can only appears once: " + entity.getId());
			}
			authorizationEntities.add(entity.getId());
			List<AuthorizationPath> localPath = walkThroughOneAuthorizationEntity(entity);
			mergePaths(paths, localPath);
		}
		return paths;
	}

	/**
	 * Merge the paths from one authorization entity into the whole path.
	 *
	 * @param paths
	 * @param localPath
	 */
	void mergePaths(Map<String, AuthorizationPaths> paths, List<AuthorizationPath> localPath) {
		for (AuthorizationPath path : localPath) {
			String entityId = path.getId();
			// Paths are keyed by their end node, so a dependent X reached from entities A and B
			// ends up with two paths, [A, X] and [B, X], under one key.
			AuthorizationPaths aPaths = paths.get(entityId);
			if (aPaths == null) {
				aPaths = new AuthorizationPaths();
				aPaths.setId(entityId);
				aPaths.addPath(path);
				paths.put(entityId, aPaths);
			} else {
				aPaths.addPath(path);
			}
		}
	}

	/**
	 * Get the local path for one authorization entity.
	 *
	 * @param entity
	 * @return
	 */
	List<AuthorizationPath> walkThroughOneAuthorizationEntity(AuthorizationEntity entity) {
		List<AuthorizationPath> paths = new ArrayList<AuthorizationPath>();
		AuthorizationPath apath = new AuthorizationPath();
		apath.setId(entity.getId());
		apath.setAuthorizationEntityId(entity.getId());
		List<String> currentPath = new ArrayList<String>();
		currentPath.add(entity.getId());
		// The list is copied so that later additions in breakDown never change this root path.
		apath.setPath(new ArrayList<String>(currentPath));
		paths.add(apath);

		breakDown(entity, currentPath, entity.getDependents(), paths);
		return paths;
	}

	private void breakDown(AuthorizationEntity aEntity, List<String> currentPath, List<DependentEntity> dependents,
			List<AuthorizationPath> paths) {
		if (dependents == null || dependents.isEmpty()) {
			return;
		}
		for (DependentEntity dEntity : dependents) {
			AuthorizationPath thisPath = new AuthorizationPath();
			thisPath.setAuthorizationEntityId(aEntity.getId());
			thisPath.setId(dEntity.getId());
			// Each dependent gets a fresh copy of its parent's path: for A with dependent B, which
			// has dependent C, this yields [A, B] then [A, B, C], both tagged with authorization
			// entity A.
			List<String> thePath = new ArrayList<String>(currentPath);
			thePath.add(dEntity.getId());
			thisPath.setPath(thePath);
			paths.add(thisPath);
			breakDown(aEntity, thePath, dEntity.getDependents(), paths);
		}
	}

}
