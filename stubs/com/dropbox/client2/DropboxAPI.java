/*
 * Stand-in for the Dropbox Android SDK 1.x (not served by any registry): the files API. It works for real on a plain folder
 * of this machine that plays the app's remote folder: the system property dropbox.root, or
 * dropbox-app-folder in the temporary directory. A missing path answers 404.
 */
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DropboxAPI<SESS_T extends Session> {
	private final SESS_T session;

	public DropboxAPI(SESS_T session) {
		this.session = session;
	}

	public SESS_T getSession() {
		return session;
	}

	private static File getRoot() {
		File root = new File(System.getProperty("dropbox.root",
				new File(System.getProperty("java.io.tmpdir"), "dropbox-app-folder").getPath()));
		root.mkdirs();
		return root;
	}

	private File file(String path) throws DropboxException {
		if (!session.isLinked())
			throw new DropboxUnlinkedException("not linked");
		return new File(getRoot(), path);
	}

	private File existing(String path) throws DropboxException {
		File f = file(path);
		if (!f.exists())
			throw new DropboxServerException(DropboxServerException._404_NOT_FOUND, "not found: " + path);
		return f;
	}

	public static class Entry {
		public boolean isDir;
		public List<Entry> contents;
		public String rev;
		public String path;
		public long bytes;
		public String modified;

		public String fileName() {
			return path.substring(path.lastIndexOf('/') + 1);
		}
	}

	private static Entry entry(File f, String path) {
		Entry e = new Entry();
		e.isDir = f.isDirectory();
		e.path = path;
		e.bytes = f.isDirectory() ? 0 : f.length();
		e.rev = Long.toHexString(f.lastModified()) + Long.toHexString(e.bytes);
		e.modified = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(new Date(f.lastModified()));
		return e;
	}

	/**
	 * This stub ignores hash and rev. In the Dropbox SDK, a matching hash gives a 304 not-modified
	 * error, and rev asks for a given revision.
	 */
	public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
		File f = existing(path);
		Entry e = entry(f, path);
		if (list && f.isDirectory()) {
			e.contents = new ArrayList<Entry>();
			File[] children = f.listFiles();
			if (children.length > fileLimit)
				throw new DropboxServerException(DropboxServerException._406_NOT_ACCEPTABLE, "too many files");
			for (File child : children)
				e.contents.add(entry(child, (path.endsWith("/") ? path : path + "/") + child.getName()));
		}
		return e;
	}

	private static void copy(InputStream in, OutputStream out, long total, ProgressListener listener) throws IOException {
		byte[] buffer = new byte[8192];
		long done = 0;
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
			done += count;
			// Here progress is reported after every read, ignoring progressInterval, which the SDK
			// uses to space the calls.
			if (listener != null)
				listener.onProgress(done, total);
		}
	}

	public class UploadRequest {
		private final String path;
		private final InputStream in;
		private final long length;
		private final ProgressListener listener;
		private volatile boolean aborted;

		UploadRequest(String path, InputStream in, long length, ProgressListener listener) {
			this.path = path;
			this.in = in;
			this.length = length;
			this.listener = listener;
		}

		public void abort() {
			aborted = true;
		}

		public Entry upload() throws DropboxException {
			File dest = file(path);
			dest.getParentFile().mkdirs();
			try {
				OutputStream out = new FileOutputStream(dest);
				try {
					copy(in, out, length, new ProgressListener() {
						public void onProgress(long bytes, long total) {
							if (aborted)
								throw new IllegalStateException("aborted");
							if (listener != null)
								listener.onProgress(bytes, total);
						}
					});
				} finally {
					out.close();
				}
			} catch (IOException | IllegalStateException e) {
				dest.delete();
				throw new DropboxIOException(e.getMessage());
			}
			return entry(dest, path);
		}
	}

	public UploadRequest putFileOverwriteRequest(String path, InputStream is, long length, ProgressListener listener) throws DropboxException {
		file(path);
		return new UploadRequest(path, is, length, listener);
	}

	public class DropboxFileInfo {
		private final Entry metadata;

		DropboxFileInfo(Entry metadata) {
			this.metadata = metadata;
		}

		public Entry getMetadata() {
			return metadata;
		}
	}

	public DropboxFileInfo getFile(String path, String rev, OutputStream os, ProgressListener listener) throws DropboxException {
		File f = existing(path);
		try {
			InputStream in = new FileInputStream(f);
			try {
				copy(in, os, f.length(), listener);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new DropboxIOException(e.getMessage());
		}
		return new DropboxFileInfo(entry(f, path));
	}

	public void delete(String path) throws DropboxException {
		// File.delete removes only files and empty folders, while the SDK's delete also removes a
		// folder with everything in it.
		if (!existing(path).delete())
			throw new DropboxIOException("not deleted: " + path);
	}

	public Entry move(String fromPath, String toPath) throws DropboxException {
		File from = existing(fromPath);
		File to = file(toPath);
		if (to.exists())
			throw new DropboxServerException(DropboxServerException._403_FORBIDDEN, "exists: " + toPath);
		if (!from.renameTo(to))
			throw new DropboxIOException("not moved: " + fromPath);
		return entry(to, toPath);
	}
}
