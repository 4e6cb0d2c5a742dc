/*
 * Request for one entity result, where nav calls follow navigation properties before execute runs
 * it.
 */
package com.sap.businessone.odata4j.core;

import com.sap.businessone.odata4j.consumer.ODataRequest;

public interface OEntityRequest<T> extends ODataRequest<T> {
	T execute();

	OEntityRequest<T> nav(String propertyName, OEntityKey key);

	OEntityRequest<T> nav(String propertyName);
}
