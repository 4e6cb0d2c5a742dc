package com.sap.businessone.sld.permission;

import com.sap.businessone.base.BaseUser;
import com.sap.businessone.base.UserInfo;
import com.sap.businessone.sld.utils.UserInfoHelper;

import java.util.Arrays;
import java.util.List;

public class CurrentUserInfo
{
  public UserInfo getCurrentUser()
  {
    BaseUser userinfo = (BaseUser)UserInfoHelper.getUserInfo();
    if (userinfo == null) {
      userinfo = new BaseUser();
      userinfo.setId(2);
      userinfo.setStatus("Active");
      userinfo.setDeleted(false);
      userinfo.setRoleId(new Integer[] { Integer.valueOf(3) });
      return userinfo;
    }
    return userinfo;
  }
  
  public List<Integer> getRolesForCurrentUser(){
	  UserInfo user= getCurrentUser();
	  return Arrays.asList(user.getRoleId());
  }

}
