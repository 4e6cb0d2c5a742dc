package com.sap.businessone.model.renew.instance;

/**
 * This interface is related to business interface of model deployer.
 * It defines services that users could access.
 */
public interface IModelDeployer {
    
    /**
     * Deploy a model to a B1A company.
     */
    public void deploy();
    
    /**
     * Undeploy a model from a B1A company.
     */
    public void unDeploy();
}
