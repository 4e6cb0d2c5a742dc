/*
 * Contract that turns a JPA metamodel attribute and an EntityTypeInfo into a navigation property
 * builder.
 */
package com.sap.businessone.odata4j.edm.builder;

import com.sap.businessone.odata4j.config.EntityTypeInfo;
import com.sap.businessone.odata4j.edm.EdmNavigationProperty;

import javax.persistence.metamodel.Attribute;

public interface EdmNavPropertyBuilder {
	EdmNavigationProperty.Builder build(Attribute<?, ?> singularAttribute,
																EntityTypeInfo entityTypeInfo);

}
