/*
 * Holds one public mutable flag, isLock, which starts false.
 */
package com.sap.businessone.base;

public class Lock {
	public boolean isLock = false;
}
