/*
 * Callback receiving bytes done and total bytes during Dropbox transfers.
 */
package ir.pritevel.hesabdarplus.storage;

public interface ProgressUpdateListener {
	
	public void onProgressUpdated(long current, long total);
}
