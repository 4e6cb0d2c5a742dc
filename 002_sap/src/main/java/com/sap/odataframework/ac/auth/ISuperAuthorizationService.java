package com.sap.odataframework.ac.auth;

public interface ISuperAuthorizationService {

    /**
     * Execute action without access control
     * 
     * @param action
     */
    public void doWithoutAccessControl(IActionWithoutReturn action);

    /**
     * Execute action without access control
     * 
     * @param action
     */
    public <T>  T doWithoutAccessControl(IAction<T> action);

    /**
     * Execute action as group id
     * 
     * @param action
     */
    public void actAs(IActionWithoutReturn action, Integer... groupId);
    
    /**
     * Same as the void form above, but returns the action's result.
     */
    public <T> T actAs(IAction<T> action, Integer... groupId);

    /**
     * Act as another group id
     */
    public void actAs(Integer... groupId);

    /**
     * Ends the state begun by actAs(Integer...); isActingAs reports whether that state is active.
     */
    public void cancelActAs();

    public boolean isActingAs();

}
