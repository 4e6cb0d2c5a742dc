/*
 * Runs actions directly when access control is off: both doWithoutAccessControl and actAs simply
 * execute the action and ignore group ids, the bare actAs and cancelActAs do nothing, and
 * isActingAs is always false.
 */
package com.sap.odataframework.ac.auth;

public class DisabledSuperAuthorizationService implements
        ISuperAuthorizationService {

    @Override
    public <T> T doWithoutAccessControl(IAction<T> action) {
        return action.excute();
    }

    @Override
    public void doWithoutAccessControl(IActionWithoutReturn action) {
        action.execute();
    }

    @Override
    public <T> T actAs(IAction<T> action, Integer... groupId) {
        return action.excute();
    }

    @Override
    public void actAs(IActionWithoutReturn action, Integer... groupId) {
        action.execute();
    }

    @Override
    public void actAs(Integer... groupId) {
    }

    @Override
    public void cancelActAs() {
    }

    @Override
    public boolean isActingAs() {
        return false;
    }
}
