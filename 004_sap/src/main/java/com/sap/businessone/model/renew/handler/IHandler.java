package com.sap.businessone.model.renew.handler;

import com.sap.businessone.model.renew.context.DeployContext;

/**
 * handler interface ,define the contract for each handler
 * 
 *
 */
public interface IHandler
{
    /**
     * precheck the condition before process to the handle function
     *
     */
    boolean precheck(DeployContext context) throws Throwable;
    
    /**
     * a middle layer of handlers chain
     *
     */
    boolean handle(DeployContext context) throws Throwable;
}
