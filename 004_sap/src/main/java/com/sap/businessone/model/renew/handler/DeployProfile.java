/*
 * Names the four deploy and undeploy profiles for B1A and B1AH.
 */
package com.sap.businessone.model.renew.handler;

public enum DeployProfile
{
    B1A_DEPLOY,
    
    B1A_UNDEPLOY,
    
    B1AH_DEPLOY,
    
    B1AH_UNDEPLOY
}
