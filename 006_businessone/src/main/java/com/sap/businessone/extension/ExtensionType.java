/*
 * Lists the kinds of extension, each tied to a fixed external name. It resolves a name back to its
 * constant through a static map filled once, when the enum initializes.
 */
package com.sap.businessone.extension;

import java.util.HashMap;
import java.util.Map;

public enum ExtensionType
{
	ADD_ON
	{
		@Override
		public String getName() {
			return ADD_ON_NAME;
		}
	},
	LIGHT_WEIGHT
	{
		@Override
		public String getName() {
			return LIGHT_WEIGHT_NAME;
		}
	},
	LIGHT_WEIGHT_MV
	{
		@Override
		public String getName() {
			return LIGHT_WEIGHT_MV_NAME;
		}
	},
	SCRIPT
	{
		@Override
		public String getName() {
			return SCRIPT_NAME;
		}
	},
	XAPP
	{
		@Override
		public String getName() {
			return XAPP_NAME;
		}
	},
	LIGHT_WEIGHT_XAPP
	{
		@Override
		public String getName() {
			return LIGHT_WEIGHT_XAPP_NAME;
		}
	},
	SERVICELAYER_SCRIPT
	{
		@Override
		public String getName() {
			return SERVICERLAYER_SCRIPT_NAME;
		}
	};

	/**
	 * These are compile-time constants, so getName can return them during the static block even
	 * though they are declared after the enum constants.
	 */
	private static final String ADD_ON_NAME = "AddOn";
	private static final String LIGHT_WEIGHT_NAME = "LightAddOn";
	private static final String LIGHT_WEIGHT_MV_NAME = "LightAddOnMV";
	private static final String SCRIPT_NAME = "SBOScript";
	private static final String XAPP_NAME = "XApp";
	private static final String LIGHT_WEIGHT_XAPP_NAME = "LightAddOnXApp";
	private static final String SERVICERLAYER_SCRIPT_NAME = "ServiceLayerScript";

	/**
	 * Declared before the static block that fills it, so the map exists when that block runs; the
	 * capacity is only a sizing hint.
	 */
	private static final Map<String, ExtensionType> directory = new HashMap<String, ExtensionType>(6);

	public abstract String getName();

	static
	{
		for (ExtensionType type : ExtensionType.values())
		{
			directory.put(type.getName(), type);
		}
	}

	/**
	 * Matching is exact and case-sensitive: "XApp" gives XAPP, while "xapp", an unknown name or
	 * null gives null.
	 */
	public static ExtensionType fromName(String name)
	{
		return directory.get(name);
	}
}
