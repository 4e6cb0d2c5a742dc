/*
 * Answers entity and join lookups against OData service metadata, taken from the configured
 * ConfigHandler for the chosen OData version or, when no handler is set, from WebContext. Join
 * conditions are built from the two entities' type info, initialised, and cached per direction in
 * an instance map, so repeated path segments reuse them. The class-based lookups go through
 * getEntityByClassname, which matches on a type's simple name.
 */
package com.sap.businessone.sld.ac.meta.srv.impl;

import com.sap.businessone.odata4j.config.ConfigHandler;
import com.sap.businessone.odata4j.config.EntityTypeInfo;
import com.sap.businessone.odata4j.config.ODataService;
import com.sap.businessone.odata4j.config.PropInfo;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.sld.ac.meta.model.JoinCondition;
import com.sap.businessone.sld.ac.meta.model.MetadataException;
import com.sap.businessone.sld.ac.meta.srv.IEntityResolver;
import com.sap.odataframework.ac.auth.IAuthorizationEvent;
import com.sap.odataframework.dao.GenericDAO;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.metamodel.EntityType;

/**
 * Resolve the JPA entity relation
 *
 */
public class JPAEntityResolver implements IEntityResolver {

	private ConfigHandler handler;

	/**
	 * Used only when a ConfigHandler is present; defaults to v2.
	 */
	private String oDataVersion = "v2";

	/**
	 * Cache of initialised join conditions keyed by "source:target"; entries are never removed.
	 */
	private Map<String, JoinCondition> conditions = new HashMap<String, JoinCondition>();

	@Override
	public EntityTypeInfo getEntityById(String id) {
		ODataService oDataService = getODataService();
		return oDataService.getEntityTypeInfoByName(id);
	}

	private ODataService getODataService() {
		if (this.handler == null) {
			return WebContext.getODataService();
		}
		return handler.getODataService(oDataVersion);
	}

	@Override
	public JoinCondition getJoinCondition(String sourceEntityId, String targetEntityId) {
		// The key is ordered, so A to B and B to A are resolved and cached separately.
		String key = sourceEntityId + ":" + targetEntityId;
		if (this.conditions.containsKey(key)) {
			return this.conditions.get(key);
		}

		ODataService oDataService = getODataService();

		EntityTypeInfo sourceEntity = oDataService.getEntityTypeInfoByName(sourceEntityId);
		EntityTypeInfo targetEntity = oDataService.getEntityTypeInfoByName(targetEntityId);

		// Both ends are looked up before either is checked, and a missing one throws rather than
		// returning null.
		if (sourceEntity == null) {
			throw new MetadataException("Unable to find meta data definition for " + sourceEntityId);
		}

		if (targetEntity == null) {
			throw new MetadataException("Unable to find meta data definition for " + targetEntityId);
		}

		JoinCondition joinCondition = new JoinCondition();
		joinCondition.setSourceEntityType(sourceEntity);
		joinCondition.setTargetEntityType(targetEntity);

		joinCondition.init();

		// Only conditions whose init completed reach the cache, since any throw above skips this
		// put.
		this.conditions.put(key, joinCondition);

		return joinCondition;
	}

	public void setConfigHandler(ConfigHandler handler) {
		this.handler = handler;
	}

	String getoDataVersion() {
		return oDataVersion;
	}

	public void setoDataVersion(String oDataVersion) {
		this.oDataVersion = oDataVersion;
	}

	@Override
	public EntityTypeInfo getEntityByClassname(String className) {
		ODataService oDataService = getODataService();
		if (oDataService == null) {
			return null;
		}
		for (EntityTypeInfo info : oDataService.getEntityTypeInfos()) {
			// The first type whose simple name matches wins, so two classes with the same simple
			// name in different packages cannot be told apart.
			if (className.equals(info.getTypeInfo().getType().getSimpleName())) {
				return info;
			}
		}
		return null;
	}

	@Override
	public EntityTypeInfo findEntityInClass(String className, String referenceName) {
		ODataService oDataService = getODataService();

		EntityTypeInfo entity = getEntityByClassname(className);
		if (entity == null) {
			throw new MetadataException("Entity info by classname {0} not found", className);
		}

		PropInfo property = entity.findProperty(referenceName);

		if (property == null) {
			throw new MetadataException("Property {1} is not found in class {0}", className, referenceName);
		}

		// The referenced property's component type is mapped back to its own entity info, giving
		// the real type behind a reference name.
		return oDataService.getEntityTypeInfoByClass(property.getComponentType());

	}

	@Override
	public EntityType<?> getJPAEntityTypeByClass(Class<?> componentType) {
		ODataService oDataService = getODataService();
		EntityTypeInfo entityInfo = getEntityByClassname(componentType.getSimpleName());
		return oDataService.getEntityTypeFinder().findEntityType(entityInfo);
	}

	@Override
	public IAuthorizationEvent<?> getAuthorizationEventHandler(Class<?> clazz) {
		ODataService oDataService = getODataService();
		GenericDAO<?> entityOperator = oDataService.getEntityOperator(clazz);
		if (entityOperator == null) {
			return null;
		}
		// The entity's DAO is returned as the handler only when it also implements
		// IAuthorizationEvent; otherwise null.
		if ((entityOperator instanceof IAuthorizationEvent)) {
			return (IAuthorizationEvent<?>) entityOperator;
		}
		return null;
	}
}
