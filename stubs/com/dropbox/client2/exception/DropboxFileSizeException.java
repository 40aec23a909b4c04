/*
 * Stand-in for the Dropbox Android SDK 1.x (not served by any registry): an error kind the app tells apart.
 */
package com.dropbox.client2.exception;

public class DropboxFileSizeException extends DropboxException {
	public DropboxFileSizeException(String message) {
		super(message);
	}
}
