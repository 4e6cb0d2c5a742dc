/*
 * Two string constants, On and Off, with the same text as ON and OFF in DomainGroupsConstants.
 */
package com.sap.businessone.sld.constants;

/**
 * On/Off status values.
 * 
 */
public class ModuleStatus {
	public static final String On = "On";
	public static final String Off = "Off";

}
