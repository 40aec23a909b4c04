/*
 * Stand-in for the Dropbox Android SDK 1.x (not served by any registry): a session, linked while it holds an access token.
 */
package com.dropbox.client2.session;

public class Session {
	public enum AccessType {
		APP_FOLDER
	}

	protected AccessTokenPair accessTokenPair;

	public boolean isLinked() {
		return accessTokenPair != null;
	}

	public AccessTokenPair getAccessTokenPair() {
		return accessTokenPair;
	}

	public void unlink() {
		accessTokenPair = null;
	}
}
