/*
 * Predicate whose true result makes the filter helpers drop an element.
 */
package com.sap.businessone.model.sdk;

public interface FilterFunction<T> {
	public boolean filter(T element);
}
