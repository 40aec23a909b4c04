/*
 * Stand-in for the Dropbox Android SDK 1.x (not served by any registry): an error kind the app tells apart.
 */
package com.dropbox.client2.exception;

public class DropboxPartialFileException extends DropboxException {
	public DropboxPartialFileException(String message) {
		super(message);
	}
}
