/*
 * Holds one-time login tokens. pushUser stores an account name and user id under a fresh random
 * token, and popUser removes that entry and rebuilds a BaseUser from the database with its roles
 * and groups. The concurrent map lets tokens be pushed and redeemed from different request
 * threads, and each token can be redeemed at most once.
 */
package com.sap.businessone.sld.saml2.idp.servlets;

import com.sap.businessone.base.BaseUser;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.sld.dao.UserDAO;
import com.sap.businessone.sld.function.UserBaseService;
import com.sap.businessone.sld.model.Grp;
import com.sap.businessone.sld.model.Role;
import com.sap.businessone.sld.model.User;

import java.io.Serializable;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;

public class UserStore {

	private final ConcurrentMap<String, Account> users = new ConcurrentHashMap<String, Account>();
	private final SecureRandom secureRandom = new SecureRandom();

	public String pushUser(BaseUser user) {
		String token;
		do {
			token = newToken();
		} while (users.putIfAbsent(token, new Account(user.getName(), user.getId())) != null);
		return token;
	}

	private String newToken() {
		// 130 random bits written in base 32 give at most 26 characters from 0-9 and a-v.
		return new BigInteger(130, secureRandom).toString(32);
	}

	public BaseUser popUser(String token) {
		// remove makes redemption single use even under concurrent calls: only one caller gets the
		// account.
		Account account = users.remove(token);
		if (account != null) {

			User user = WebContext.getBeanFactory().getBean("UserDAO", UserDAO.class).find(User.class, account.userId);

			UserBaseService userBaseService = WebContext.getBeanFactory().getBean(UserBaseService.class);

			BaseUser userinfo = new BaseUser();

			userinfo.setDeleted(user.getDeleted());
			userinfo.setId(user.getId());
			userinfo.setName(account.accountName);
			userinfo.setStatus(user.getStatus());
			userinfo.setUser(user);

			Collection<Role> roles = userBaseService.getRoles(user);

			// A user with no roles fails with an exception carrying status 202 instead of
			// returning a user.
			if (CollectionUtils.isEmpty(roles)) {
				throw new ODataServiceException(HttpServletResponse.SC_ACCEPTED);
			}
			List<Integer> roleId = new ArrayList<Integer>();

			for (Role r : roles) {
				roleId.add(r.getId());

			}
			userinfo.setRoleId(roleId.toArray(new Integer[roleId.size()]));

			for (Grp g : user.getGrps()) {
				userinfo.addGroup(g);
			}

			return userinfo;
		} else {
			return null;
		}
	}

	/**
	 * Only the name and id are kept; everything else is reloaded when the token is redeemed.
	 */
	private static class Account implements Serializable {
		String accountName;
		Integer userId;

		private Account(String accountName, Integer userId) {
			this.accountName = accountName;
			this.userId = userId;
		}
	}
}
