/*
 * Supplies fixed credentials to a JAAS login. The handle method gives each name callback the
 * stored user name, and each password callback a new char array copied from the stored password,
 * or null when no password was given.
 */
package com.zallador.client.auth;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Answers a JAAS login's name and password questions with the given user name and password.
 */
public class UsernamePasswordCallbackHandler implements CallbackHandler {

	private final String username;
	private final String password;

	public UsernamePasswordCallbackHandler(String username, String password) {
		this.username = username;
		this.password = password;
	}

	@Override
	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
		for (Callback callback : callbacks) {
			if (callback instanceof NameCallback) {
				((NameCallback) callback).setName(username);
			} else if (callback instanceof PasswordCallback) {
				((PasswordCallback) callback).setPassword(password == null ? null : password.toCharArray());
			} else {
				// Any other kind of callback makes the whole call fail here. Callbacks earlier in
				// the array keep the values already set.
				throw new UnsupportedCallbackException(callback);
			}
		}
	}
}
