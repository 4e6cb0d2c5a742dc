/*
 * Static front for identifier generation and validation, passing every call to one shared
 * ApplicationIdentifierService created when the class loads.
 */
package com.sap.businessone.ext.extension;

import com.sap.businessone.sld.function.ApplicationIdentifierService;

public class ExtensionIdentifierGenerator {
	private static ApplicationIdentifierService service = new ApplicationIdentifierService();

	public static String genenrateIdentifier(String extensionName) {
		return service.generateIdentifier(extensionName);
	}
	
	public static boolean validateIdentifier(String identifier){
		return service.validateIdentifier(identifier);
	}
}
