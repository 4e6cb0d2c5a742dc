/*
 * Maps the full startup mode names to the one-letter codes that abbreviate returns.
 */
package com.sap.businessone.extension;

/**
 * Abbreviate the startup modes
 */
public final class StartupModes {
	
	public static final String Automatic = "Automatic";
	public static final String Mandatory = "Mandatory";
	public static final String Manual = "Manual";
	public static final String Default = "Default";
	public static final String Disabled = "Disabled";

	/**
	 * "Default", null and any other unlisted text match no branch and end in
	 * IllegalArgumentException, so callers must only pass Automatic, Mandatory, Manual or
	 * Disabled.
	 */
	public static String abbreviate(String startupMode) {
	
		if(Automatic.equals(startupMode)) {
			return "A";
		} else if(Mandatory.equals(startupMode)) {
			return "C";
		} else if(Manual.equals(startupMode)) {
			return "M";
		} else if(Disabled.equals(startupMode)){
			return "D";
		}
		
		throw new IllegalArgumentException();
	}
}
