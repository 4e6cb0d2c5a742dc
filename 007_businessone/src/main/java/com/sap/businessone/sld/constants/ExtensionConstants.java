/*
 * String constants for extension handling: run statuses, trigger types, schedule property keys, a
 * relative package path and a version string.
 */
package com.sap.businessone.sld.constants;

public final class ExtensionConstants {
	public static final String STATUS_PROCESSING = "Processing";
	public static final String STATUS_SUCCESSFUL = "Successful";
	public static final String STATUS_FAILED = "Failed";

	public static final String TYPE_MANUALLY = "Manually";
	public static final String TYPE_ON_SCHEDULE = "OnSchedule";
	public static final String TYPE_BUILTIN = "Builtin";

	public static final String EXT_SCHEDULE = "Ext.Schedule";
	public static final String EXT_SCHEDULE_STARTTIME = "Ext.Schedule.StartTime";
	public static final String EXT_SCHEDULE_INTERVAL = "Ext.Shedule.Interval";
	/**
	 * Each doubled backslash is one character, so the runtime path uses Windows-style separators.
	 */
	public static final String EXT_PACKAGE_RELATIVE_PATH = "UpgradeCD\\Packages\\Add-Ons AutoReg";
	
	public static final String B1_VERSION_PL09 = "882.072.09";
}
