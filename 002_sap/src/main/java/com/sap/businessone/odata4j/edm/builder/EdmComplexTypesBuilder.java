/*
 * Contract that produces the list of complex type builders for an ODataService.
 */
package com.sap.businessone.odata4j.edm.builder;

import com.sap.businessone.odata4j.config.ODataService;
import com.sap.businessone.odata4j.edm.EdmComplexType;

import java.util.List;

public interface EdmComplexTypesBuilder {
	List<EdmComplexType.Builder> build(ODataService oDataService);
}
