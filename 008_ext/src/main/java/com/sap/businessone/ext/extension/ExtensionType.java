/*
 * Names each kind of extension, with each constant overriding getName to give its stored text
 * form.
 */
package com.sap.businessone.ext.extension;

import java.util.HashMap;
import java.util.Map;

public enum ExtensionType {
	ADD_ON {
		@Override
		public String getName() {
			return ADD_ON_NAME;
		}
	},
	LIGHT_WEIGHT {
		@Override
		public String getName() {
			return LIGHT_WEIGHT_NAME;
		}
	},
	LIGHT_WEIGHT_MV {
		@Override
		public String getName() {
			return LIGHT_WEIGHT_MV_NAME;
		}
		
	},
	SCRIPT {
		@Override
		public String getName() {
			return SCRIPT_NAME;
		}
	};

	private static final String ADD_ON_NAME = "AddOn";
	private static final String LIGHT_WEIGHT_NAME = "LightAddOn";
	private static final String LIGHT_WEIGHT_MV_NAME = "LightAddOnMV";
	private static final String SCRIPT_NAME= "SBOScript";
	
	/**
	 * Reverse map from stored text to constant, filled once when the enum loads; the name
	 * constants above are compile-time constants, so they are ready when the constant bodies use
	 * them.
	 */
	private static final Map<String, ExtensionType> directory = new HashMap<String, ExtensionType>(
			4);

	static {
		for (ExtensionType category : ExtensionType.values())
			directory.put(category.getName(), category);
	}

	public abstract String getName();

	/**
	 * Matches the exact stored text and returns null for any other string.
	 */
	public static ExtensionType fromName(String typeName) {
			return directory.get(typeName);
	}
}
