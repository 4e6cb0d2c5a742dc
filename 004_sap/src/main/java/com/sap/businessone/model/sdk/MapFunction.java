/*
 * Callback that turns one element into one mapped value.
 */
package com.sap.businessone.model.sdk;

public interface MapFunction<F,T> {
	public T map(F elements);
}
