/*
 * Stand-in for the Dropbox Android SDK 1.x (not served by any registry): sign-in. No account and no network:
 * startAuthentication lets the app come back as if the user had allowed it, and
 * finishAuthentication then gives a new token pair.
 */
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.util.UUID;

public class AndroidAuthSession extends Session {
	private boolean authenticated;

	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type) {
	}

	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type, AccessTokenPair token) {
		accessTokenPair = token;
	}

	public void startAuthentication(Context context) {
		authenticated = true;
	}

	public boolean authenticationSuccessful() {
		return authenticated;
	}

	public String finishAuthentication() {
		if (!authenticated)
			throw new IllegalStateException("no authentication was started");
		authenticated = false;
		accessTokenPair = new AccessTokenPair(UUID.randomUUID().toString(), UUID.randomUUID().toString());
		return accessTokenPair.key;
	}
}
