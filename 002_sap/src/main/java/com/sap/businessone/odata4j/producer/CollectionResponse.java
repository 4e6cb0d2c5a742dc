package com.sap.businessone.odata4j.producer;

import com.sap.businessone.odata4j.core.OCollection;
import com.sap.businessone.odata4j.core.OObject;

/**
 * Response holding an OCollection of T together with its response name.
 */
@SuppressWarnings("rawtypes")
public interface CollectionResponse<T extends OObject> extends BaseResponse {
	OCollection<T> getCollection();
	String getResponseName();

	/**
	 * The name the Atom writer gives the collection: the response name.
	 */
	default String getCollectionName() {
		return getResponseName();
	}
}
