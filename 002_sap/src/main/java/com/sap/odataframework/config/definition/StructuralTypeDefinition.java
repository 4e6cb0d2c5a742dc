/*
 * Read access to a mapped class and its properties, found by Java name or service name, plus
 * string attributes by key.
 */
package com.sap.odataframework.config.definition;

import java.util.Collection;

public interface StructuralTypeDefinition {

	public Class<?> getType();

	public EntityPropertyDefinition findPropertyByServiceName(String serviceName);

	public EntityPropertyDefinition findPropertyByName(String propertyName);

	public String findAttribute(String key);

	public Collection<EntityPropertyDefinition> findProperties();

}
