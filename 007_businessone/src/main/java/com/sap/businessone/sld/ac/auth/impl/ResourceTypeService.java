/*
 * Translates between Java entity classes and authorization resource types in both directions,
 * using an entity resolver for the class-to-entity step and the shared AuthorizationModelHolder
 * configuration for the resource-type step.
 */
package com.sap.businessone.sld.ac.auth.impl;

import com.sap.businessone.odata4j.config.EntityTypeInfo;
import com.sap.businessone.sld.ac.jpa.impl.AuthorizationModelHolder;
import com.sap.businessone.sld.ac.meta.model.AuthorizationEntity;
import com.sap.businessone.sld.ac.meta.srv.IEntityResolver;
import com.sap.businessone.sld.ac.meta.srv.impl.JPAEntityResolver;

import org.springframework.stereotype.Service;

@Service
public class ResourceTypeService {
	private IEntityResolver resolver = new JPAEntityResolver();
	private AuthorizationModelHolder model = AuthorizationModelHolder.getInstance();

	/**
	 * Only the class's simple name is looked up, so classes with the same name in different
	 * packages resolve alike; null comes back when either lookup misses.
	 */
	public String getResourceType(Class<?> clazz) {
		EntityTypeInfo entityInfo = resolver.getEntityByClassname(clazz.getSimpleName());
		if (entityInfo == null)
			return null;
		AuthorizationEntity entity = model.getAuthorizationConfig().getAuthorizationEntityByName(entityInfo.getName());
		if (entity == null)
			return null;
		return entity.getResourceType();
	}
	
	public Class<?> getClassByResourceType(String resourceType) {
		// The holder's config is only loaded when authorization is enabled, so both lookups need
		// it to be enabled.
		AuthorizationEntity entity = model.getAuthorizationConfig().getAuthorizationEntityByResourceType(resourceType);
		if (entity == null)
			return null;
		
		String entityName = entity.getId();
		EntityTypeInfo entityInfo = resolver.getEntityById(entityName);

		if (entityInfo != null)
			return entityInfo.getTypeInfo().getType();
		
		return null;
	}

	public void setResolver(IEntityResolver resolver) {
		this.resolver = resolver;
	}
}
