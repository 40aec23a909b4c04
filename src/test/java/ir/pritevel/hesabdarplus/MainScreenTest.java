/*
 * Runs the home screen under Robolectric: the password lock, the overview figures and the rows
 * that open other screens, the account and person statistics views, the sliding menu and the
 * new-transaction popup, and backups. Data is seeded through newAccount, newPerson, save and
 * SettingHelper before MainActivity starts, because the figures are read when the screen is
 * created. Views are looked up by id name at run time through shown and getIdentifier, and
 * expected amounts are formatted through Price so they match the on-screen text. Screens opened by
 * the home screen are checked through the intents returned by nextStarted.
 */
package ir.pritevel.hesabdarplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import ir.pritevel.hesabdarplus.app.AccountsActivity;
import ir.pritevel.hesabdarplus.app.CalendarActivity;
import ir.pritevel.hesabdarplus.app.FilesActivity;
import ir.pritevel.hesabdarplus.app.FormActivity;
import ir.pritevel.hesabdarplus.app.LoginActivity;
import ir.pritevel.hesabdarplus.app.MainActivity;
import ir.pritevel.hesabdarplus.app.PersonsActivity;
import ir.pritevel.hesabdarplus.app.TransactionsActivity;
import ir.pritevel.hesabdarplus.content.Report;
import ir.pritevel.hesabdarplus.content.Transaction;

import org.junit.Test;

import java.io.File;

/**
 * The home screen: password lock (J2), overview (J3), account and person statistics (J4, J5),
 * backup (J22) and the sliding menu (J30).
 */
public class MainScreenTest extends AppTestCase {

	/**
	 * Formats a rial amount the way the screen does, so assertions compare display strings rather
	 * than numbers.
	 */
	private String amount(long rial) {
		return new Price(rial, Price.theUnit).getAmount();
	}

	/**
	 * Resolves the id from its name in the app's package, so numbered views such as txt_asset_2
	 * can be addressed by string.
	 */
	private String shown(Activity activity, String id) {
		int res = app.getResources().getIdentifier(id, "id", app.getPackageName());
		return ((TextView) activity.findViewById(res)).getText().toString();
	}

	@Test
	public void passwordLockOpensHomeOnlyForTheRightPassword() {
		SettingHelper.putBoolean(app, SettingHelper.PASS_ON, true);
		SettingHelper.putString(app, SettingHelper.PASS, "1234");
		MainActivity locked = start(MainActivity.class);
		// With the lock on, MainActivity finishes at once and starts LoginActivity instead of
		// showing the home screen.
		assertTrue(locked.isFinishing());
		Intent login = nextStarted();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

		LoginActivity activity = start(LoginActivity.class, login);
		EditText password = (EditText) activity.findViewById(R.id.etxt_password);
		password.setText("12345");
		activity.findViewById(R.id.btn_ok).performClick();
		// A wrong password leaves the login screen open and shows the wrong-password dialog.
		assertNotNull(dialogShowing(text(R.string.wrong_password)));
		assertFalse(activity.isFinishing());

		password.setText("1234");
		activity.findViewById(R.id.btn_ok).performClick();
		Intent home = nextStarted();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		// The correct password starts the home screen with IsLogin set, and with that extra the
		// home screen stays open despite the lock.
		assertTrue(home.getBooleanExtra("IsLogin", false));
		MainActivity main = start(MainActivity.class, home);
		assertFalse(main.isFinishing());
	}

	@Test
	public void overviewShowsTheDataAndItsRowsOpenTheirLists() {
		long bank = newAccount("bank", 1000000);
		save(0, 200000, bank, null, null);
		save(1, 50000, bank, null, null);
		save(4, 30000, bank, newPerson("Ali"), null);
		MainActivity main = start(MainActivity.class);

		// The bank starts at 1000000; the type 0 save takes 200000 off, the type 1 save adds 50000
		// and the type 4 save takes 30000, leaving 820000.
		assertEquals(amount(820000), shown(main, "txt_asset_2"));
		// The 30000 saved as type 4 with Ali shows on its own line.
		assertEquals(amount(30000), shown(main, "txt_asset_5"));
		assertEquals(amount(200000), shown(main, "txt_expense_2"));
		assertEquals(amount(50000), shown(main, "txt_income_2"));

		main.findViewById(app.getResources().getIdentifier("row_5", "id", app.getPackageName())).performClick();
		Intent list = nextStarted();
		assertEquals(TransactionsActivity.class.getName(), list.getComponent().getClassName());
		// Row 5 opens the transactions list with a report of type 1, row 6 the calendar and row 0
		// the accounts screen.
		assertEquals(1, ((Report) list.getSerializableExtra("Report")).type);
		main.findViewById(app.getResources().getIdentifier("row_6", "id", app.getPackageName())).performClick();
		assertEquals(CalendarActivity.class.getName(), nextStarted().getComponent().getClassName());
		main.findViewById(app.getResources().getIdentifier("row_0", "id", app.getPackageName())).performClick();
		assertEquals(AccountsActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void aSectionTitleCollapsesAndStaysCollapsed() {
		MainActivity main = start(MainActivity.class);
		int row0 = app.getResources().getIdentifier("row_0", "id", app.getPackageName());
		assertEquals(View.VISIBLE, main.findViewById(row0).getVisibility());
		// The click finds the view showing the assets title and hides that section's rows.
		click(main.getWindow().getDecorView(), text(R.string.assets));
		MainActivity again = start(MainActivity.class);
		// A fresh MainActivity still has row 0 hidden, so the collapsed state is stored, not just
		// kept in the view.
		assertEquals(View.GONE, again.findViewById(row0).getVisibility());
	}

	@Test
	public void accountStatisticsShowThePickedAccountsWithdrawalsAndDeposits() {
		long bank = newAccount("bank", 0);
		long cash = newAccount("cash", 0);
		save(0, 7000, bank, null, null);
		save(1, 9000, bank, null, null);
		save(0, 5000, cash, null, null);
		MainActivity main = start(MainActivity.class);
		main.getSlidingMenu().showMenu();
		ListView rows = (ListView) main.findViewById(android.R.id.list);
		// Row 1 of the sliding menu switches the statistics to the account view, whose name line
		// opens the account picker.
		shadowOf(rows).performItemClick(1);
		idle();

		main.findViewById(R.id.txt_account_name).performClick();
		Intent pick = nextStarted();
		AccountsActivity accounts = start(AccountsActivity.class, pick);
		ListView list = (ListView) accounts.findViewById(R.id.list);
		int position = -1;
		// The position is found from the adapter's Account items by name, not from child views,
		// and the last match is kept.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if ("bank".equals(((ir.pritevel.hesabdarplus.content.Account) list.getAdapter().getItem(i)).getName()))
				position = i;
		shadowOf(list).performItemClick(position);
		returnResult(main, pick, shadowOf(accounts).getResultIntent());

		assertEquals("bank", shown(main, "txt_account_name"));
		// Only bank's figures show: 7000 spent and 9000 received, with cash's 5000 left out.
		assertEquals(amount(7000), shown(main, "txt_expense_2"));
		assertEquals(amount(9000), shown(main, "txt_income_2"));
		main.findViewById(app.getResources().getIdentifier("row_0", "id", app.getPackageName())).performClick();
		Report drill = (Report) nextStarted().getSerializableExtra("Report");
		// Row 0 drills into a report of type 14 in the account view, while the overview's row 0
		// opens the accounts screen instead.
		assertEquals(14, drill.type);
	}

	@Test
	public void personStatisticsShowCreditorAndDebtorFigures() {
		long bank = newAccount("bank", 0);
		ir.pritevel.hesabdarplus.content.Person ali = newPerson("Ali");
		save(5, 4000, bank, ali, null);
		save(4, 3000, bank, ali, null);
		// Setting the stored statistics view to 2 makes the home screen start in the person view,
		// so the name line opens PersonsActivity.
		SettingHelper.putInt(app, SettingHelper.LAST_STATISTICS_VIEW, 2);
		MainActivity main = start(MainActivity.class);

		main.findViewById(R.id.txt_account_name).performClick();
		Intent pick = nextStarted();
		assertEquals(PersonsActivity.class.getName(), pick.getComponent().getClassName());
		ir.pritevel.hesabdarplus.content.Persons one = new ir.pritevel.hesabdarplus.content.Persons(ali);
		one.checkAll(true);
		// A Persons object holding only Ali, all checked, stands for what the picker would return.
		returnResult(main, pick, new Intent().putExtra("Persons", one));

		assertEquals("Ali", shown(main, "txt_account_name"));
		assertEquals(amount(4000), shown(main, "txt_expense_2"));
		// Ali's type 5 save of 4000 shows on the expense line and the type 4 save of 3000 on the
		// income line.
		assertEquals(amount(3000), shown(main, "txt_income_2"));
	}

	@Test
	public void slidingMenuTogglesAndItsRowsStartTheirScreens() {
		// With main_msg_counter set to 2 before start, the notification mark shows on row 3 and
		// not on row 2.
		SettingHelper.putInt(app, "main_msg_counter", 2);
		MainActivity main = start(MainActivity.class);
		menu(main, "Menu");
		assertTrue(main.getSlidingMenu().isMenuShowing());
		// BACK while the menu is open only closes the menu; the activity does not finish.
		main.onBackPressed();
		assertFalse(main.getSlidingMenu().isMenuShowing());
		assertFalse(main.isFinishing());
		// The hardware menu key opens the sliding menu again.
		main.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		assertTrue(main.getSlidingMenu().isMenuShowing());

		ListView rows = (ListView) main.findViewById(android.R.id.list);
		assertEquals(View.VISIBLE, rows.getChildAt(3).findViewById(R.id.row_notification).getVisibility());
		assertEquals(View.GONE, rows.getChildAt(2).findViewById(R.id.row_notification).getVisibility());
		shadowOf(rows).performItemClick(5);
		Intent files = nextStarted();
		assertEquals(String.valueOf(files), FilesActivity.class.getName(), files.getComponent().getClassName());

		// the home icon opens the new-transaction popup, whose buttons open the forms
		main.getSlidingMenu().showContent();
		View home = main.getWindow().getDecorView().findViewById(android.R.id.home);
		// The click listener can sit on an ancestor of the home icon, so the loop climbs parents
		// until it reaches the view that has one.
		while (!home.hasOnClickListeners())
			home = (View) home.getParent();
		assertTrue(home.isEnabled());
		assertTrue(home.performClick());
		idle();
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(R.id.btn1).performClick();
		Intent form = nextStarted();
		assertEquals(FormActivity.class.getName(), form.getComponent().getClassName());
		// The popup's first button opens the form with a new transaction of type 0.
		assertEquals(0, ((Transaction) form.getSerializableExtra("Transaction")).type);
	}

	@Test
	public void backupWritesTheNamedFileAndAsksBeforeOverwriting() {
		MainActivity main = start(MainActivity.class);
		main.findViewById(R.id.row_save).performClick();
		typeInBox("mine");
		// The typed name becomes the file name with the .hes ending, in the backup folder.
		File backup = new File(Storage.getBackupDir(), "mine.hes");
		assertTrue(backup.exists());
		assertTrue(Storage.isHesabdarFile(backup));

		main.findViewById(R.id.row_save).performClick();
		typeInBox("mine");
		// Saving again under the same name asks before overwriting rather than writing at once.
		assertNotNull(dialogShowing(text(R.string.file_overwrite_in_sdcard)));

		// BACK twice with auto backup on saves before leaving
		SettingHelper.putBoolean(app, "auto_backup", true);
		// The first BACK does not leave; the second, with auto backup on, writes Last Auto
		// Backup.hes before the screen goes.
		main.onBackPressed();
		main.onBackPressed();
		idle();
		assertTrue(new File(Storage.getBackupDir(), "Last Auto Backup.hes").exists());
	}
}
