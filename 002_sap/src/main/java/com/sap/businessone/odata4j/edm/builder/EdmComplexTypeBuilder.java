/*
 * Contract that maps one ComplexTypeInfo configuration entry to a complex type builder.
 */
package com.sap.businessone.odata4j.edm.builder;

import com.sap.businessone.odata4j.config.ComplexTypeInfo;
import com.sap.businessone.odata4j.edm.EdmComplexType;

public interface EdmComplexTypeBuilder {
	EdmComplexType.Builder
		build(ComplexTypeInfo complexTypeInfo);
}
