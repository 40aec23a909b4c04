/*
 * Base class for the Robolectric tests, which reach the app's screens through their visible text.
 * Before each test, setUpApp makes AsyncTask work run inline, keeps the Application in app, and
 * reports external storage as mounted with free space. The helpers take activities through setup,
 * pick menu and action-mode items, click views and answer dialogs, and each of these ends with
 * idle() so assertions see the settled UI. The data helpers insert accounts, persons, checks and
 * transactions straight through the ORM classes. Those data helpers read app, so they work only
 * once setUpApp has run.
 */
package ir.pritevel.hesabdarplus;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import android.widget.ActionMenuView;

import com.android.internal.view.menu.MenuBuilder;
import com.android.internal.widget.ActionBarContextView;

import ir.pritevel.hesabdarplus.content.Account;
import ir.pritevel.hesabdarplus.content.Category;
import ir.pritevel.hesabdarplus.content.Check;
import ir.pritevel.hesabdarplus.content.Person;
import ir.pritevel.hesabdarplus.content.Transaction;
import ir.pritevel.hesabdarplus.database.ORMAccount;
import ir.pritevel.hesabdarplus.database.ORMCategory;
import ir.pritevel.hesabdarplus.database.ORMCheck;
import ir.pritevel.hesabdarplus.database.ORMPerson;
import ir.pritevel.hesabdarplus.database.ORMTransaction;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

/**
 * Runs the app's screens under Robolectric as a user reaches them: background tasks run inline,
 * menu items are picked by their titles and dialogs answered through their buttons.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	/**
	 * Set anew by setUpApp before each test, so it is null in field initialisers and constructors.
	 */
	protected Application app;

	@Before
	public void setUpApp() {
		// With an inline executor, AsyncTask background work runs at once on the calling thread
		// instead of on a pool. What it posts to the main looper runs on the next idle().
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		app = RuntimeEnvironment.getApplication();
		// a card is mounted and has room
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Total, free and available block counts are all non-zero, so code that checks the card's
		// free space finds room.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
	}

	/**
	 * Runs the main-looper tasks that are due. Posted work such as list refreshes and AsyncTask
	 * results only happens here.
	 */
	protected static void idle() {
		ShadowLooper.idleMainLooper();
	}

	/**
	 * setup() takes the activity through create, start, post-create, resume and visible. The
	 * idle() afterwards runs whatever those steps posted.
	 */
	protected <T extends Activity> T start(Class<T> cls, Intent intent) {
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		idle();
		return activity;
	}

	/**
	 * The default intent names cls explicitly against the application context and carries no
	 * extras.
	 */
	protected <T extends Activity> T start(Class<T> cls) {
		return start(cls, new Intent(app, cls));
	}

	/** The text of a string resource as the app shows it. */
	protected String text(int res) {
		// This is the same-package Locale class, not java.util.Locale, which is neither imported
		// nor has this method.
		return Locale.getString(app, res);
	}

	/**
	 * Builds a fresh menu and lets the activity fill it. Titles are compared through
	 * String.valueOf, so a null title is compared as "null". Returns the first match, or null when
	 * no item has the title.
	 */
	protected static MenuItem menuItem(Activity activity, String title) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		// Preparing after creating lets the activity hide, show or retitle items before the
		// search, as it would before showing the menu.
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		for (int i = 0; i < menu.size(); i++)
			if (title.equals(String.valueOf(menu.getItem(i).getTitle())))
				return menu.getItem(i);
		return null;
	}

	/**
	 * Picks the options menu item with this title, as the framework does: its click listener
	 * first, and the activity when the listener does not take it.
	 */
	protected static void menu(Activity activity, String title) {
		// fail throws, so the steps below never see a null item.
		MenuItem item = menuItem(activity, title);
		if (item == null)
			fail("no menu item " + title);
		// The listener is read by reflection from the item's field, since MenuItem has no getter
		// for it. When the listener returns true, the activity is not called.
		MenuItem.OnMenuItemClickListener listener = ReflectionHelpers.getField(item, "menuItemClickListener");
		if (listener == null || !listener.onMenuItemClick(item))
			activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		idle();
	}

	/**
	 * Each call pops one intent from the application's queue of started activities, so a second
	 * call returns the next one, or null.
	 */
	protected Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	/**
	 * The most recently created dialog, whether or not it is still showing.
	 */
	protected static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** The showing dialog that shows this text, or null. */
	protected static Dialog dialogShowing(String text) {
		// Dismissed dialogs stay in the shown list, so isShowing is checked. The first showing
		// match, in the order the dialogs were shown, wins.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && withText(d.getWindow().getDecorView(), text) != null)
				return d;
		return null;
	}

	/** The first shown view whose text is this one. */
	protected static View withText(View root, String text) {
		// Depth-first and pre-order. Any view that is not VISIBLE hides its whole subtree. The
		// match is on the full text, case-sensitive.
		if (root.getVisibility() == View.VISIBLE) {
			if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
				return root;
			if (root instanceof ViewGroup)
				for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
					View found = withText(((ViewGroup) root).getChildAt(i), text);
					if (found != null)
						return found;
				}
		}
		return null;
	}

	/**
	 * Calls the list's long-click listener directly, so one must be set. The child index is
	 * counted from the first visible row: position 5 with row 3 first on screen gives child 2.
	 */
	protected static void longPress(ListView list, int position) {
		list.getOnItemLongClickListener().onItemLongClick(list,
				list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
		idle();
	}

	/** Picks the item of the running action mode that has this title, shown or in its overflow. */
	protected static void actionItem(Activity activity, String title) {
		// Idling first lets an action mode started by a preceding long press finish building its
		// bar.
		idle();
		MenuBuilder menu = actionModeMenu(activity.getWindow().getDecorView());
		if (menu != null)
			for (int i = 0; i < menu.size(); i++)
				if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
					// performItemAction runs the item through the menu rather than a view, so it
					// also works for items that sit in the overflow.
					menu.performItemAction(menu.getItem(i), 0);
					idle();
					return;
				}
		fail("no action item " + title);
	}

	private static MenuBuilder actionModeMenu(View root) {
		if (root.getVisibility() != View.VISIBLE)
			return null;
		// Only a menu view inside the contextual action bar is taken, not the regular action bar's
		// menu view.
		if (root instanceof ActionMenuView && root.getParent() instanceof ActionBarContextView)
			return (MenuBuilder) ((ActionMenuView) root).getMenu();
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				MenuBuilder found = actionModeMenu(((ViewGroup) root).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * Clicks the first visible view whose whole text is this one, or fails the test when there is
	 * none.
	 */
	protected static void click(View root, String text) {
		View view = withText(root, text);
		if (view == null)
			fail("nothing shows " + text);
		view.performClick();
		idle();
	}

	/** Answers the showing dialog that has a button with this text. */
	protected void answer(int textRes) {
		// The dialog is found by its button text and the click is searched only within that
		// dialog's window. The same text elsewhere on screen is never clicked.
		Dialog d = dialogShowing(text(textRes));
		if (d == null)
			fail("no dialog shows " + text(textRes));
		click(d.getWindow().getDecorView(), text(textRes));
	}

	/** Hands an activity's result back to the one that started it. */
	protected void returnResult(Activity caller, Intent started, Intent data) {
		// The result code is always RESULT_OK. started must be an intent the caller actually
		// started, so Robolectric can match it to its request code.
		shadowOf(caller).receiveResult(started, Activity.RESULT_OK, data);
		idle();
	}

	protected long newAccount(String name, long initialRial) {
		Account account = new Account();
		account.setName(name);
		account.setInitialBalance(new Price(initialRial, Price.theUnit));
		// The value insert() returns is used by callers as the id for account(id).
		return new ORMAccount(app, null, account).insert();
	}

	protected Account account(long id) {
		return Account.getAccountWithId(id, app);
	}

	protected Person newPerson(String name) {
		Person person = new Person();
		person.setName(name);
		// The id from insert is stored so that later lookups and pickers can find this person.
		person.setId(new ORMPerson(app, null, person).insert());
		return person;
	}

	protected Category category(int type) {
		Category template = new Category();
		template.setType(type);
		ArrayList<Category> all = new ORMCategory(app, null, template).selectAll();
		// Returns the first category of that type and throws IndexOutOfBoundsException when there
		// is none. The start test relies on seed categories for types 0, 1, 4 and 5.
		return all.get(0);
	}

	/** Types into the showing input box and confirms it. */
	protected static void typeInBox(String value) {
		((EditText) dialog().findViewById(R.id.text)).setText(value);
		// Works on the latest dialog, which must hold both the text field and the OK button.
		dialog().findViewById(R.id.btn_ok).performClick();
		idle();
	}

	/** Saves a check of a transaction as the check form does. */
	protected long saveCheck(int type, long transactionId, Person person, Account account, long rial, PersianCalendar date) {
		// Inserts directly without going through ChecksActivity. Returns insert()'s value.
		Check check = new Check();
		check.setType(type);
		check.setAmount(new Price(rial, Price.theUnit));
		check.setPerson(person);
		check.setAccount(account);
		check.setDate(date);
		check.setTransactionId(transactionId);
		return new ORMCheck(app, null, check).insert();
	}

	/** Saves a transaction as the forms do. */
	protected long save(int type, long rial, long accountId, Person person, PersianCalendar date) {
		Transaction t = new Transaction();
		t.type = type;
		t.amount1 = new Price(rial, Price.theUnit);
		// Types 4 and 5 get amount2 equal to amount1. So save(5, 9000, ...) gives both amounts
		// 9000 rial.
		if (type == 4 || type == 5)
			t.amount2 = new Price(rial, Price.theUnit);
		// An id of zero or less leaves the account unset.
		if (accountId > 0)
			t.account = account(accountId);
		t.person = person;
		// Only types 0 and 1 get a category: the first one of their own type.
		t.category = type == 0 || type == 1 ? category(type) : null;
		// A null date keeps whatever date a new Transaction starts with.
		if (date != null)
			t.date = date;
		return new ORMTransaction(app, null, t).insert();
	}
}
