package ir.pritevel.hesabdarplus;

import android.app.ActivityThread;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;

import ir.pritevel.hesabdarplus.app.FilesActivity;
import ir.pritevel.hesabdarplus.content.FileInfo;
import ir.pritevel.hesabdarplus.content.FileOperation;
import ir.pritevel.hesabdarplus.content.Files;
import ir.pritevel.hesabdarplus.storage.Dropbox;
import ir.pritevel.hesabdarplus.storage.ProgressUpdateListener;
import ir.pritevel.hesabdarplus.widget.MessageBox;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The app's files: the live database and its backups (hesabdar/backup/*.hes), the PDF exports
 * (hesabdar/export/*.pdf), the caches, and the listings the files screen shows.
 */
public class Storage {
	private static final String APP_DIR = "hesabdar";
	private static final String BACKUP_DIR = "backup";
	private static final String EXPORT_DIR = "export";
	private static final String[] FOLDERS = {BACKUP_DIR, EXPORT_DIR};
	private static final String[] EXTENSIONS = {"hes", "pdf"};
	private static final String DATABASE_NAME = "hesabdar";

	private static File getAppDir(String name) {
		File dir = new File(Environment.getExternalStorageDirectory(), APP_DIR + "/" + name);
		if (!dir.exists())
			dir.mkdirs();
		return dir;
	}

	public static File getBackupDir() {
		return getAppDir(BACKUP_DIR);
	}

	public static File getExportDir() {
		return getAppDir(EXPORT_DIR);
	}

	/**
	 * A name, without its extension, that no file in the folder (relative to the card) has yet.
	 */
	public static String getAUniqueFileName(String relativeDir, String extension) {
		File dir = new File(Environment.getExternalStorageDirectory(), relativeDir);
		String base = APP_DIR + "_" + PersianCalendar.getNow().toString();
		String name = base;
		for (int i = 2; new File(dir, name + "." + extension).exists(); i++)
			name = base + "_" + i;
		return name;
	}

	public static File getInternalCacheDir(Context context) {
		return context.getCacheDir();
	}

	public static File getExternalCacheDir(Context context) {
		File dir = context.getExternalCacheDir();
		return dir != null ? dir : context.getCacheDir();
	}

	public static long getDirSize(File file) {
		if (!file.isDirectory())
			return file.length();
		long size = 0;
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				size += getDirSize(child);
		return size;
	}

	public static String formatSize(Context context, long size) {
		String[] units = {"B", "KB", "MB", "GB"};
		double value = size;
		int unit = 0;
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		return (unit == 0 ? String.valueOf(size) : String.format(java.util.Locale.US, "%.1f", value)) + " " + units[unit];
	}

	/**
	 * Empties a folder, or deletes a file.
	 */
	public static void deleteFile(File file) {
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children) {
				deleteFile(child);
				child.delete();
			}
		if (file.isFile())
			file.delete();
	}

	/**
	 * 1 when the file is deleted, -1 otherwise.
	 */
	public static int deleteFile(String path) {
		return new File(path).delete() ? 1 : -1;
	}

	/**
	 * Renames a local file, keeping its extension: 1 renamed, 0 the name is taken, -1 an error.
	 */
	public static int renameFile(FileInfo file, String newName) {
		File source = new File(file.getPath());
		String type = file.getFileType();
		File dest = new File(source.getParentFile(), type.length() > 0 ? newName + "." + type : newName);
		if (dest.equals(source))
			return 1;
		if (dest.exists())
			return 0;
		return source.renameTo(dest) ? 1 : -1;
	}

	private static void relist(Context context, FileOperation op) {
		FileOperation list = new FileOperation();
		list.files = op.files.clonePath();
		list.task = FileOperation.TASK_GET_FILES;
		list.newOne = false;
		((FilesActivity) context).refresh(list);
	}

	private static void showMessage(Context context, int iconRes, int titleRes, int contentRes) {
		MessageBox msg = new MessageBox(context, iconRes, Locale.getString(context, titleRes),
				Locale.getString(context, contentRes), MessageBox.MessageBoxButtons.OK, true,
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
					}
				});
		msg.show();
	}

	public static void handleOnDelete(Context context, FileOperation op) {
		if (op.result == 1)
			relist(context, op);
		else
			showMessage(context, R.drawable.ic_cancel, R.string.error, R.string.delete_error);
	}

	public static void handleOnRename(Context context, FileOperation op) {
		if (op.result == 1)
			relist(context, op);
		else if (op.result == 0)
			showMessage(context, R.drawable.ic_action_info, R.string.rename, R.string.file_exist);
		else
			showMessage(context, R.drawable.ic_cancel, R.string.error, R.string.rename_error);
	}

	private static FileInfo getRoot(Context context, int nameRes, int index) {
		FileInfo root = new FileInfo();
		root.setName(Locale.getString(context, nameRes));
		root.setDir(true);
		root.setIndex(index);
		return root;
	}

	private static FileInfo getFolder(String name, String path, int index) {
		FileInfo folder = new FileInfo();
		folder.setName(name);
		folder.setPath(path);
		folder.setDir(true);
		folder.setIndex(index);
		return folder;
	}

	/**
	 * Lists a level of the card: the two roots (card 0, Dropbox 1), then the backup and export
	 * folders, then their .hes or .pdf files, newest first.
	 */
	public static Files getItems(Context context, Files files) {
		return getItems(context, files, null);
	}

	/**
	 * The same levels for Dropbox, listed through dropbox; files is null when listing fails.
	 */
	public static Files getItems(Context context, Files files, Dropbox dropbox) {
		ArrayList<FileInfo> items = new ArrayList<FileInfo>();
		int level = files.pathCount();
		if (level == 0) {
			items.add(getRoot(context, R.string.sd_card, 0));
			items.add(getRoot(context, R.string.dropbox, 1));
		} else if (level == 1) {
			for (int i = 0; i < FOLDERS.length; i++) {
				String path = dropbox == null ? getAppDir(FOLDERS[i]).getAbsolutePath() : "/" + FOLDERS[i];
				items.add(getFolder(FOLDERS[i], path, i));
			}
		} else {
			int folder = files.getPathLevel(1).getIndex();
			if (dropbox != null) {
				items = dropbox.getAllFiles("/" + FOLDERS[folder], EXTENSIONS[folder]);
			} else {
				File[] list = getAppDir(FOLDERS[folder]).listFiles();
				if (list != null)
					for (File f : list)
						if (f.isFile() && f.getName().endsWith("." + EXTENSIONS[folder]))
							items.add(FileInfo.fromFile(f));
			}
			if (items != null)
				Collections.sort(items, Collections.reverseOrder());
		}
		files.files = items;
		return files;
	}

	private static int copy(File source, File dest, ProgressUpdateListener listener) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(source);
			out = new FileOutputStream(dest);
			long total = source.length(), done = 0;
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
				done += count;
				if (listener != null)
					listener.onProgressUpdated(done, total);
			}
			return 1;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		} finally {
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 1 when copied, -1 on an error.
	 */
	public static int copyFile(FileInfo source, FileInfo dest, ProgressUpdateListener listener) {
		return copy(new File(source.getPath()), new File(dest.getPath()), listener);
	}

	/**
	 * Opens a file: a .pdf in a viewer; a .hes restores the data after asking whether to back up the
	 * current data first (FilesActivity's tasks 10 and 9).
	 */
	public static void handleFile(final Context context, final FileInfo file) {
		if (file.getFileType().equals("pdf")) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(file.getPath())), "application/pdf");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				context.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				showMessage(context, R.drawable.ic_cancel, R.string.error, R.string.unsupported_file);
			}
		} else if (file.getFileType().equals("hes")) {
			MessageBox msg = new MessageBox(context, R.drawable.ic_action_info, file.getNoExtName(),
					Locale.getString(context, R.string.backup_before_restore),
					MessageBox.MessageBoxButtons.YesNoCancel, true, null);
			msg.setOnMessageBoxResultListener(new MessageBox.OnMessageBoxResultListener() {
				public void onMessageBoxResult(MessageBox.DialogResult result) {
					if (result != MessageBox.DialogResult.Yes && result != MessageBox.DialogResult.No)
						return;
					FileOperation op = new FileOperation();
					op.file = file;
					op.task = result == MessageBox.DialogResult.Yes ? FileOperation.TASK_BACKUP_THEN_RESTORE_DATABASE
							: FileOperation.TASK_RESTORE_DATABASE;
					op.newOne = false;
					((FilesActivity) context).refresh(op);
				}
			});
			msg.show();
		}
	}

	/**
	 * 1 when the card is mounted and writable.
	 */
	public static int checkSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? 1 : 0;
	}

	/**
	 * Whether the card can be read (and written, with write); says so when it can't.
	 */
	public static boolean checkMemoryState(Context context, boolean write) {
		String state = Environment.getExternalStorageState();
		boolean ok = Environment.MEDIA_MOUNTED.equals(state)
				|| (!write && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
		if (!ok)
			showMessage(context, R.drawable.ic_cancel, R.string.error, R.string.dropbox_no_sdcard_error);
		return ok;
	}

	/**
	 * Whether the card has room for the file; says so when it hasn't.
	 */
	public static boolean checkSdcardSpace(Context context, FileInfo file) {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		boolean ok = stat.getAvailableBytes() > file.getSize();
		if (!ok)
			showMessage(context, R.drawable.ic_cancel, R.string.error, R.string.sdcard_space_error);
		return ok;
	}

	public static String getCachedFileDirPath(Context context, FileInfo file) {
		String path = file.getPath();
		return getExternalCacheDir(context).getAbsolutePath() + "/dropbox" + path.substring(0, path.lastIndexOf('/'));
	}

	public static String getCachedFilePath(Context context, FileInfo file) {
		return getCachedFileDirPath(context, file) + "/" + file.getName();
	}

	public static String getCachedRevFilePath(Context context, FileInfo file) {
		return getCachedFilePath(context, file) + ".rev";
	}

	/**
	 * The cached copy of a Dropbox file when it is of the file's current revision, else null.
	 */
	public static FileInfo getCachedFile(Context context, FileInfo file) {
		File cached = new File(getCachedFilePath(context, file));
		File rev = new File(getCachedRevFilePath(context, file));
		if (!cached.exists() || !rev.exists())
			return null;
		try {
			BufferedReader reader = new BufferedReader(new FileReader(rev));
			String line = reader.readLine();
			reader.close();
			return line != null && line.trim().equals(file.getRev()) ? FileInfo.fromFile(cached) : null;
		} catch (Exception e) {
			return null;
		}
	}

	public static File getMainDatabaseFile() {
		return ActivityThread.currentApplication().getDatabasePath(DATABASE_NAME);
	}

	public static File getMainDatabaseTempFile(Context context) {
		return new File(context.getCacheDir(), DATABASE_NAME + "_old");
	}

	/**
	 * Copies a database file over another: 1 when done, -1 on an error.
	 */
	public static int restoreDataBase(File source, File dest) {
		dest.getParentFile().mkdirs();
		return copy(source, dest, null);
	}

	/**
	 * Writes the live database to <backup dir>/<name>.hes, under a new name when name is null.
	 */
	public static boolean backupDataBase(String name) {
		if (name == null)
			name = getAUniqueFileName(APP_DIR + "/" + BACKUP_DIR, "hes");
		return copy(getMainDatabaseFile(), new File(getBackupDir(), name + ".hes"), null) == 1;
	}

	/**
	 * Whether the file is a database of this app: an SQLite file with a transactions table.
	 */
	public static boolean isHesabdarFile(File file) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
			cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ? AND name = ?",
					new String[]{"table", "transactions"});
			return cursor.moveToFirst();
		} catch (Exception e) {
			return false;
		} finally {
			if (cursor != null)
				cursor.close();
			if (db != null)
				db.close();
		}
	}

	/**
	 * The schema version (user_version) of a database file, -1 when it can't be read.
	 */
	public static int getDatabseVersion(File file) {
		SQLiteDatabase db = null;
		try {
			db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
			return db.getVersion();
		} catch (Exception e) {
			return -1;
		} finally {
			if (db != null)
				db.close();
		}
	}

	public static String getVersionFilePath(Context context) {
		return new File(context.getCacheDir(), "ver.txt").getAbsolutePath();
	}
}
