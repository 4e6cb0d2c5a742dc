/*
 * Names the kinds of extension, with a lookup from each kind's registration name back to its
 * constant.
 */
package com.sap.businessone.extension;

import java.util.HashMap;
import java.util.Map;

public enum ExtensionType {
	ADD_ON {
		@Override
		public String getName() { return ADD_ON_NAME; }
	},
	LIGHT_WEIGHT {
		@Override
		public String getName() { return LIGHT_WEIGHT_NAME; }
	},
	LIGHT_WEIGHT_MV {
		@Override
		public String getName() { return LIGHT_WEIGHT_MV_NAME; }
	},
	SCRIPT {
		@Override
		public String getName() { return SCRIPT_NAME; }
	},
	XAPP {
		@Override
		public String getName() { return XAPP_NAME; }
	},
	LIGHT_WEIGHT_XAPP {
		@Override
		public String getName() { return LIGHT_WEIGHT_XAPP_NAME; }
	};
	
	private static final String ADD_ON_NAME = "AddOn";
	private static final String LIGHT_WEIGHT_NAME = "LightAddOn";
	private static final String LIGHT_WEIGHT_MV_NAME = "LightAddOnMV";
	private static final String SCRIPT_NAME = "SBOScript";
	private static final String XAPP_NAME = "XApp";
	private static final String LIGHT_WEIGHT_XAPP_NAME = "LightAddOnXApp";
	
	public abstract String getName();
	
	private static final Map<String, ExtensionType> directory = new HashMap<>(6);

	static {
		for (ExtensionType type : values()) {
			directory.put(type.getName(), type);
		}
	}
	
	/**
	 * Exact, case-sensitive match; for example, "SBOScript" gives SCRIPT, while "sboscript" or an
	 * unknown name gives null.
	 */
	public static ExtensionType fromName(String name) {
		return directory.get(name);
	}
}
