/*
 * Wraps a Dropbox API session for the app: it builds the session from a stored token pair, links
 * and unlinks the account, and lists, uploads, downloads, checks, deletes and renames remote files
 * as FileInfo objects. Results come back as FileInfo objects, lists, or integer codes, and
 * failures turn into null or negative codes instead of exceptions. The fields mRequest and mFos
 * hold the current upload and download so that cancelOperations can stop them. After connect,
 * authSuccessful must be called when the user returns so the new tokens get saved and later
 * sessions start already linked.
 */
package ir.pritevel.hesabdarplus.storage;

import android.content.Context;
import android.content.DialogInterface;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxFileSizeException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxParseException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.dropbox.client2.session.TokenPair;

import ir.pritevel.hesabdarplus.Locale;
import ir.pritevel.hesabdarplus.R;
import ir.pritevel.hesabdarplus.SettingHelper;
import ir.pritevel.hesabdarplus.Storage;
import ir.pritevel.hesabdarplus.Utils;
import ir.pritevel.hesabdarplus.content.FileInfo;
import ir.pritevel.hesabdarplus.widget.MessageBox;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

public class Dropbox
{
	/**
	 * App-folder access limits every remote path used here to the app's own folder in the account.
	 */
	final private static Session.AccessType ACCESS_TYPE = Session.AccessType.APP_FOLDER;
	/**
	 * Built once in the constructor; every remote call and the link state go through this client's
	 * session.
	 */
	DropboxAPI<AndroidAuthSession> mApi;
	private Context context;

	public Dropbox(Context context)
	{
		this.context = context;
		AndroidAuthSession session = buildSession();
		mApi = new DropboxAPI<AndroidAuthSession>(session);
	}

	public void connect()
	{
		mApi.getSession().startAuthentication(this.context);
	}

	public boolean isLinked()
	{
		return mApi.getSession().isLinked();
	}

	/**
	 * Call this after the flow started by connect returns to the app. Only when authentication
	 * succeeded does it finish it and save the token pair, so the next buildSession reuses it. An
	 * IllegalStateException from finishing is swallowed and leaves nothing stored.
	 */
	public void authSuccessful()
	{
		AndroidAuthSession session = mApi.getSession();
		if (session.authenticationSuccessful())
		{
			try
			{
				session.finishAuthentication();
				TokenPair tokens = session.getAccessTokenPair();
				storeKeys(tokens.key, tokens.secret);
			}
			catch (IllegalStateException e)
			{
			}
		}
	}

	private AndroidAuthSession buildSession()
	{
		final String APP_KEY = "YOUR_APP_KEY";
		final String APP_SECRET = "YOUR_APP_SECRET";
		AppKeyPair appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);
		AndroidAuthSession session;

		// When both stored values exist the session starts linked; otherwise it is unlinked and
		// needs connect.
		String[] stored = getKeys();
		if (stored != null)
		{
			AccessTokenPair accessToken = new AccessTokenPair(stored[0], stored[1]);
			session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE, accessToken);
		}
		else
		{
			session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE);
		}

		return session;
	}

	/**
	 * Returns null unless both key and secret are stored, so half of a pair counts as no tokens.
	 */
	private String[] getKeys()
	{
		String[] ret = null;
		String key = SettingHelper.getString(context, SettingHelper.DROPBOX_KEY, null);
		String secret = SettingHelper.getString(context, SettingHelper.DROPBOX_SECRET, null);
		if (key != null && secret != null)
		{
			ret = new String[] { key, secret };
		}
		return ret;
	}

	private void storeKeys(String key, String secret)
	{
		SettingHelper.putString(context, SettingHelper.DROPBOX_KEY, key);
		SettingHelper.putString(context, SettingHelper.DROPBOX_SECRET, secret);
	}

	private void clearKeys()
	{
		SettingHelper.remove(context, SettingHelper.DROPBOX_KEY);
		SettingHelper.remove(context, SettingHelper.DROPBOX_SECRET);
	}

	/**
	 * Clearing the stored tokens as well keeps a later Dropbox instance from building a linked
	 * session.
	 */
	public void logOut()
	{
		mApi.getSession().unlink();
		clearKeys();
	}

	/**
	 * Lists one remote folder and keeps entries whose file type equals ext. mCanceled is a
	 * one-element array checked before and after the network call, and a set flag gives null. A
	 * 404 gives an empty list, while a non-folder or any other error gives null.
	 */
	private ArrayList<DropboxAPI.Entry> getEntries(String dropboxPath, String ext, boolean[] mCanceled)
	{
		DropboxAPI.Entry dirent;
		ArrayList<DropboxAPI.Entry> list = null;
		try
		{
			if (mCanceled[0])
			{
				return null;
			}
			// Asks for up to 1000 entries with children listed, so dirent.contents is filled for a
			// folder.
			dirent = mApi.metadata(dropboxPath, 1000, null, true, null);
			if (!dirent.isDir || dirent.contents == null)
			{
				return null;
			}
			list = new ArrayList<DropboxAPI.Entry>();
			for (DropboxAPI.Entry ent : dirent.contents)
			{
				// Each name goes into a throwaway FileInfo only to compare its getFileType with
				// ext, so "a.hes" is kept when ext is "hes".
				FileInfo f = new FileInfo();
				f.setName(ent.fileName());
				if (ext.equals(f.getFileType()))
				{
					list.add(ent);
				}
			}
			if (mCanceled[0])
			{
				return null;
			}

			if (list.size() == 0)
			{
				return list;
			}

			return list;
		}
		catch (DropboxUnlinkedException e)
		{
		}
		catch (DropboxIOException e)
		{
		}
		catch (DropboxServerException e)
		{
			String error;

			// Every status except 404 leaves the switch and ends in the null return.
			switch (e.error)
			{
			case DropboxServerException._200_OK:
				break;
			case DropboxServerException._304_NOT_MODIFIED:
				break;
			case DropboxServerException._401_UNAUTHORIZED:
				break;
			case DropboxServerException._403_FORBIDDEN:
				break;
			case DropboxServerException._404_NOT_FOUND:
				// Treat folder not found as an empty folder.
				return new ArrayList<DropboxAPI.Entry>();
			case DropboxServerException._406_NOT_ACCEPTABLE:
				break;
			case DropboxServerException._415_UNSUPPORTED_MEDIA:
				break;
			case DropboxServerException._503_SERVICE_UNAVAILABLE:
				break;
			case DropboxServerException._507_INSUFFICIENT_STORAGE:
				break;
			}

			if (e.body.userError != null)
				error = e.body.userError;
			else if (e.body.error != null)
				error = e.body.error;
		}
		catch (DropboxParseException e)
		{
		}
		catch (DropboxException e)
		{
		}
		return null;
	}

	/**
	 * Null means the listing failed, and an empty list means the folder is missing or has no
	 * match. The local cancel flag is not exposed, so this listing can't be cancelled.
	 */
	public ArrayList<FileInfo> getAllFiles(String path, String extension)
	{
		boolean cancel[] =
		{ false };
		ArrayList<DropboxAPI.Entry> entries = getEntries(path, extension, cancel);
		if (entries == null)
			return null;
		ArrayList<FileInfo> files = new ArrayList<FileInfo>();
		int count = entries.size();
		for (int i = 0; i < count; i++)
			files.add(FileInfo.fromDropboxEntry(entries.get(i)));
		return files;
	}

	/**
	 * One field per kind of transfer, so only the most recent upload and download can be stopped.
	 */
	DropboxAPI.UploadRequest mRequest;
	FileOutputStream mFos = null;

	/**
	 * Aborting stops a running upload, and closing mFos cuts off a running download's local file;
	 * mFos is nulled so the download's finally won't close it again.
	 */
	public void cancelOperations()
	{
		if (mRequest != null)
		{
			mRequest.abort();
		}

		if (mFos != null)
		{
			try
			{
				mFos.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			mFos = null;
		}
	}

	/**
	 * Uploads a local file and overwrites the remote copy. The target is dbFile's path if given,
	 * or else "/backup/" for hes and "/export/" for pdf, so "x.hes" goes to "/backup/x.hes".
	 * Returns 1 on success, -1 for an unsupported type or no request, and -2 to -12 for the caught
	 * failures.
	 */
	public int uploadFile(FileInfo file, FileInfo dbFile, final ProgressUpdateListener listener)
	{
		try
		{
			String path;
			if (dbFile == null)
			{
				if (file.getFileType().equals("hes"))
				{
					path = "/backup/" + file.getName();
				}
				else if (file.getFileType().equals("pdf"))
				{
					path = "/export/" + file.getName();
				}
				else
				{
					return -1;
				}
			}
			else
			{
				path = dbFile.getPath();
			}

			File mFile = new File(file.getPath());
			FileInputStream fis = new FileInputStream(mFile);
			ProgressListener lis = null;
			if (listener != null)
			{
				// onProgress is asked for at most every 500 ms and passes bytes and total straight
				// to the caller's listener.
				lis = new ProgressListener()
				{
					@Override
					public long progressInterval()
					{
						return 500;
					}

					@Override
					public void onProgress(long bytes, long total)
					{
						listener.onProgressUpdated(bytes, total);
					}
				};
			}
			// Stored before upload() blocks, so cancelOperations can abort it mid-transfer.
			mRequest = mApi.putFileOverwriteRequest(path, fis, mFile.length(), lis);

			if (mRequest != null)
			{
				mRequest.upload();
				try
				{
					fis.close();
				}
				catch (IOException e)
				{
				}

				return 1;
			}
		}
		catch (DropboxUnlinkedException e)
		{
			return -2;
		}
		catch (DropboxFileSizeException e)
		{
			return -3;
		}
		catch (DropboxPartialFileException e)
		{
			return -4;
		}
		catch (DropboxServerException e)
		{
			// Statuses 401, 403, 404 and 507 map to -5 to -8, and any other status ends at -1.
			if (e.error == DropboxServerException._401_UNAUTHORIZED)
			{
				return -5;
			}
			else if (e.error == DropboxServerException._403_FORBIDDEN)
			{
				return -6;
			}
			else if (e.error == DropboxServerException._404_NOT_FOUND)
			{
				return -7;
			}
			else if (e.error == DropboxServerException._507_INSUFFICIENT_STORAGE)
			{
				return -8;
			}

			// Get the error message for the problem.
			String errorRes = null;
			if (e.body.userError != null)
				errorRes = e.body.userError;
			else if (e.body.error != null)
				errorRes = e.body.error;
		}
		catch (DropboxIOException e)
		{
			return -9;
		}
		catch (DropboxParseException e)
		{
			return -10;
		}
		catch (DropboxException e)
		{
			return -11;
		}
		catch (FileNotFoundException e)
		{
			return -12;
		}

		return -1;
	}

	/**
	 * Downloads a remote file. With cache set, it writes to Storage's cache path plus a side file
	 * holding the revision; without it, it writes to the backup or export folder by type, and
	 * other types return null. On success it returns the remote metadata with the local path, and
	 * on any failure null.
	 */
	public FileInfo downloadFile(FileInfo file, boolean cache, final ProgressUpdateListener listener)
	{
		FileInfo f = null;
		PrintWriter out = null;
		File downloadFile = null;
		File revFile = null;
		try
		{
			if (cache)
			{
				String cachedFileDirPath = Storage.getCachedFileDirPath(this.context, file);
				File dir = new File(cachedFileDirPath);
				if (!dir.exists())
					dir.mkdirs();
				downloadFile = new File(Storage.getCachedFilePath(context, file));
				revFile = new File(Storage.getCachedRevFilePath(context, file));
				// Held in mFos so cancelOperations can close it while getFile writes.
				mFos = new FileOutputStream(downloadFile);
				out = new PrintWriter(revFile);
			}
			else
			{
				File dir = null;
				if (file.getFileType().equals("hes"))
				{
					dir = Storage.getBackupDir();
				}
				else if (file.getFileType().equals("pdf"))
				{
					dir = Storage.getExportDir();
				}
				else
					return null;
				downloadFile = new File(dir, file.getName());
				mFos = new FileOutputStream(downloadFile);
			}
			ProgressListener lis = null;
			if (listener != null)
			{
				lis = new ProgressListener()
				{
					@Override
					public long progressInterval()
					{
						return 500;
					}

					@Override
					public void onProgress(long bytes, long total)
					{
						listener.onProgressUpdated(bytes, total);
					}
				};
			}
			DropboxAPI.DropboxFileInfo info = mApi.getFile(file.getPath(), null, mFos, lis);
			if (cache)
			{
				// Records the downloaded version's revision next to the cached copy.
				out.write(info.getMetadata().rev);
			}
			f = FileInfo.fromDropboxEntry(info.getMetadata());
			// Replaces the remote path so the caller gets the local copy's location.
			f.setPath(downloadFile.getAbsolutePath());
		}
		catch (DropboxUnlinkedException e)
		{
		}
		catch (DropboxPartialFileException e)
		{
		}
		catch (DropboxServerException e)
		{
			if (e.error == DropboxServerException._304_NOT_MODIFIED)
			{
			}
			else if (e.error == DropboxServerException._401_UNAUTHORIZED)
			{
			}
			else if (e.error == DropboxServerException._403_FORBIDDEN)
			{
			}
			else if (e.error == DropboxServerException._404_NOT_FOUND)
			{
			}
			else if (e.error == DropboxServerException._406_NOT_ACCEPTABLE)
			{
			}
			else if (e.error == DropboxServerException._415_UNSUPPORTED_MEDIA)
			{
			}

			// Get the error message for the problem.
			String errorRes = null;
			if (e.body.userError != null)
				errorRes = e.body.userError;
			else if (e.body.error != null)
				errorRes = e.body.error;
		}
		catch (DropboxIOException e)
		{
		}
		catch (DropboxParseException e)
		{
		}
		catch (DropboxException e)
		{
		}
		catch (FileNotFoundException e)
		{
		}
		finally
		{
			// Nulling mFos after closing keeps a later cancelOperations from touching a finished
			// stream.
			if (mFos != null)
			{
				try
				{
					mFos.close();
					mFos = null;
				}
				catch (IOException e)
				{
				}
			}
			if (out != null)
				out.close();
			// Nothing was created when the file type is not supported.
			if (f == null && downloadFile != null)
			{
				// f stays null after any caught failure, so the partial download and its revision
				// file are removed.
				downloadFile.delete();
				if (revFile != null)
					revFile.delete();
			}
		}

		return f;
	}

	/**
	 * Returns 0 when the path exists, 1 when the server answers 404, and -1 for any other error.
	 */
	public int fileExist(FileInfo file)
	{
		try
		{
			mApi.metadata(file.getPath(), 1, null, false, null);
			return 0;
		}
		catch (DropboxServerException e)
		{
			return e.error == DropboxServerException._404_NOT_FOUND ? 1 : -1;
		}
		catch (Exception e)
		{
		}
		return -1;
	}

	/**
	 * Returns 1 on success and -1 on any DropboxException.
	 */
	public int deleteFile(FileInfo file)
	{
		int result = -1;
		try
		{
			mApi.delete(file.getPath());
			result = 1;
		}
		catch (DropboxException e)
		{
		}
		return result;
	}

	/**
	 * Renames within the same folder and keeps the extension, so "/backup/a.hes" with newName "b"
	 * becomes "/backup/b.hes". It returns 1 when renamed or when the name is unchanged, 0 when the
	 * target exists, and -1 for null input or failure.
	 */
	public int renameFile(FileInfo f, String newName)
	{
		if (f == null || newName == null)
			return -1;

		if (newName.equals(f.getNoExtName()))
			return 1;

		String fileType = f.getFileType();
		newName += fileType == null ? "" : "." + fileType;

		String destPath = f.getDirectory() + "/" + newName;
		try
		{
			// First check if the newName exist in dropbox.
			mApi.metadata(destPath, 1, null, false, null);
			// Metadata found means the target name is taken; the move is tried only after a 404.
			return 0;
		}
		catch (DropboxServerException e)
		{
			if (e.error == DropboxServerException._404_NOT_FOUND)
			{
				try
				{
					DropboxAPI.Entry edited = mApi.move(f.getPath(), destPath);
					if (edited != null)
					{
						return 1;
					}
				}
				catch (Exception ex)
				{
				}
				return -1;
			}
		}
		catch (Exception e)
		{
		}
		return -1;
	}

	/**
	 * Builds a display path under the app folder, so "/backup/a.hes" becomes
	 * "dropbox/Apps/Hesabdar/backup/a.hes".
	 */
	public static String getPath(FileInfo f)
	{
		return "dropbox/Apps/Hesabdar" + f.getPath();
	}

	public void handleOnDelete(int res)
	{
	}

	/**
	 * Returns true when linked. Otherwise it shows a Yes/No dialog and returns false at once; Yes
	 * later starts connect. False means the caller should stop, not that the user declined.
	 */
	public static boolean getDropbox(final Context context, Dropbox dropbox)
	{
		boolean result = true;
		final Dropbox db = dropbox;
		if (!dropbox.isLinked())
		{
			MessageBox msg = new MessageBox(context, R.drawable.ic_action_info,
					Locale.getString(context, R.string.dropbox), Locale.getString(
							context, R.string.dropbox_error),
					MessageBox.MessageBoxButtons.YesNo, true, new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
						}
					});
			msg.setOnMessageBoxResultListener(new MessageBox.OnMessageBoxResultListener()
			{
				@Override
				public void onMessageBoxResult(MessageBox.DialogResult dialogResult)
				{
					if (dialogResult == MessageBox.DialogResult.Yes)
					{
						db.connect();
					}
				}
			});
			msg.show();
			result = false;
		}

		return result;
	}

	/**
	 * Returns true when a connection is available; otherwise it shows an OK message and returns
	 * false.
	 */
	public static boolean checkNetwork(Context context)
	{
		boolean result = true;
		boolean isConnected = Utils.isNetworkConnectionAvailable(context
				.getApplicationContext());
		if (!isConnected)
		{
			MessageBox msg = new MessageBox(context, R.drawable.ic_cancel,
					Locale.getString(context, R.string.network), Locale.getString(
							context, R.string.network_error),
					MessageBox.MessageBoxButtons.OK, true, new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
						}
					});
			msg.show();
			result = false;
		}
		return result;
	}
}
