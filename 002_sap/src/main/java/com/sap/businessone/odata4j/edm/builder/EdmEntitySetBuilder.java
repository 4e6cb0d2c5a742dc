/*
 * Contract that produces the list of entity set builders for an ODataService.
 */
package com.sap.businessone.odata4j.edm.builder;

import com.sap.businessone.odata4j.config.ODataService;
import com.sap.businessone.odata4j.edm.EdmEntitySet;

import java.util.List;

public interface EdmEntitySetBuilder {
	List<EdmEntitySet.Builder> build(ODataService oDataService);
}
