/*
 * Creates and validates extension identifiers by passing each call to one shared
 * ApplicationIdentifierService held in a static field.
 */
package com.sap.businessone.extension;

import com.sap.businessone.sld.function.ApplicationIdentifierService;

public class ExtensionIdentifierGenerator {
	private static ApplicationIdentifierService service = new ApplicationIdentifierService();
	
	public static String genenrateIdentifier(String extensionName) {
		return service.generateIdentifier(extensionName);
	}
	
	public static boolean validateIdentifier(String identifier) {
		return service.validateIdentifier(identifier);
	}
}
