/*
 * Exposes the current user's identity and decides whether row-level query enhancement should be
 * skipped. Every getter calls currentUser() afresh, which reads the un-impersonated user info, so
 * nothing is cached between calls. For group lookup, the act-as groups held by
 * AuthorizationServiceImpl.ActAsHolder take precedence over the user's own groups.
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

    @Override
    public boolean isNotLoggedOn() {
        // The session is checked first, and the || short-circuits, so currentUser() is only
        // consulted when a session exists.
        return UserInfoHelper.getSession() == null || currentUser() == null;
    }

    @Override
    public boolean shouldPassOverEnhancement() {
        // Enhancement is skipped in three cases: nobody is logged on, a cloud operator is not
        // acting as another identity, or the bypass flag is set. isNotLoggedOn is tested first, so
        // isCloudOperator is not reached when there is no user.
        return (isNotLoggedOn() || (isCloudOperator() && !AuthorizationServiceImpl.ActAsHolder.isActingAs())
                || AuthorizationServiceImpl.BypassAccessControlHolder.isBypassAccessControl());
    }
    
    @Override
    public List<UserGroup> getCurrentUserGroups() {
    	if (AuthorizationServiceImpl.ActAsHolder.isActingAs()) {
    		// A new ArrayList is built from the act-as groups, so callers get their own list
    		// rather than the holder's.
    		return new ArrayList<UserGroup>(AuthorizationServiceImpl.ActAsHolder.getActAsGroups());
    	} else {
    	    return currentUser().getGroups();
    	}
    }

    private UserInfo currentUser() {
        return UserInfoHelper.getUnImpersonatedUserInfo();
    }
}
