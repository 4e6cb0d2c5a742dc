/*
 * Exposes the current web session and the static login helpers of UserInfoHelper as instance
 * methods. Each method delegates one-to-one, with no added logic or state.
 */
package com.sap.businessone.sld.utils;

import com.sap.businessone.base.UserInfo;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.sld.userManagement.PrivilegeAccount;

import javax.servlet.http.HttpSession;

public class UserInfoHelperWrapper {

	/**
	 * Takes the session straight from WebContext; UserInfoHelper.getSession makes the same call.
	 */
	public HttpSession getSession(){
		return WebContext.getSession();
	}

    public UserInfo getUserInfo() {
		return UserInfoHelper.getUserInfo();
    }

	public String getUserName(){
		return UserInfoHelper.getUserName();
	}

    public void setUserInfo(UserInfo user, String loginType) {
		UserInfoHelper.setUserInfo(user, loginType);
    }

    public void clearUserInfo() {
		UserInfoHelper.clearUserInfo();
	}
	/**
	 * The flag is stored next to the account and copied onto it again whenever getPrivAccount
	 * reads it.
	 */
	public void setPrivAccount(PrivilegeAccount account, Boolean rememberCredential) {
		UserInfoHelper.setPrivAccount(account, rememberCredential);
	}

	public PrivilegeAccount getPrivAccount() {
		return UserInfoHelper.getPrivAccount();
	}
}
