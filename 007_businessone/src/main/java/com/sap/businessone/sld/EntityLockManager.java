/*
 * Tracks locks keyed by arbitrary objects, optionally carrying exceptions that a later check can
 * match and throw.
 */
package com.sap.businessone.sld;

import com.sap.businessone.odata4j.enhance.ODataServiceException;

public interface EntityLockManager {

	void addEntityLock(Object object);
	void addEntityLock(Object object, ODataServiceException exception);
	void removeEntityLock(Object object);
	boolean containsEntityLock(Object object);
	void checkContainsEntityLock(Object object, ODataServiceException exception);
}
