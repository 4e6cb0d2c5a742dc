/*
 * Contract whose single method, named builder, yields the entity type builders for an
 * ODataService.
 */
package com.sap.businessone.odata4j.edm.builder;

import com.sap.businessone.odata4j.config.ODataService;
import com.sap.businessone.odata4j.edm.EdmEntityType;

import java.util.List;

public interface EdmEntityTypesBuilder {
	
	List<EdmEntityType.Builder> builder(ODataService oDataService);
}
