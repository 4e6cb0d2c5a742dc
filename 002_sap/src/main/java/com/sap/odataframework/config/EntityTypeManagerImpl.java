/*
 * Looks up JPA metamodel entries for Java classes and caches them in Hashtables. findEntityType
 * scans the metamodel of the injected EntityManagerFactory when the cache misses. findAttribute
 * builds on it: it tries the per-class attribute cache, then the entity's JPA attributes, then a
 * reflected field wrapped as a transient attribute.
 */
package com.sap.odataframework.config;

import com.sap.businessone.odata4j.config.TransientSingularAttributeImpl;
import com.sap.businessone.odata4j.utils.ClassUtil;
import com.sap.sbo.common.exception.SystemException;

import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Map;

import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceUnit;
import javax.persistence.metamodel.Attribute;
import javax.persistence.metamodel.EntityType;

public class EntityTypeManagerImpl implements EntityTypeManager {

	private Map<Class<?>, EntityType<?>> entityTypies = new Hashtable<Class<?>, EntityType<?>>();

	private Map<Class<?>, Map<String, Attribute<?, ?>>> attriesMap = new Hashtable<Class<?>, Map<String, Attribute<?, ?>>>();

	@PersistenceUnit
	private EntityManagerFactory emf;

	@Override
	public EntityType<?> findEntityType(Class<?> javaType) {
		if (entityTypies.containsKey(javaType))
			return entityTypies.get(javaType);
		// This is a linear scan over all entities, and only a match is cached, so a class that is
		// not an entity is scanned again and throws on every call.
		for (EntityType<?> entityType : emf.getMetamodel().getEntities()) {
			if (entityType.getJavaType() == javaType) {
				entityTypies.put(javaType, entityType);
				return entityType;
			}
		}
		throw new SystemException("P132S342", new Object[]{entityTypies});
	}

	@Override
	public Attribute<?, ?> findAttribute(Class<?> javaType, String propertyName) {
		// A class seen for the first time gets a fresh map, which is stored in attriesMap only
		// once a JPA attribute is found.
		Map<String, Attribute<?, ?>> attries = new Hashtable<String, Attribute<?, ?>>();
		//find attries map
		if (attriesMap.containsKey(javaType))
			attries = attriesMap.get(javaType);
		//find attribute
		Attribute<?, ?> attr = attries.get(propertyName);
		if(attr!= null)
			return attr;
		//find in jpa entity type
		EntityType<?> entityType = this.findEntityType(javaType);
		for (Attribute<?, ?> att : entityType.getAttributes()) {
			if (att.getName().equals(propertyName)) {
				attries.put(propertyName, att);
				attriesMap.put(javaType, attries);
				return att;
			}
		}
		//find in normal types
		try {
			// This is reached only when the class is a known entity, because findEntityType throws
			// otherwise. The transient wrapper is built anew on each call and never cached.
			Field field = ClassUtil.getVisibleField(javaType, propertyName);
			return new TransientSingularAttributeImpl<Object, Object>(field);
		} catch (SecurityException e1) {
			throw new SystemException("P132S355", new Object[]{propertyName, javaType});
		}
	}

}
