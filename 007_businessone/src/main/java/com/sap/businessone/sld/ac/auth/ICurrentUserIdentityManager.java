package com.sap.businessone.sld.ac.auth;

import com.sap.businessone.base.UserGroup;
import com.sap.businessone.base.UserInfo;

import java.util.List;

public interface ICurrentUserIdentityManager extends UserInfo{
    /**
     * 
     * @return if the current user is not logged on
     */
    boolean isNotLoggedOn();
    
    /**
     * 
     * @return if the parsing process should be passed over during enhancing
     */
    boolean shouldPassOverEnhancement();
    
    /**
     * Groups that access checks are made against; while acting as other groups these differ from
     * getGroups.
     */
    List<UserGroup> getCurrentUserGroups();
    
}
