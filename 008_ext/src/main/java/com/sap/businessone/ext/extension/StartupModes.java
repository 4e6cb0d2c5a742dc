/*
 * Holds the startup mode names as string constants and maps them to the one-letter codes used
 * elsewhere.
 */
package com.sap.businessone.ext.extension;

public final class StartupModes {

	public static final String Automatic = "Automatic";
	public static final String Mandatory = "Mandatory";
	public static final String Manual = "Manual";
	public static final String Default="Default";
	public static final String Disabled="Disabled";
	
	/**
	 * Default, null and any unlisted text reach the exception; Mandatory maps to "C", not "M".
	 */
	public static String abbreviate(String startupMode) {
		if (Automatic.equals(startupMode))
			return "A";
		if (Mandatory.equals(startupMode))
			return "C";
		if (Manual.equals(startupMode))
			return "M";
		if (Disabled.equals(startupMode))
			return "D";
		throw new IllegalArgumentException();
	}
}
