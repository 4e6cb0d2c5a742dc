/*
 * String values naming task types, referenced elsewhere through these constants.
 */
package com.sap.businessone.sld.taskframework.constants;

/**
 * Several values differ from their constant names: UPGRADE_TENANT is "TenantUpgrade",
 * PREUPGRADE_TENANT_TEST is "PreUpgradeTenant", and the extension constants use the shortened
 * "Ext" form such as "CreateExtDeployment"; code matching stored strings must use these values,
 * not the names, and changing a value changes what any comparison with existing data sees.
 */
public final class TaskTypeVal {
    /**
     * <b>CreateServiceUnit</b><br/>
     */
    public static final String CREATE_SERVICE_UNIT = "CreateServiceUnit";
    
    /**
     * <b>CreateTenant</b><br/>
     */
    public static final String CREATE_TENANT= "CreateTenant";
    
    /**
     * <b>CreateCustomer</b><br/>
     */
    public static final String CREATE_CUSTOMER = "CreateCustomer";
    
    /**
     * <b>DuplicateTenant</b><br/>
     */
    public static final String DUPLICATE_TENANT = "DuplicateTenant";
    
    /**
     * <b>UpgradeTenant</b><br/>
     */
    public static final String UPGRADE_TENANT = "TenantUpgrade";
    
    /**
     * <b>PreUpgradeTenantTest</b><br/>
     */
    public static final String PREUPGRADE_TENANT_TEST = "PreUpgradeTenant";

    /**
     * <b>DuplicateTenantUpgrade</b><br/>
     */
    public static final String DUPLICATE_TENANT_UPGRADE = "DuplicateTenantUpgrade";

    /**
     * <b>CreateExtensionDeployment</b><br/>
     */
    public static final String CREATE_EXTENSION_DEPLOYMENT = "CreateExtDeployment";

    /**
     * <b>CreateExtensionAssignment</b><br/>
     */
    public static final String CREATE_EXTENSION_ASSIGNMENT = "CreateExtAssignment";

    /**
     * <b>DeleteExtensionDeployment</b><br/>
     */
    public static final String DELETE_EXTENSION_DEPLOYMENT = "DeleteExtDeployment";

    /**
     * <b>DeleteExtensionAssignment</b><br/>
     */
    public static final String DELETE_EXTENSION_ASSIGNMENT = "DeleteExtAssignment";
    /**
     * <b>CreateExtensionUpgrade</b><br/>
     */
    public static final String CREATE_EXTENSION_UPGRADE = "CreateExtUpgrade";
}
