package com.sap.businessone.sld.constants;

/**
 * Static Resource string
 * 
 */
public final class StringRes
{

	/**
	 * The trailing period is part of each name, so keep it when comparing.
	 */
	public static final String	CREATE_CUSTOMER					= "Create Customer.";
	public static final String	CREATE_TENANT					= "Create Tenant.";
	public static final String	CREATE_SERVICE_UNIT						= "Create Service Unit.";
	public static final String	CREATE_COMMON_DB				= "Create COMMON database.";
	public static final String	CREATE_COMPANY_DB				= "Create Company database.";
	public static final String	CREATE_DB						= "Create database.";
	public static final String	MIGRATE_TENANT					= "Migrate Tenant.";
	public static final String	UPGRADE_TENANT					= "Upgrade Tenant.";
	public static final String	UPGRADE_DB						= "Upgrade database.";
	public static final String	PRE_UPGRADE_TENANT					= "Pre-upgrade Tenant.";
	public static final String	UPDATE_EXTENSION_REPOSITORY_PATH	= "Update Extension Repository Path.";
	public static final String	SYNCHRONIZE_EXTENSION_REPOSITORY	= "Synchronize Extension Repository.";
	// Task display name to be used when deploy License Server.
	public static final String	DEPLOY_LICENSESERVER							= "Deploy License Server";
	// Task display name to be used when deploy SBO client.
	public static final String	DEPLOY_SBOClient								= "Deploy SBO Client";
	// Task display name to be used when deploy BAS client.
	public static final String	DEPLOY_BASClient								= "Deploy BAS Client";
	public static final String	DEPLOY_COMPONENTS	= "Deploy B1 components";
	
	// Deploy agent
	public static final String	AGENT_BOOTSTRAP			= "Deploy SLD Agent";
	// Uninstall agent
	public static final String	AGENT_UNINSTALL			= "Uninstall SLD Agent";
	// Upgrade agent
	public static final String	AGENT_UPGRADE			= "Upgrade SLD Agent";
	// Start agent
	public static final String	AGENT_START				= "Start SLD Agent";
	// Duplicate tenant
	public static final String	DUPLICATE_TENANT				= "Duplicate Tenant";
	// Get agent status
	public static final String	SLDAGENT_STATUS				= "Get SLD Agent status";
	// folder name for upgrade cd
	public static final String	UPGRADE_CD						= "UpgradeCD\\";
	// Minimal setup wizard version
	public static final String	SETUP_WIZARD_MINIMAL_VERSION	= "920.000.00";
	// Path to b1 client setup wizard
	public static final String	SETUP_WIZARD_B1_PATH			= "Packages\\Client\\Program Files\\SAP\\SAP Business One";
	// b1 client setup wizard param
	public static final String	SETUP_WIZARD_B1_UPGRADE			= "SAP Business One.exe -upgrade";
	/**
	 * Both client setup paths start with a backslash so they can be appended to a directory
	 * directly. Each doubled backslash in the source is one character.
	 */
	public static final String	SETUP_WIZARD_B1_CLIENT_SETUP	= "\\UpgradeCD\\Packages\\Client";
	/**
	 * The 64-bit client package sits under Packages.x64 instead of Packages.
	 */
	public static final String	SETUP_WIZARD_B1_CLIENT_SETUP_64BIT	= "\\UpgradeCD\\Packages.x64\\Client";
	public static final String	UPGRADE_EXE						= "Upgrade.exe";
	public static final String	GRANT_PERMISSION		= "Grant Storage Permission";
	public static final String	FOLDER_EXECUTOR			= "Create, Delete or Copy folders";

	// the position that the SBO client will be extracted into
	public static final String	EXTRACT_FOLDER_32				= "SBOClientInstaller";
	/**
	 * The 64-bit counterpart of EXTRACT_FOLDER_32, kept separate so both can be extracted side by
	 * side.
	 */
	public static final String	EXTRACT_FOLDER_64				= "SBOClientInstaller64";
	
	// Refresh the machine components task.
	public static final String  REFRESH_MACHINE_COMPONENTS     = "Refresh Machine Components";
	
	/**
	 * Holds only constants and is never instantiated.
	 */
	private StringRes()
	{
	}
}
