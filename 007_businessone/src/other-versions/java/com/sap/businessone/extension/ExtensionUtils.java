/*
 * Converts flags between booleans and "Y"/"N" text, and recognises extensions by vendor and by
 * full name.
 */
package com.sap.businessone.extension;

import com.sap.businessone.sld.model.Extension;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

public class ExtensionUtils {
	
	private static final ArrayList<String> integratedExtensions =new ArrayList<String>(2);
	static {
		integratedExtensions.add("XLR.XLReporter");
		integratedExtensions.add("SAP.SBOScript");
	}
	
	/**
	 * Only an exact "Y" is true; "y", "N", null and anything else are false.
	 */
	public static boolean toBoolean(String value) {
		return StringUtils.equals(value,"Y");
	}
	
	public static String toString(boolean value){
		return value ? "Y" : "N";
	}
	
	public static boolean isSAPExtension(Extension extension) {
		return StringUtils.equals(extension.getVendor(), "SAP");
	}
	
	public static boolean isIntegeratedExtension(Extension extension) {
		if(isSAPExtension(extension) ) {
			// Joins namespace and name with a dot; for example, namespace "SAP" and name
			// "SBOScript" match the second listed entry.
			String extensionFullName = extension.getNamespace() + "." +extension.getName();
			return integratedExtensions.contains(extensionFullName);
		}
		return false;
	}

}
