/*
 * Stand-in for the Dropbox Android SDK 1.x (not served by any registry): the app's key.
 */
package com.dropbox.client2.session;

public class AppKeyPair extends TokenPair {
	public AppKeyPair(String key, String secret) {
		super(key, secret);
	}
}
