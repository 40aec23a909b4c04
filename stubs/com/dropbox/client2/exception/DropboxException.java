/*
 * Stand-in for the Dropbox Android SDK 1.x (not served by any registry): the base of its errors.
 */
package com.dropbox.client2.exception;

public class DropboxException extends Exception {
	public DropboxException(String message) {
		super(message);
	}
}
