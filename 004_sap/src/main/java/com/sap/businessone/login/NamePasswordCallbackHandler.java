/*
 * Lets code run a JAAS login without any prompting. The name and password are given up front and
 * are filled into whatever NameCallback and PasswordCallback the login module asks for. The same
 * answers are given on every call, so one handler can serve repeated logins.
 */
package com.sap.businessone.login;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Answers the name and password callbacks of a login module with fixed values.
 */
public class NamePasswordCallbackHandler implements CallbackHandler {
	private final String name;
	private final String password;

	public NamePasswordCallbackHandler(String name, String password) {
		this.name = name;
		this.password = password;
	}

	@Override
	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
		// The callbacks are handled in array order. The first callback of any other kind throws
		// UnsupportedCallbackException, so earlier callbacks are already filled and later ones
		// stay untouched.
		for (Callback callback : callbacks) {
			// A null password is passed on as a null char array. Otherwise each call makes a fresh
			// array from the string, so a login module that clears its array leaves the stored
			// password intact.
			if (callback instanceof NameCallback) {
				((NameCallback) callback).setName(name);
			} else if (callback instanceof PasswordCallback) {
				((PasswordCallback) callback).setPassword(password == null ? null : password.toCharArray());
			} else {
				throw new UnsupportedCallbackException(callback);
			}
		}
	}
}
