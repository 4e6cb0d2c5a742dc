/*
 * Base type for objects built from serialized text. createTransportObject creates the requested
 * subclass through its no-argument constructor, then calls that instance's parse to fill it before
 * returning it.
 */
package com.sap.businessone.license.to;

import com.sap.businessone.license.LicenseClientException;

public abstract class TransportObject {
	protected abstract void parse(String serializedData);
	
	public static <T extends TransportObject>T createTransportObject(Class<T> clazz, String serializedData) {
		try {
			T t = clazz.newInstance();
			t.parse(serializedData);
			return t;
		} catch (InstantiationException e) {
			throw new LicenseClientException(e, "A default constructor must be defined");
		} catch (IllegalAccessException e) {
			throw new LicenseClientException(e, "A default constructor must be defined");
		}
	}
}
