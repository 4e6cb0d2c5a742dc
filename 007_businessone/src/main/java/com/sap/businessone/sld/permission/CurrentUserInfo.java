/*
 * Resolves the current caller from UserInfoHelper and exposes that caller's role ids as a list for
 * the access managers to check. When no user is set, an active anonymous user is built instead.
 */
package com.sap.businessone.sld.permission;

import com.sap.businessone.base.BaseUser;
import com.sap.businessone.base.UserInfo;
import com.sap.businessone.sld.constants.Role;
import com.sap.businessone.sld.constants.UserConstants;
import com.sap.businessone.sld.utils.UserInfoHelper;

import java.util.Arrays;
import java.util.List;

public class CurrentUserInfo
{
  public UserInfo getCurrentUser()
  {
    BaseUser userinfo = (BaseUser)UserInfoHelper.getUserInfo();
    // With no logged-in user, a new BaseUser is built on every call with the anonymous id and the
    // single role Role.ANONYMOUS_USER, so role checks still receive one role rather than an empty
    // array.
    if (userinfo == null) {
      userinfo = new BaseUser();
      userinfo.setId(UserConstants.ANONYMOUS_USER_ID);
      userinfo.setStatus("Active");
      userinfo.setDeleted(false);
      userinfo.setRoleId(new Integer[] { Integer.valueOf(Role.ANONYMOUS_USER) });
      return userinfo;
    }
    return userinfo;
  }
  
  public List<Integer> getRolesForCurrentUser(){
	  UserInfo user= getCurrentUser();
	  // Arrays.asList returns a fixed-size list over the role array, so callers can read it but
	  // cannot add or remove roles.
	  return Arrays.asList(user.getRoleId());
  }

}
