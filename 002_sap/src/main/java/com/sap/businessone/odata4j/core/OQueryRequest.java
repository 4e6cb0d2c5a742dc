/*
 * Fluent query request whose option methods, such as top, skip, filter and expand, return a
 * request for chaining, while execute yields the results as an Enumerable.
 */
package com.sap.businessone.odata4j.core;

import org.core4j.Enumerable;

public interface OQueryRequest<T> extends Iterable<T> {
	Enumerable<T> execute();
	
	OQueryRequest<T> top(int top);

	OQueryRequest<T> skip(int skip);

	OQueryRequest<T> orderBy(String orderBy);

	OQueryRequest<T> filter(String filter);

	OQueryRequest<T> select(String select);

	OQueryRequest<T> nav(Object key, String property);

	OQueryRequest<T> nav(OEntityKey key, String property);

	OQueryRequest<T> custom(String name, String value);

	OQueryRequest<T> expand(String expand);
}
