/*
 * Contract that yields the function import builders for an ODataService configuration.
 */
package com.sap.businessone.odata4j.edm.builder;

import com.sap.businessone.odata4j.config.ODataService;
import com.sap.businessone.odata4j.edm.EdmFunctionImport;

import java.util.List;

public interface EdmFunctionBuilder {	
	List<EdmFunctionImport.Builder> build(ODataService oDataService);
}
