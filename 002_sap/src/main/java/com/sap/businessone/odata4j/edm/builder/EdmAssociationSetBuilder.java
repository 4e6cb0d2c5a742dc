/*
 * Contract that turns an ODataService's configuration into a list of association set builders.
 */
package com.sap.businessone.odata4j.edm.builder;

import com.sap.businessone.odata4j.config.ODataService;
import com.sap.businessone.odata4j.edm.EdmAssociationSet;

import java.util.List;

public interface EdmAssociationSetBuilder {
	List<EdmAssociationSet.Builder> build(ODataService oDataService);
}
