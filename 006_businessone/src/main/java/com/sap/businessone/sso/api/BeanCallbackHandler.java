/*
 * Supplies fixed credentials to a JAAS login. The name and password given to the constructor are
 * handed to each NameCallback and PasswordCallback in the order the callbacks arrive.
 */
package com.sap.businessone.sso.api;

import java.io.IOException;
import java.io.Serializable;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Answers the JAAS login module's name and password questions with the values given at
 * construction.
 */
public class BeanCallbackHandler implements CallbackHandler, Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;
	private final String password;

	public BeanCallbackHandler(String name, String password) {
		this.name = name;
		this.password = password;
	}

	@Override
	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
		for (Callback callback : callbacks) {
			// A null password is passed on as null. Otherwise each call makes a fresh char array,
			// so the login module can clear it without affecting the stored String.
			if (callback instanceof NameCallback) {
				((NameCallback) callback).setName(name);
			} else if (callback instanceof PasswordCallback) {
				((PasswordCallback) callback).setPassword(password == null ? null : password.toCharArray());
			} else {
				// Any other callback type ends the whole handle call, even after earlier callbacks
				// in the array were already filled.
				throw new UnsupportedCallbackException(callback);
			}
		}
	}
}
