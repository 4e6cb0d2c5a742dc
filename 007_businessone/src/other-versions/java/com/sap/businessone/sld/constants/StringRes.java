/*
 * Fixed English labels for customer, tenant, database, extension and deployment operations.
 */
package com.sap.businessone.sld.constants;

public final class StringRes {
	/**
	 * The first ten labels end with a period and the last three do not, so text built from them
	 * cannot rely on a trailing dot.
	 */
	public static final String CREATE_CUSTOMER = "Create Customer.";
	public static final String CREATE_TENANT = "Create Tenant.";
	public static final String CREATE_SERVICE_UNIT = "Create Service Unit.";
	public static final String CREATE_COMMON_DB = "Create COMMON database.";
	public static final String CREATE_COMPANY_DB = "Create Company database.";
	public static final String MIGRATE_TENANT = "Migrate Tenant.";
	public static final String UPGRADE_TENANT = "Upgrade Tenant.";
	public static final String PRE_UPGRADE_TENANT = "Pre-upgrade Tenant.";
	public static final String UPDATE_EXTENSION_REPOSITORY_PATH = "Update Extension Repository Path.";
	public static final String SYNCHRONIZE_EXTENSION_REPOSITORY = "Synchronize Extension Repository.";
	public static final String DEPLOY_LICENSESERVER = "Deploy License Server";
	public static final String DEPLOY_SBOClient = "Deploy SBO Client";
	public static final String DUPLICATE_TENANT = "Duplicate Tenant";
}
