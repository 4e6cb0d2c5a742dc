/*
 * Supplies JPA metamodel entity types, iterable and looked up per entity.
 */
package com.sap.businessone.odata4j.config;

import javax.persistence.metamodel.EntityType;

public interface EntitySource extends Iterable<EntityType<?>>{
	
	EntityType<?> getEntityType(EntityTypeInfo entityTypeInfo);

}
