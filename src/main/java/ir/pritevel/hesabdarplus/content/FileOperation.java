/*
 * Carries the inputs and the result of one file task between the code that asks for it and the
 * code that runs it. task holds one of the TASK_ codes, the other fields hold the file list, the
 * source and second entry, the local file, a new name, the Dropbox client and flags, and result
 * receives the outcome.
 */
package ir.pritevel.hesabdarplus.content;

import ir.pritevel.hesabdarplus.storage.Dropbox;

import java.io.File;

public class FileOperation{
	public static final int TASK_GET_FILES = 0;
	public static final int TASK_UPLOAD_DROPBOX_FILE = 1;
	public static final int TASK_DOWNLOAD_DROPBOX_FILE = 2;
	public static final int TASK_DELETE_DROPBOX_FILE = 3;
	public static final int TASK_RENAME_DROPBOX_FILE = 4;
	public static final int TASK_CHECK_DROPBOX_FILE = 5;
	public static final int TASK_COPY_SDCARD_TO_SDCARD = 6;
	public static final int TASK_DELETE_FILE = 7;
	public static final int TASK_GET_SIZE = 8;
	public static final int TASK_RESTORE_DATABASE = 9;
	public static final int TASK_BACKUP_THEN_RESTORE_DATABASE = 10;
	
	public Files files = new Files();
	public FileInfo file, secondFile;
	public File realFile;
	public int task = 0;
	public boolean newOne = true, cache, checkExist;
	public Dropbox dropbox;
	public String newName;
	public int result;
}
