/*
 * Callback that maps one element to a HashMap keyed by String.
 */
package com.sap.businessone.model.sdk;

import java.util.HashMap;

public interface MapFunctionToHashMap<F,T> {
	public HashMap<String, T> map(F element);
}
