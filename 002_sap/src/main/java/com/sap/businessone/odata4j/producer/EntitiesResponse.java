/*
 * Response for an entity-set query: the set, its entities, an inline count boxed as Integer, a
 * skip token and the binding function imports.
 */
package com.sap.businessone.odata4j.producer;

import com.sap.businessone.odata4j.core.OEntity;
import com.sap.businessone.odata4j.edm.EdmEntitySet;
import com.sap.businessone.odata4j.edm.EdmFunctionImport;

import java.util.Collection;
import java.util.List;

public interface EntitiesResponse extends BaseResponse {
	EdmEntitySet getEntitySet();
	List<OEntity> getEntities();

	Integer getInlineCount();
	String getSkipToken();
	
	Collection<EdmFunctionImport> getBindingFunctions();
}
