/*
 * Contract that derives the list of association builders for a given ODataService configuration.
 */
package com.sap.businessone.odata4j.edm.builder;

import com.sap.businessone.odata4j.config.ODataService;
import com.sap.businessone.odata4j.edm.EdmAssociation;

import java.util.List;

public interface EdmAssociationsBuilder {
	List<EdmAssociation.Builder> build(ODataService oDataService);
}
