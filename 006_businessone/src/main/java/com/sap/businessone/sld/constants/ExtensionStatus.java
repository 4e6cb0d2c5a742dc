/*
 * Names the lifecycle states of an extension, maps each to its string form, and folds a list of
 * per-item states into one overall state. parse looks strings up in a map built once when the enum
 * loads. combine scans the list to set any/all flags and then checks them in a fixed priority
 * order.
 */
package com.sap.businessone.sld.constants;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum ExtensionStatus
{
	/**
	 * The arguments can name the private constants below because they are compile-time constant
	 * strings, which Java allows before their declaration when qualified by the type name.
	 */
	TO_INSTALL( ExtensionStatus.TO_INSTALL_VALUE ), INSTALLING( ExtensionStatus.INSTALLING_VALUE ), INSTALLED( ExtensionStatus.INSTALLED_VALUE ), INSTALLATION_FAILED( ExtensionStatus.INSTALLATION_FAILED_VALUE ), TO_UPGRADE( ExtensionStatus.TO_UPGRADE_VALUE ), UPGRADING(
			ExtensionStatus.UPGRADING_VALUE ), UPGRADE_FAILED( ExtensionStatus.UPGRADE_FAILED_VALUE ), TO_UNINSTALL( ExtensionStatus.TO_UNINSTALL_VALUE ), UNINSTALLING( ExtensionStatus.UNINSTALLING_VALUE ), UNINSTALLED( ExtensionStatus.UNINSTALLED_VALUE ), UNINSTALLATION_FAILED( ExtensionStatus.UNINSTALLATION_FAILED_VALUE ), FAILED(
					ExtensionStatus.FAILED_VALUE ), PLATFORM_MISMATCHED( ExtensionStatus.PLATFORM_MISMATCHED_VALUE ), UNKNOWN( ExtensionStatus.UNKNOWN_VALUE );

	/**
	 * The string form used by parse and getName.
	 */
	public final String															VALUE;
	private static final String													TO_INSTALL_VALUE				= "ToInstall";
	private static final String													INSTALLING_VALUE				= "Installing";
	private static final String													INSTALLED_VALUE 				= "Installed";
	private static final String													INSTALLATION_FAILED_VALUE		= "InstallationFailed";
	private static final String													TO_UPGRADE_VALUE				= "ToUpgrade";
	private static final String													UPGRADING_VALUE					= "Upgrading";
	private static final String													UPGRADE_FAILED_VALUE			= "UpgradeFailed";
	private static final String													TO_UNINSTALL_VALUE				= "ToUninstall";
	private static final String													UNINSTALLING_VALUE				= "Uninstalling";
	private static final String													UNINSTALLED_VALUE 				= "Uninstalled";
	private static final String													UNINSTALLATION_FAILED_VALUE		= "UninstallationFailed";
	private static final String													FAILED_VALUE					= "Failed";
	private static final String													PLATFORM_MISMATCHED_VALUE		= "PlatformMismatched";
	private static final String													UNKNOWN_VALUE					= "Unknown";

	private static final Map< String, ExtensionStatus >	directory;
	static
	{
		directory = new HashMap< String, ExtensionStatus >( 9 );
		for( ExtensionStatus status : ExtensionStatus.values() )
		{
			// Keyed by the exact VALUE, so parse is case-sensitive.
			directory.put( status.VALUE, status );
		}
	}

	ExtensionStatus( final String value )
	{
		VALUE = value;
	}

	public String getName()
	{
		return VALUE;
	}

	/**
	 * Null or empty text counts as TO_INSTALL, and any other string that matches no VALUE yields
	 * null.
	 */
	public static ExtensionStatus parse( final String name )
	{
		if( name == null || name.isEmpty() )
		{
			return TO_INSTALL;
		}
		return directory.get( name );
	}

	public static ExtensionStatus combine( List< ExtensionStatus > statuses )
	{
		// An empty list combines to INSTALLED.
		if( statuses.isEmpty() )
		{
			return INSTALLED;
		}
		boolean anyInstalling = false;
		boolean anyUpgrading = false;
		boolean anyUninstalling = false;
		boolean anyInstallationFailed = false;
		boolean anyUpgradeFailed = false;
		boolean anyUninstallationFailed = false;
		boolean anyToUpgrade = false;
		boolean anyInstalled = false;
		// The all* flags start true, and each case clears the ones its status contradicts. A
		// status keeps only its own flag; for instance, TO_INSTALL leaves allToBeInstalled set.
		// UNKNOWN has no case, so it changes nothing.
		boolean allToBeInstalled = true;
		boolean allInstalled = true;
		boolean allToBeUpgraded = true;
		boolean allToBeUnistalled = true;
		boolean allUninstalled = true;
		boolean anyFailed = false;
		for( ExtensionStatus status : statuses )
		{
			switch( status )
			{
				case TO_INSTALL:
					anyInstalling = true;
					allInstalled = false;
					allToBeUpgraded = false;
					allToBeUnistalled = false;
					allUninstalled = false;
					break;
				case INSTALLING:
					anyInstalling = true;
					allToBeInstalled = false;
					allInstalled = false;
					allToBeUpgraded = false;
					allToBeUnistalled = false;
					allUninstalled = false;
					break;
				// PLATFORM_MISMATCHED is handled exactly like INSTALLED, so [INSTALLED,
				// PLATFORM_MISMATCHED] still combines to INSTALLED.
				case PLATFORM_MISMATCHED:
				case INSTALLED:
					anyInstalled = true;
					allToBeInstalled = false;
					allToBeUpgraded = false;
					allToBeUnistalled = false;
					allUninstalled = false;
					break;
				case INSTALLATION_FAILED:
					anyInstallationFailed = true;
					allToBeInstalled = false;
					allInstalled = false;
					allToBeUpgraded = false;
					allToBeUnistalled = false;
					allUninstalled = false;
					break;
				case TO_UPGRADE:
					anyToUpgrade = true;
					allToBeInstalled = false;
					allInstalled = false;
					allToBeUnistalled = false;
					allUninstalled = false;
					break;
				case UPGRADING:
					anyUpgrading = true;
					allToBeInstalled = false;
					allToBeUpgraded = false;
					allInstalled = false;
					allToBeUnistalled = false;
					allUninstalled = false;
					break;
				case UPGRADE_FAILED:
					anyUpgradeFailed = true;
					allToBeInstalled = false;
					allInstalled = false;
					allToBeUpgraded = false;
					allToBeUnistalled = false;
					allUninstalled = false;
					break;
				case TO_UNINSTALL:
					anyUninstalling = true;
					allToBeInstalled = false;
					allToBeUpgraded = false;
					allInstalled = false;
					allUninstalled = false;
					break;
				case UNINSTALLING:
					anyUninstalling = true;
					allToBeInstalled = false;
					allToBeUpgraded = false;
					allInstalled = false;
					allToBeUnistalled = false;
					allUninstalled = false;
					break;
				// UNINSTALLED sets no any* flag and keeps allUninstalled, so only a list made up
				// of UNINSTALLED entries alone, or with UNKNOWN, reaches the UNINSTALLED result.
				case UNINSTALLED:
					allToBeInstalled = false;
					allInstalled = false;
					allToBeUpgraded = false;
					allToBeUnistalled = false;
					break;
				case UNINSTALLATION_FAILED:
					anyUninstallationFailed = true;
					allToBeInstalled = false;
					allInstalled = false;
					allToBeUpgraded = false;
					allToBeUnistalled = false;
					allUninstalled = false;
					break;
				case FAILED:
					anyFailed = true;
					allToBeInstalled = false;
					allInstalled = false;
					allToBeUpgraded = false;
					allToBeUnistalled = false;
					allUninstalled = false;
					break;
			}
		}
		// Order matters: unanimous pending states win first, then in-progress states, then
		// unanimous final states, then failures. Example: [UNKNOWN] alone keeps every all* flag
		// true and returns TO_INSTALL here.
		if( allToBeInstalled )
		{
			return TO_INSTALL;
		}
		if( allToBeUpgraded )
		{
			return TO_UPGRADE;
		}
		if( allToBeUnistalled )
		{
			return TO_UNINSTALL;
		}
		if( anyUpgrading )
		{
			return UPGRADING;
		}
		// Example: [TO_INSTALL, INSTALLED] returns INSTALLING, while [TO_INSTALL, UPGRADE_FAILED]
		// returns UPGRADING.
		if( anyInstalling )
		{
			if( anyUpgrading || anyUpgradeFailed )
			{
				return UPGRADING;
			}
			if( anyToUpgrade )
			{
				if( anyInstalled )
				{
					return UPGRADING;
				}
				return TO_UPGRADE;
			}
			return INSTALLING;
		}
		if( anyUninstalling )
		{
			return UNINSTALLING;
		}
		// Example: [INSTALLED, TO_UPGRADE] sets anyInstalled and anyToUpgrade, clears every all*
		// flag, and returns UPGRADING.
		if( anyToUpgrade )
		{
			if( anyInstalled || anyUpgradeFailed )
			{
				return UPGRADING;
			}
			return TO_UPGRADE;
		}
		if( allInstalled )
		{
			return INSTALLED;
		}
		if( allUninstalled )
		{
			return UNINSTALLED;
		}
		// Reached only when no unanimous or in-progress state applies. [INSTALLED, UNINSTALLED]
		// clears both allInstalled and allUninstalled and, with no failure flag, returns UNKNOWN.
		if( anyInstallationFailed )
		{
			return INSTALLATION_FAILED;
		}
		if( anyUpgradeFailed )
		{
			return UPGRADE_FAILED;
		}
		if( anyUninstallationFailed )
		{
			return UNINSTALLATION_FAILED;
		}
		if( anyFailed )
		{
			return FAILED;
		}
		return UNKNOWN;
	}
}
