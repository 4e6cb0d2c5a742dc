package com.sap.businessone.content;

/**
 * content category
 *
 */
public enum ContentCategory {
    /** content category: Dashboard */
    DASHBOARD, /** content category: CR */
    CR, /** content category: MODEL */
    /**
     * MODEL gets no deployer from ContentDeployerFactory.getInstance.
     */
    MODEL
}
