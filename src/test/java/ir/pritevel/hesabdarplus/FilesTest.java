/*
 * Tests the file manager, local and Dropbox file operations, restoring and importing backups, and
 * linking Dropbox from settings. Before each test, Dropbox is given a fresh temporary folder as
 * its root, so remote files can be checked as plain files under that folder. Most steps go through
 * FilesActivity: clicking rows to browse, long pressing to start the action mode, then picking its
 * items by title and answering dialogs. Byte-for-byte comparisons with the first backup check that
 * copying loses nothing in either direction. The other tests call Dropbox and Storage directly,
 * build a version 2 database by hand, and toggle settings rows.
 */
package ir.pritevel.hesabdarplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.widget.SearchView;

import ir.pritevel.hesabdarplus.app.FilesActivity;
import ir.pritevel.hesabdarplus.app.SettingsActivity;
import ir.pritevel.hesabdarplus.content.Account;
import ir.pritevel.hesabdarplus.content.FileInfo;
import ir.pritevel.hesabdarplus.content.Settings;
import ir.pritevel.hesabdarplus.database.Database;
import ir.pritevel.hesabdarplus.database.ORMAccount;
import ir.pritevel.hesabdarplus.storage.Dropbox;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * Files on the card and on Dropbox (J23), restoring a backup (J24) and linking Dropbox (J25).
 */
public class FilesTest extends AppTestCase {
	/**
	 * The rule creates the folder before each test and deletes it afterwards, so no remote file
	 * outlives a test.
	 */
	@Rule
	public TemporaryFolder remote = new TemporaryFolder();

	@Before
	public void useRemoteFolder() {
		// Rules wrap @Before methods, so the folder already exists here. The system property is
		// shared by the whole JVM and is overwritten for each test.
		System.setProperty("dropbox.root", remote.getRoot().getPath());
	}

	private static ListView list(FilesActivity files) {
		return (ListView) files.findViewById(R.id.list);
	}

	/**
	 * Compares names without their extension and returns -1 when no row matches.
	 */
	private int rowOf(FilesActivity files, String name) {
		ListView list = list(files);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((FileInfo) list.getAdapter().getItem(i)).getNoExtName().equals(name))
				return i;
		return -1;
	}

	private void open(FilesActivity files, int row) {
		// The shadow's performItemClick fires the list's item click listener for that row.
		shadowOf(list(files)).performItemClick(row);
		idle();
	}

	private void link() {
		// Writes both Dropbox credentials before anything touches Dropbox. The values are
		// arbitrary.
		SettingHelper.putString(app, SettingHelper.DROPBOX_KEY, "key");
		SettingHelper.putString(app, SettingHelper.DROPBOX_SECRET, "secret");
	}

	@Test
	public void filesAreListedRenamedCopiedToDropboxAndBackAndDeleted() throws Exception {
		link();
		newAccount("bank", 0);
		// Creates one.hes in the backup folder, holding the database with the single account. Its
		// bytes are kept for the comparisons below.
		assertTrue(Storage.backupDataBase("one"));
		byte[] backup = Files.readAllBytes(new File(Storage.getBackupDir(), "one.hes").toPath());
		// The four bytes begin a PDF header, which is enough for the export folder to hold a .pdf
		// to list and open.
		try (FileOutputStream pdf = new FileOutputStream(new File(Storage.getExportDir(), "sheet.pdf"))) {
			pdf.write(new byte[]{'%', 'P', 'D', 'F'});
		}
		FilesActivity files = start(FilesActivity.class);
		// Two rows at the top level and two at the next. Going by the later steps, rows 0 then 0
		// lead to the card's backup folder, where one.hes is row 0.
		assertEquals(2, list(files).getAdapter().getCount());
		open(files, 0);
		assertEquals(2, list(files).getAdapter().getCount());
		open(files, 0);
		assertEquals(0, rowOf(files, "one"));

		longPress(list(files), 0);
		actionItem(files, text(R.string.properties));
		// The properties dialog shows the full path, a newline and the formatted size as one text.
		assertNotNull(dialogShowing(new File(Storage.getBackupDir(), "one.hes").getPath() + "\n" + Storage.formatSize(app, backup.length)));

		longPress(list(files), 0);
		actionItem(files, text(R.string.rename));
		// The new name is typed without its extension, and the file keeps .hes, as the checks
		// below show.
		typeInBox("two");
		assertEquals(0, rowOf(files, "two"));

		// The search action view is a group whose first child is the SearchView. Passing false
		// sets the query without submitting it. "zz" matches no row, and the empty query brings
		// the rows back.
		SearchView search = (SearchView) ((android.view.ViewGroup) menuItem(files, text(R.string.search)).getActionView()).getChildAt(0);
		search.setQuery("zz", false);
		idle();
		assertEquals(0, list(files).getAdapter().getCount());
		search.setQuery("", false);
		idle();

		longPress(list(files), 0);
		actionItem(files, text(R.string.copy_to_dropbox));
		// The upload keeps the local folder name under the remote root.
		File uploaded = new File(remote.getRoot(), "backup/two.hes");
		assertArrayEquals(backup, Files.readAllBytes(uploaded.toPath()));

		longPress(list(files), 0);
		actionItem(files, text(R.string.delete));
		// Deleting asks first, and the file is only gone after the yes.
		answer(R.string.yes);
		assertFalse(new File(Storage.getBackupDir(), "two.hes").exists());

		// Dropbox lists it and gives it back
		FilesActivity dropbox = start(FilesActivity.class);
		open(dropbox, 1);
		open(dropbox, 0);
		assertEquals(0, rowOf(dropbox, "two"));
		longPress(list(dropbox), 0);
		actionItem(dropbox, text(R.string.copy_to_sdcard));
		assertArrayEquals(backup, Files.readAllBytes(new File(Storage.getBackupDir(), "two.hes").toPath()));

		// a .pdf opens in a viewer
		FilesActivity card = start(FilesActivity.class);
		open(card, 0);
		open(card, 1);
		open(card, rowOf(card, "sheet"));
		// Opening a .pdf starts a view intent with the PDF MIME type rather than restoring
		// anything.
		Intent view = nextStarted();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
	}

	@Test
	public void dropboxFilesGoUpComeBackAreRenamedDeletedAndMissingOnesReportNotFound() throws Exception {
		link();
		Dropbox dropbox = new Dropbox(app);
		File sheet = new File(Storage.getExportDir(), "sheet.pdf");
		Files.write(sheet.toPath(), new byte[]{5, 6, 7});
		// Here uploadFile, renameFile and deleteFile report success as 1.
		assertEquals(1, dropbox.uploadFile(FileInfo.fromFile(sheet), null, null));
		FileInfo remoteSheet = dropbox.getAllFiles("/export", "pdf").get(0);
		assertEquals("sheet.pdf", remoteSheet.getName());
		// With the second argument true, the download is also kept where Storage.getCachedFile
		// finds it.
		FileInfo cached = dropbox.downloadFile(remoteSheet, true, null);
		assertArrayEquals(new byte[]{5, 6, 7}, Files.readAllBytes(new File(cached.getPath()).toPath()));
		assertNotNull(Storage.getCachedFile(app, remoteSheet));
		// The new name is given without its extension, and .pdf is kept.
		assertEquals(1, dropbox.renameFile(remoteSheet, "page"));
		FileInfo renamed = dropbox.getAllFiles("/export", "pdf").get(0);
		assertEquals("page.pdf", renamed.getName());
		assertEquals(1, dropbox.deleteFile(renamed));
		assertTrue(dropbox.getAllFiles("/export", "pdf").isEmpty());

		FileInfo missing = new FileInfo();
		missing.setName("gone.hes");
		missing.setPath("/backup/gone.hes");
		// For a file that was never uploaded, fileExist gives 1 and deleteFile gives -1.
		assertEquals(1, dropbox.fileExist(missing));
		assertEquals(-1, dropbox.deleteFile(missing));

		File local = new File(Storage.getBackupDir(), "a.hes");
		Files.write(local.toPath(), new byte[]{1, 2, 3});
		File other = new File(Storage.getBackupDir(), "b.hes");
		Files.write(other.toPath(), new byte[]{4});
		// Renaming onto an existing name returns 0 and leaves both files. A free name returns 1
		// and moves the file.
		assertEquals(0, Storage.renameFile(FileInfo.fromFile(local), "b"));
		assertEquals(1, Storage.renameFile(FileInfo.fromFile(local), "c"));
		assertTrue(new File(Storage.getBackupDir(), "c.hes").exists());
	}

	@Test
	public void aBackupRestoresTheDataItHeld() {
		newAccount("bank", 1000);
		// The backup holds only "bank". "cash" is added after it, so a count of one account shows
		// the restore replaced the data.
		assertTrue(Storage.backupDataBase("saved"));
		newAccount("cash", 2000);
		FilesActivity files = start(FilesActivity.class);
		open(files, 0);
		open(files, 0);
		open(files, rowOf(files, "saved"));
		// The restore dialog is answered with no, and the restore still takes place, as the toast
		// and count show.
		answer(R.string.no);
		android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
		// The toast uses a custom view, so its text is read from R.id.txt.
		assertEquals(text(R.string.data_restored),
				((android.widget.TextView) toast.getView().findViewById(R.id.txt)).getText().toString());
		assertEquals(1, new ORMAccount(app, null, new Account()).selectAll().size());
	}

	@Test
	public void aVersionTwoBackupIsImported() throws Exception {
		// Builds a backup in the old schema by hand. The account and category are referenced by
		// name, and the expense is 700 of type 0.
		File old = new File(Storage.getBackupDir(), "old.hes");
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(old, null);
		db.execSQL("create table accounts (_id integer primary key, name text, description text)");
		db.execSQL("create table categories (_id integer primary key, category text, subcategory text, type integer)");
		db.execSQL("create table transactions (_id integer primary key, amount integer, account text, date integer, category text, subcategory text, transaction_type integer, payee_payer text, description text)");
		ContentValues account = new ContentValues();
		account.put("name", "old bank");
		db.insert("accounts", null, account);
		ContentValues category = new ContentValues();
		category.put("category", "food");
		category.put("type", 0);
		db.insert("categories", null, category);
		ContentValues expense = new ContentValues();
		expense.put("amount", 700);
		expense.put("account", "old bank");
		expense.put("date", PersianCalendar.getNow().toString());
		expense.put("category", "food");
		expense.put("transaction_type", 0);
		expense.put("payee_payer", "");
		expense.put("description", "");
		db.insert("transactions", null, expense);
		// Sets SQLite's user_version, which is how this file is marked as version 2.
		db.setVersion(2);
		db.close();

		// importDb returns 2 here. The expense of 700 is imported onto the old account, giving it
		// a balance of -700.
		assertEquals(2, Database.getInstance(app).importDb(old));
		Account imported = new ORMAccount(app, null, new Account()).selectAll().getAccounts().get(0);
		assertEquals("old bank", imported.getName());
		assertEquals(-700, account(imported.getId()).getBalance().getRial());
	}

	@Test
	public void dropboxIsLinkedAndUnlinkedFromSettingsAndTakesThePassword() {
		SettingHelper.putBoolean(app, SettingHelper.PASS_ON, true);
		SettingHelper.putString(app, SettingHelper.PASS, "55");
		// The controller is kept so the activity can be paused and resumed, and the resume shows
		// the settings' new state.
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		idle();
		SettingsActivity settings = controller.get();
		ListView rows = (ListView) settings.findViewById(R.id.list);

		// Row 8 is the Dropbox link row. Clicking it and answering yes turns it on, and the same
		// again turns it off.
		shadowOf(rows).performItemClick(8);
		idle();
		answer(R.string.yes);
		controller.pause().resume();
		idle();
		assertTrue(new Settings(app).isItemOn(8));
		shadowOf(rows).performItemClick(8);
		idle();
		answer(R.string.yes);
		assertFalse(new Settings(app).isItemOn(8));

		// saving the password links first, then uploads it
		shadowOf(rows).performItemClick(3);
		idle();
		shadowOf((ListView) dialog().findViewById(R.id.list)).performItemClick(2);
		idle();
		answer(R.string.yes);
		controller.pause().resume();
		idle();
		assertTrue(new Settings(app).isItemOn(8));
		shadowOf(rows).performItemClick(3);
		idle();
		shadowOf((ListView) dialog().findViewById(R.id.list)).performItemClick(2);
		idle();
		assertTrue(new File(remote.getRoot(), "settings/settings.xml").exists());
	}
}
