/*
 * Stand-in for the Dropbox Android SDK 1.x (not served by any registry): told how many bytes have gone.
 */
package com.dropbox.client2;

public abstract class ProgressListener {
	public abstract void onProgress(long bytes, long total);

	public long progressInterval() {
		return 500;
	}
}
