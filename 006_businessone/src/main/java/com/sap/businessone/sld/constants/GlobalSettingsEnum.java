/*
 * Builds dotted setting keys by joining prefixes. Each nested class's PREFS shadows the outer one
 * inside that class.
 */
package com.sap.businessone.sld.constants;

/**
 * The keys of the setting options
 * 
 */
public final class GlobalSettingsEnum
{
	public static final String	PREFS								= "Global.";
	/**
	 * Resolves to Global.EnableSecurityCodeAuthentication.
	 */
	public static final String	ENABLE_SECURITYCODE_AUTHENTICATION	= PREFS + "EnableSecurityCodeAuthentication";

	/**
	 * The enumeration of options
	 * 
	 */
	public static final class General
	{
		/**
		 * General defines only its prefix, Global.General., with no keys under it.
		 */
		public static final String	PREFS							                         	= GlobalSettingsEnum.PREFS + "General.";
	}

	/**
	 * The enumeration of options
	 * 
	 */
	public static final class DomainGroups
	{
		public static final String	PREFS							                         	   = GlobalSettingsEnum.PREFS + "DomainGroups.";
		/**
		 * Uses the inner PREFS, giving Global.DomainGroups.Management.
		 */
		public static final String	DOMAIN_GROUPS_MANAGEMENT				               = PREFS + "Management";
		/**
		 * Names the outer prefix explicitly, so the key is Global.Machines.StatusQuery, outside
		 * the DomainGroups. branch.
		 */
		public static final String	MACHINE_StatusQuery_INTERVAL					= GlobalSettingsEnum.PREFS + "Machines.StatusQuery";
	}

	/**
	 * The enumeration of options
	 * 
	 */
	public static final class CentralDeployment
	{
		/**
		 * Starts without Global., so keys here read like CentralDeployment.SLDPort.
		 */
		public static final String	PREFS						                            = "CentralDeployment.";
		public static final String	WORKING_DIRECTORY				                  = PREFS + "SLDWorkingDirectory";
		public static final String	SLD_SERVER_ADDRESS				                = PREFS + "SLDLandscapeServerAddress";
		public static final String	SLD_PROTOCOL			                          = PREFS + "SLDLandscapeServerProtocol";
		public static final String	SLD_TYPE				                            = PREFS + "SLDType";
		public static final String	SLD_PORT			                              = PREFS + "SLDPort";
		public static final String	SITE_USER			                              = PREFS + "SiteUser";
		public static final String	SITE_USER_PASSWORD			                      = PREFS + "SiteUserPwd";
	}
}
