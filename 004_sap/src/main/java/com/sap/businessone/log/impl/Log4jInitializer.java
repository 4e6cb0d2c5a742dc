/*
 * Contract for one-time setup of the logging framework.
 */
package com.sap.businessone.log.impl;

public interface Log4jInitializer {
	public void initialize();
}
