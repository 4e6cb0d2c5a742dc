/*
 * Answers UserInfo queries for whoever UserInfoHelper reports as the current user, fetching it
 * again on each call, so it keeps no state of its own. It also reads the per-thread act-as stack
 * and bypass counter from AuthorizationServiceImpl. From these it decides whether access filtering
 * is skipped and which groups apply.
 */
package com.sap.businessone.sld.ac.auth.impl;

import com.sap.businessone.base.UserGroup;
import com.sap.businessone.base.UserInfo;
import com.sap.businessone.sld.ac.auth.ICurrentUserIdentityManager;
import com.sap.businessone.sld.utils.UserInfoHelper;

import java.util.ArrayList;
import java.util.List;

public class CurrentUserIdentityManager implements ICurrentUserIdentityManager {

    @Override
    public Integer getId() {
        return currentUser().getId();
    }

    @Override
    public String getName() {
        return currentUser().getName();
    }

    @Override
    public String getStatus() {
        return currentUser().getStatus();
    }

    @Override
    public Boolean getDeleted() {
        return currentUser().getDeleted();
    }

    @Override
    public Integer[] getRoleId() {
        return currentUser().getRoleId();
    }

    @Override
    public List<UserGroup> getGroups() {
        return currentUser().getGroups();
    }

    @Override
    public boolean isCloudOperator() {
        return currentUser().isCloudOperator();
    }

    @Override
    public boolean isReseller() {
        return currentUser().isReseller();
    }

    @Override
    public UserGroup getPrimaryGroup() {
        return currentUser().getPrimaryGroup();
    }

    /**
     * UserInfo holder
     * 
     * @return UserInfo
     */
    private UserInfo currentUser() {
        return UserInfoHelper.getUserInfo();
    }

    @Override
    public boolean isNotLoggedOn() {
        // The session is tested first, so currentUser is consulted only when a session exists.
        return UserInfoHelper.getSession() == null || currentUser() == null;
    }

    @Override
    public boolean shouldPassOverEnhancement() {
        // isNotLoggedOn runs first, so isCloudOperator never reaches a null user. Filtering is
        // skipped when no user is logged on, when bypass is active, or for a cloud operator who is
        // not acting as other groups; inside actAs, a cloud operator is filtered like anyone else.
        return isNotLoggedOn()
                || (isCloudOperator() && !AuthorizationServiceImpl.ActAsHolder
                        .isActingAs())
                || AuthorizationServiceImpl.BypassAccessControlHolder
                        .isBypassAccessControl();
    }

    @Override
    public List<UserGroup> getCurrentUserGroups() {
        // While acting, a copy of the top act-as collection is returned, so callers cannot change
        // the pushed entry; otherwise the user's own group list is returned.
        if (AuthorizationServiceImpl.ActAsHolder.isActingAs()) {
            return new ArrayList<UserGroup>(
                    AuthorizationServiceImpl.ActAsHolder.getActAsGroups());
        } else {
            return currentUser().getGroups();
        }
    }
}
