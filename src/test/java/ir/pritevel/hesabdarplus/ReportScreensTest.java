/*
 * Robolectric tests that drive the report screens end to end through the helpers of AppTestCase.
 * Each test first writes accounts, people, transactions or checks. It then starts a screen with an
 * Intent whose serializable "Report" extra chooses what to show. Navigation is checked by taking
 * the next Intent a screen started and asserting its target or extras. That Intent is then either
 * started as the next screen or answered with returnResult. Assertions read the shown lists
 * together with balances and rows read back from the database, so each step depends on the writes
 * before it.
 */
package ir.pritevel.hesabdarplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import ir.pritevel.hesabdarplus.app.AccountsActivity;
import ir.pritevel.hesabdarplus.app.CalendarActivity;
import ir.pritevel.hesabdarplus.app.CategoriesActivity;
import ir.pritevel.hesabdarplus.app.ChecksActivity;
import ir.pritevel.hesabdarplus.app.FormActivity;
import ir.pritevel.hesabdarplus.app.MessagesActivity;
import ir.pritevel.hesabdarplus.app.ReportsActivity;
import ir.pritevel.hesabdarplus.app.TransactionsActivity;
import ir.pritevel.hesabdarplus.content.Accounts;
import ir.pritevel.hesabdarplus.content.CalendarInfo;
import ir.pritevel.hesabdarplus.content.Check;
import ir.pritevel.hesabdarplus.content.Person;
import ir.pritevel.hesabdarplus.content.Report;
import ir.pritevel.hesabdarplus.content.Reports;
import ir.pritevel.hesabdarplus.content.Transaction;
import ir.pritevel.hesabdarplus.database.Database;
import ir.pritevel.hesabdarplus.database.HesabdarDatabase;
import ir.pritevel.hesabdarplus.database.ORMCheck;
import ir.pritevel.hesabdarplus.database.ORMReport;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The report screens: checks of a saved transaction (J13), transactions lists (J15), PDF export
 * (J16), calendars (J17), saved reports (J18) and messages (J19).
 */
public class ReportScreensTest extends AppTestCase {

	/**
	 * All of these screens keep their main list under R.id.list: transactions, checks, calendar,
	 * form, reports and messages.
	 */
	private static ListView list(Activity activity) {
		return (ListView) activity.findViewById(R.id.list);
	}

	/**
	 * Passes the Report under the same "Report" key that the drill-downs below read back with
	 * getSerializableExtra.
	 */
	private TransactionsActivity showList(Report report) {
		return start(TransactionsActivity.class, new Intent(app, TransactionsActivity.class).putExtra("Report", report));
	}

	/**
	 * Sets only type and dateType, with the numbers the screens take: (0, 0) lists today's rows,
	 * and stepping it back one day lists yesterday's.
	 */
	private static Report report(int type, int dateType) {
		Report report = new Report();
		report.type = type;
		report.dateType = dateType;
		return report;
	}

	/**
	 * Gives ORMCheck a Check with only transactionId and type set and returns the first row of
	 * selectAll, so each test that calls it stores one receive check per transaction.
	 */
	private Check storedCheck(long transactionId) {
		Check template = new Check();
		template.setTransactionId(transactionId);
		template.setType(Check.CHECK_RECEIVE);
		return new ORMCheck(app, null, template).selectAll().get(0);
	}

	/**
	 * With the bank at 50000 from the saved transaction, collecting the 20000 check gives 70000,
	 * and undoing the collection brings the balance back to 50000.
	 */
	@Test
	public void checksOfASavedTransactionAreCollectedUndoneAndDishonored() {
		long bank = newAccount("bank", 0);
		Person ali = newPerson("Ali");
		long income = save(1, 50000, bank, ali, null);
		saveCheck(Check.CHECK_RECEIVE, income, ali, null, 20000, PersianCalendar.getNow());

		TransactionsActivity incomes = showList(report(2, 5));
		// The click on row 0's checks button only starts an Intent, which the test then starts
		// itself.
		list(incomes).getChildAt(0).findViewById(R.id.btn_checks).performClick();
		Intent checksIntent = nextStarted();
		assertEquals(ChecksActivity.class.getName(), checksIntent.getComponent().getClassName());
		ChecksActivity checks = start(ChecksActivity.class, checksIntent);
		assertEquals(1, list(checks).getAdapter().getCount());

		click(checks.getWindow().getDecorView(), text(R.string.check_collection));
		Intent pickAccount = nextStarted();
		assertEquals(AccountsActivity.class.getName(), pickAccount.getComponent().getClassName());
		// Returning the bank as the picked account is what completes the collection.
		returnResult(checks, pickAccount, new Intent().putExtra("Account", account(bank)));
		assertEquals(70000, account(bank).getBalance().getRial());
		assertEquals(11, storedCheck(income).getTransactionDoneType());

		// The test undoes through undo_2 when the row shows it, and through undo_1 otherwise.
		View undo = list(checks).getChildAt(0).findViewById(R.id.undo_2);
		if (undo.getVisibility() != View.VISIBLE)
			undo = list(checks).getChildAt(0).findViewById(R.id.undo_1);
		undo.performClick();
		idle();
		assertEquals(50000, account(bank).getBalance().getRial());
		assertEquals(0, storedCheck(income).getTransactionDoneId());

		click(checks.getWindow().getDecorView(), text(R.string.check_dishonor));
		assertEquals(12, storedCheck(income).getTransactionDoneType());

		// a dishonored check's transaction takes a settled amount
		Check dishonored = storedCheck(income);
		// The transaction id recorded by the dishonor is reused with amounts 0 and 15000, and the
		// call is expected to return 1. ORMCheck is built here with no context and a writable
		// database, the reverse of storedCheck.
		Transaction settled = new Transaction();
		settled.id = dishonored.getTransactionDoneId();
		settled.amount1 = new Price(0L, Price.theUnit);
		settled.amount2 = new Price(15000L, Price.theUnit);
		settled.person = ali;
		assertEquals(1, new ORMCheck(null, Database.getInstance(app).getWritableDatabase(), dishonored).settleDishonored(settled));
	}

	/**
	 * Saves 3000 and 8000 today and 5000 yesterday, so the day list starts with two rows and one
	 * step back leaves only the 5000 row.
	 */
	@Test
	public void transactionsListShowsSortsStepsDaysAndDetails() {
		long bank = newAccount("bank", 0);
		PersianCalendar yesterday = PersianCalendar.getNow().getPreviousDay();
		save(0, 3000, bank, null, null);
		save(1, 8000, bank, null, null);
		save(0, 5000, bank, null, yesterday);
		TransactionsActivity today = showList(report(0, 0));
		assertEquals(2, list(today).getAdapter().getCount());

		// Picking the same sort entry twice flips the order: the first pick puts 8000 on top, and
		// the second puts 3000 on top.
		menu(today, text(R.string.sort));
		shadowOf((ListView) dialog().findViewById(R.id.list)).performItemClick(1);
		idle();
		assertEquals(8000, ((Transaction) list(today).getAdapter().getItem(0)).amount1.getRial());
		menu(today, text(R.string.sort));
		shadowOf((ListView) dialog().findViewById(R.id.list)).performItemClick(1);
		idle();
		assertEquals(3000, ((Transaction) list(today).getAdapter().getItem(0)).amount1.getRial());

		shadowOf(list(today)).performItemClick(0);
		assertNotNull(dialogShowing(((Transaction) list(today).getAdapter().getItem(0)).getTransactionType(app)));

		menu(today, text(R.string.previous_day));
		assertEquals(1, list(today).getAdapter().getCount());
		assertEquals(5000, ((Transaction) list(today).getAdapter().getItem(0)).amount1.getRial());

		// a screen brought back from its saved state keeps the day it was stepped to
		android.os.Bundle saved = new android.os.Bundle();
		// A separate controller steps back a day, saves into the Bundle and hands it to a new
		// activity built with the same Intent. One next-day step then shows today's two rows again
		// only because the restored screen came back on yesterday.
		org.robolectric.android.controller.ActivityController<TransactionsActivity> stepped = org.robolectric.Robolectric
				.buildActivity(TransactionsActivity.class, new Intent(app, TransactionsActivity.class).putExtra("Report", report(0, 0))).setup();
		menu(stepped.get(), text(R.string.previous_day));
		stepped.saveInstanceState(saved);
		TransactionsActivity restored = org.robolectric.Robolectric.buildActivity(TransactionsActivity.class,
				new Intent(app, TransactionsActivity.class).putExtra("Report", report(0, 0))).setup(saved).get();
		idle();
		menu(restored, text(R.string.next_day));
		assertEquals(2, list(restored).getAdapter().getCount());

		// the simple view drills down into one transaction
		Report simple = report(1, 5);
		simple.viewType = 1;
		TransactionsActivity drill = showList(simple);
		// With the Report's viewType 1, the list may open with a row whose own viewType is 1, so
		// the first transaction is then at index 1.
		int row = ((Transaction) list(drill).getAdapter().getItem(0)).viewType == 1 ? 1 : 0;
		shadowOf(list(drill)).performItemClick(row);
		Report one = (Report) nextStarted().getSerializableExtra("Report");
		assertEquals(-1, one.type);
		// A screen without a list counts as 0 rows, so the assertion fails rather than throwing.
		assertEquals(1, showList(one).findViewById(R.id.list) == null ? 0 : list(showList(one)).getAdapter().getCount());
	}

	@Test
	public void aTransactionIsSharedEditedAndDeleted() {
		long bank = newAccount("bank", 10000);
		save(0, 4000, bank, null, null);
		TransactionsActivity list = showList(report(1, 5));

		// Each of the three actions starts again from a long press on row 0, then picks the item
		// by its label.
		longPress(list(list), 0);
		actionItem(list, text(R.string.share));
		Intent share = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

		longPress(list(list), 0);
		actionItem(list, text(R.string.edit));
		Intent edit = nextStarted();
		assertEquals(FormActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(1, edit.getIntExtra("FormMode", 0));

		longPress(list(list), 0);
		actionItem(list, text(R.string.delete));
		answer(R.string.yes);
		// After the confirmed delete, the list is empty and the bank is back at the 10000 it was
		// created with.
		assertEquals(0, list(list).getAdapter().getCount());
		assertEquals(10000, account(bank).getBalance().getRial());
	}

	@Test
	public void theShownListIsExportedAsAPdf() {
		long bank = newAccount("bank", 0);
		save(0, 4000, bank, null, null);
		save(1, 9000, bank, null, null);
		TransactionsActivity list = showList(report(0, 5));
		menu(list, text(R.string.save));
		typeInBox("month");
		// The file takes the typed name plus .pdf. Requiring more than 1000 bytes rules out an
		// empty or nearly empty file.
		File pdf = new File(Storage.getExportDir(), "month.pdf");
		assertTrue(pdf.exists());
		assertTrue(pdf.length() > 1000);

		// asked for before the list has loaded, nothing is written
		TransactionsActivity loading = org.robolectric.Robolectric.buildActivity(TransactionsActivity.class,
				new Intent(app, TransactionsActivity.class).putExtra("Report", report(0, 5))).create().get();
		// Only create() has run, so the lifecycle stops before start and resume; this is how the
		// test catches the screen before its list loads.
		menu(loading, text(R.string.save));
		typeInBox("early");
		assertFalse(new File(Storage.getExportDir(), "early.pdf").exists());
	}

	/**
	 * The CalendarInfo travels in the calendar field of a report(1, 5) Report; the Report, not the
	 * CalendarInfo, is the extra.
	 */
	private Intent weekCalendar() {
		CalendarInfo week = new CalendarInfo();
		week.type = CalendarInfo.CALENDAR_WEEK;
		week.contentType = 0;
		week.viewType = CalendarInfo.CALENDAR_VIEW_LIST;
		Report report = report(1, 5);
		report.calendar = week;
		return new Intent(app, CalendarActivity.class).putExtra("Report", report);
	}

	/**
	 * Today's 6000 is looked for at row index getDayOfWeek(), so the seven rows must follow
	 * PersianCalendar's day order. Amounts are compared as the text Price.getAmount() formats.
	 */
	@Test
	public void weekCalendarShowsEachDaysSumAndSteps() {
		long bank = newAccount("bank", 0);
		save(0, 6000, bank, null, null);
		CalendarActivity calendar = start(CalendarActivity.class, weekCalendar());
		ListView days = list(calendar);
		assertEquals(7, days.getAdapter().getCount());
		int today = PersianCalendar.getNow().getDayOfWeek();
		View todayRow = days.getChildAt(today);
		assertEquals(new Price(6000L, Price.theUnit).getAmount(),
				((TextView) todayRow.findViewById(R.id.txt_expense_amount)).getText().toString());

		shadowOf(days).performItemClick(today);
		Report day = (Report) nextStarted().getSerializableExtra("Report");
		// Tapping a day opens its transactions with dateType 4 and dateA set to that day.
		assertEquals(4, day.dateType);
		assertTrue(day.dateA.equals(PersianCalendar.getNow()));

		// a date picked on the title, a month away, shows its week
		calendar.findViewById(R.id.title_layout).performClick();
		dialog().findViewById(R.id.month).performClick();
		// Steps with btn_add unless the month is 12, where btn_subtract is used, so the picked
		// date moves a month without leaving the year.
		View step = shadowOf(app).getLatestPopupWindow().getContentView()
				.findViewById(PersianCalendar.getNow().getMonth() < 12 ? R.id.btn_add : R.id.btn_subtract);
		step.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		step.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		dialog().findViewById(R.id.btn2).performClick();
		idle();
		assertEquals(7, list(calendar).getAdapter().getCount());
		assertEquals(new Price(0L, Price.theUnit).getAmount(),
				((TextView) list(calendar).getChildAt(today).findViewById(R.id.txt_expense_amount)).getText().toString());
		// A fresh screen makes the filter below start from the current week.
		calendar = start(CalendarActivity.class, weekCalendar());

		// the category filter keeps only the picked categories
		calendar.findViewById(R.id.status).performClick();
		Intent pick = nextStarted();
		CategoriesActivity categories = start(CategoriesActivity.class, pick);
		android.widget.ExpandableListView groups = (android.widget.ExpandableListView) categories.findViewById(R.id.list);
		// Finds the first group after group 0 that has no children and differs from category(0)'s
		// main category. The loop ends at the first match. Keeping only that group is expected to
		// zero today's sum.
		int other = -1;
		for (int i = 1; i < groups.getExpandableListAdapter().getGroupCount() && other < 0; i++)
			if (groups.getExpandableListAdapter().getChildrenCount(i) == 0
					&& !category(0).getMainCategory().equals(groups.getExpandableListAdapter().getGroup(i)))
				other = i;
		shadowOf(groups).performItemClick(other);
		actionItem(categories, text(R.string.ok));
		// The result read from the CategoriesActivity shadow after ok is handed back as the answer
		// to the calendar's pick.
		returnResult(calendar, pick, shadowOf(categories).getResultIntent());
		assertEquals(new Price(0L, Price.theUnit).getAmount(),
				((TextView) list(calendar).getChildAt(today).findViewById(R.id.txt_expense_amount)).getText().toString());

		// The filter is kept across the week step.
		menu(calendar, text(R.string.previous_week));
		assertEquals(new Price(0L, Price.theUnit).getAmount(),
				((TextView) list(calendar).getChildAt(today).findViewById(R.id.txt_expense_amount)).getText().toString());
		// This menu item is found by the literal label chart/list, not a string resource.
		menu(calendar, "chart/list");
		assertNotNull(calendar.findViewById(R.id.bars));
	}

	/**
	 * Form rows: 0 takes the name, 1 opens a dialog whose second entry gives the stored type 1,
	 * and 3 opens the account picker.
	 */
	@Test
	public void aSavedReportIsCreatedRunEditedAndDeleted() {
		long bank = newAccount("bank", 0);
		save(0, 4000, bank, null, null);
		save(1, 9000, bank, null, null);
		ReportsActivity reports = start(ReportsActivity.class);
		menu(reports, text(R.string.new_report));
		FormActivity form = start(FormActivity.class, nextStarted());
		shadowOf(list(form)).performItemClick(0);
		idle();
		typeInBox("expenses");
		shadowOf(list(form)).performItemClick(1);
		idle();
		shadowOf((ListView) dialog().findViewById(R.id.list)).performItemClick(1);
		idle();
		// a picked account selection stays while the form resyncs changed accounts
		shadowOf(list(form)).performItemClick(3);
		idle();
		Intent pickAccounts = nextStarted();
		assertEquals(AccountsActivity.class.getName(), pickAccounts.getComponent().getClassName());
		Accounts picked = new Accounts(account(bank));
		picked.checkAll(true);
		returnResult(form, pickAccounts, new Intent().putExtra("Accounts", picked));
		HesabdarDatabase.setAllFlag(true);
		// After the flag is raised, the fragment's onResume() is called directly, with no real
		// pause, so the resync runs on the form as it stands before ok.
		form.getSupportFragmentManager().findFragmentByTag("CurrentFragment").onResume();
		menu(form, text(R.string.ok));
		Reports saved = new ORMReport(app, null, new Report()).selectAll();
		assertEquals(1, saved.getCount());
		assertEquals("expenses", saved.get(0).name);
		assertEquals(1, saved.get(0).type);

		reports = start(ReportsActivity.class);
		shadowOf(list(reports)).performItemClick(0);
		TransactionsActivity run = showList((Report) nextStarted().getSerializableExtra("Report"));
		// Of the saved 4000 and 9000 transactions, the report lists one.
		assertEquals(1, list(run).getAdapter().getCount());

		longPress(list(reports), 0);
		actionItem(reports, text(R.string.edit));
		Intent edit = nextStarted();
		assertEquals(1, edit.getIntExtra("FormMode", 0));
		assertEquals("expenses", ((Report) edit.getSerializableExtra("Report")).name);

		// the accounts it was saved with come back
		Report withAccount = saved.get(0);
		withAccount.accounts = new Accounts(account(bank));
		withAccount.accounts.checkAll(true);
		// Updating with the bank's Accounts all checked stores its id, read back as aids holding
		// only the bank.
		new ORMReport(app, null, withAccount).update();
		assertEquals(Arrays.asList(bank), new ORMReport(app, null, new Report()).selectAll().get(0).aids);

		longPress(list(reports), 0);
		actionItem(reports, text(R.string.delete));
		answer(R.string.yes);
		assertEquals(0, new ORMReport(app, null, new Report()).selectAll().getCount());
	}

	/**
	 * The counter is set to 2 by hand to match the two checks due tomorrow. Each opened message
	 * lowers it by one, from 2 to 1 to 0.
	 */
	@Test
	public void dueCheckMessagesAreListedOpenedAndCleared() {
		long bank = newAccount("bank", 0);
		Person ali = newPerson("Ali");
		long income = save(1, 1000, bank, ali, null);
		saveCheck(Check.CHECK_RECEIVE, income, ali, null, 700, PersianCalendar.getNow().getNextDay());
		saveCheck(Check.CHECK_RECEIVE, income, ali, null, 300, PersianCalendar.getNow().getNextDay());
		SettingHelper.putInt(app, "main_msg_counter", 2);
		MessagesActivity messages = start(MessagesActivity.class);
		assertEquals(2, list(messages).getAdapter().getCount());

		shadowOf(list(messages)).performItemClick(0);
		Report opened = (Report) nextStarted().getSerializableExtra("Report");
		assertEquals(-1, opened.type);
		assertEquals(income, (long) opened.ids.get(0));
		assertEquals(1, SettingHelper.getInt(app, "main_msg_counter", -1));
		shadowOf(list(messages)).performItemClick(1);
		nextStarted();
		assertEquals(0, SettingHelper.getInt(app, "main_msg_counter", -1));

		menu(messages, text(R.string.delete));
		assertEquals(0, SettingHelper.getInt(app, "main_msg_counter", -1));
		assertEquals(0, list(messages).getAdapter().getCount());
	}
}
