/*
 * Holds one-time tokens that stand for a user's account name and id, so a user can be handed from
 * one request to another. pushUser stores an entry under a fresh random token, and popUser removes
 * that entry and rebuilds the user from the database. The concurrent map lets request threads push
 * and pop at the same time.
 */
package com.sap.businessone.sld.saml2.idp.servlets;

import com.sap.businessone.base.BaseUser;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.sld.dao.UserDAO;
import com.sap.businessone.sld.function.AuthenticationService;
import com.sap.businessone.sld.model.User;

import java.io.Serializable;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class UserStore {

    private final ConcurrentMap<String, Account> users;
    private final SecureRandom secureRandom;

    public UserStore() {
        super();
        this.users = new ConcurrentHashMap<String, Account>();
        this.secureRandom = new SecureRandom();
    }

    public String pushUser(BaseUser user) {
        for (;;) {
            // Retries only when a new token collides with an existing one, because putIfAbsent
            // returns the old entry in that case.
            final String newToken = newToken();
            if (users.putIfAbsent(newToken, new Account(user.getName(), user.getId())) == null) {
                return newToken;
            }
        }
    }

    private String newToken() {
        // 130 random bits written in base 32 give a string of up to 26 characters.
        return new BigInteger(130, secureRandom).toString(32);
    }

    public BaseUser popUser(AuthenticationService authenticationService, String token) {
        // Removing before the lookup makes each token single-use, so a second popUser with the
        // same token returns null.
        Account account = users.remove(token);
        if (account != null) {
            UserDAO userDAO = (UserDAO) WebContext.getBeanFactory().getBean( UserDAO.class);
            User user = (User) userDAO.find( User.class, account.userId);
            return (BaseUser) authenticationService.User2UserInfo(account.accountName, user);
        }
        return null;
    }

    /**
     * Keeps only the name and id; popUser reloads the full user through UserDAO.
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
