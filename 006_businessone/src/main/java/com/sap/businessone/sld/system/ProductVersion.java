package com.sap.businessone.sld.system;

/**
 * <code>ProductVersion</code> encode product version
 *
 */
public class ProductVersion {
	
	/**
	 * Compile-time constant: classes that use it keep the old value until they are recompiled.
	 */
	public static final String PRODUCT_VERSION = "110.00.07-1482674";
}
