/*
 * Resolves JPA metamodel entity types and attributes for Java classes and property names.
 */
package com.sap.odataframework.config;

import javax.persistence.metamodel.Attribute;
import javax.persistence.metamodel.EntityType;

public interface EntityTypeManager {

	EntityType<?> findEntityType(Class<?> javaType);

	Attribute<?, ?> findAttribute(Class<?> javaType, String propertyName);

}
