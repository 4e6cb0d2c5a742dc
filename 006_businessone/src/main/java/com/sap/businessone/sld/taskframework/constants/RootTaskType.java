/*
 * String constants that give root task kinds their readable names. They are grouped as database,
 * tenant and customer creation; extension repository work; tenant upgrade; server registration and
 * deployment; and tenant duplication.
 */
package com.sap.businessone.sld.taskframework.constants;

/**
 * Only constants are declared. Each field holds free-form text with spaces, so code that matches
 * against these values depends on the exact string, not on the field name.
 */
public class RootTaskType {
    public static final String CreateCommonAndRegister = "Create Common Database";
    public static final String CreateTenant = "Create Tenant";
    public static final String CreateCustomer = "Create Customer";
    public static final String CreateServiceUnit = "Create Service Unit";

    public static final String SynchronizeExtensionRepository = "Synchronize extension files from Incoming folder";
    public static final String UpdateExtensionRepository = "Transfer extension files from one repository to another";
    public static final String ExtensionDeploymentRegistration = "ExtensionDeployment Registration";

    public static final String TenantUpgrade = "Tenant Upgrade Root task";
    public static final String PreUpgradeTenant = "Pre-Upgrade Tenant";

    public static final String RegisterPresentationServerRoot = "Register Presentation Server to Service Unit";
    public static final String RegisterBrowserAccessServerRootTask = "Register Browser Access Server to Service Unit";
    public static final String DeployLicenseServerRoot = "Deploy License Server Root task";

    public static final String DuplicateTenant = "Duplicate tenant";
}
