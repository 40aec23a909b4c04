/*
 * Stand-in for the Dropbox Android SDK 1.x (not served by any registry): the token of a linked account.
 */
package com.dropbox.client2.session;

public class AccessTokenPair extends TokenPair {
	public AccessTokenPair(String key, String secret) {
		super(key, secret);
	}
}
