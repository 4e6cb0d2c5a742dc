/*
 * Whether a message comes from the application or the system.
 */
package com.sap.businessone.sld.message;

public enum MessageCategory {
	
	APPLICATION,
	SYSTEM

}
