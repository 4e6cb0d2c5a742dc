/*
 * Immutable login-session token in one of two modes. newInstance creates a fresh token holding the
 * client-facing Base64 of "login:key" and the digest of the key for storage. newOnlyHashedInstance
 * wraps a digest that already exists and has no raw token.
 */
package com.sap.businessone.sld.function;

import com.sap.businessone.odata4j.repack.org.apache.commons.codec.binary.Base64;
import com.sap.businessone.sld.dao.impl.NamedUserBindingDAOImpl;

public class LoginToken {
    private final String hashedToken;
    private final String rawEncodedToken;
    private final String login;
    private final Integer userId;

    public String getRawEncodedToken() {
        // Hashed-only instances have no raw value, so asking for one throws IllegalStateException.
        if (rawEncodedToken == null) {
            throw new IllegalStateException("LoginToken was created in hashedToken mode.");
        }
        return rawEncodedToken;
    }

    public Integer getUserId() {
        return userId;
    }

    public String getHashedToken() {
        return hashedToken;
    }

    public String getLogin() {
        return login;
    }

    private LoginToken(String raw, String hashedToken, String login, Integer userId) {
        this.hashedToken = hashedToken;
        if (raw != null) {
            // getBytes uses the platform default charset before Base64 encoding.
            rawEncodedToken = Base64.encodeBase64String(raw.getBytes());
        } else {
            rawEncodedToken = null;
        }
        this.userId = userId;
        this.login = login;
    }

    /**
     * Create token for new login session. (clientToken, hashed token, userId)
     *
     * @param login  user name
     * @param userId user id
     * @return new token
     */
    public static LoginToken newInstance(String login, Integer userId) {
        String key = NamedUserBindingDAOImpl.generateSalt();
        String raw = login + ":" + key;
        // Only the generated key is digested, not the login prefix. The client receives login and
        // key in encoded form; the stored value is the digest of the key alone.
        String tokenToDb = NamedUserBindingDAOImpl.digest(key);
        return new LoginToken(raw, tokenToDb, login, userId);
    }

    /**
     * Creates only digested (extracted from DB) token.
     */
    public static LoginToken newOnlyHashedInstance(String hashedToken, String login, Integer userId) {
        return new LoginToken(null, hashedToken, login, userId);
    }
}
