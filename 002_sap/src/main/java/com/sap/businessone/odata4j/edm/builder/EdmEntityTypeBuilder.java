/*
 * Contract that creates an entity type builder from a source object of type T and its
 * EntityTypeInfo.
 */
package com.sap.businessone.odata4j.edm.builder;

import com.sap.businessone.odata4j.config.EntityTypeInfo;
import com.sap.businessone.odata4j.edm.EdmEntityType;

public interface EdmEntityTypeBuilder<T> {
	EdmEntityType.Builder build(T type, EntityTypeInfo entityTypeInfo);
}
