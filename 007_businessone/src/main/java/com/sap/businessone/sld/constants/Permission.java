/*
 * Two resource type names, "FUNCTION" and "ENTITY", as string constants.
 */
package com.sap.businessone.sld.constants;

public class Permission {
	public static final String RESOURCE_TYPE_FUNCTION = "FUNCTION";
	public static final String RESOURCE_TYPE_ENTITY = "ENTITY";

}
