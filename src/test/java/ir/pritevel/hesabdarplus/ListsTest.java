/*
 * Drives the accounts, persons and categories screens under Robolectric and checks what they show
 * against what the ORM classes read back from the database. Each test seeds rows through the ORM
 * classes or the shared helpers, starts a screen with start, acts through menus, long presses and
 * item clicks, and passes results between screens with returnResult. Rows are found by name
 * through rowOf for flat lists and groupOf for expandable ones; both return -1 when nothing
 * matches. The tests fetch the list view again after each action that reloads a screen rather than
 * reusing the earlier reference.
 */
package ir.pritevel.hesabdarplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.widget.SearchView;

import ir.pritevel.hesabdarplus.app.AccountsActivity;
import ir.pritevel.hesabdarplus.app.FormActivity;
import ir.pritevel.hesabdarplus.content.Account;
import ir.pritevel.hesabdarplus.content.Accounts;
import ir.pritevel.hesabdarplus.content.Group;
import ir.pritevel.hesabdarplus.database.Database;
import ir.pritevel.hesabdarplus.database.ORMAccount;
import ir.pritevel.hesabdarplus.database.ORMGroup;

import ir.pritevel.hesabdarplus.app.PersonsActivity;
import ir.pritevel.hesabdarplus.content.Person;
import ir.pritevel.hesabdarplus.database.ORMPerson;

import android.widget.ExpandableListView;

import ir.pritevel.hesabdarplus.app.CategoriesActivity;
import ir.pritevel.hesabdarplus.content.Category;
import ir.pritevel.hesabdarplus.content.CategoryHierarchy;

import org.junit.Test;

/**
 * The list screens: accounts (J9).
 */
public class ListsTest extends AppTestCase {

	/**
	 * Every list screen here, and the form, keeps its list under the same R.id.list id, so one
	 * lookup serves all of them.
	 */
	private static ListView list(Activity activity) {
		return (ListView) activity.findViewById(R.id.list);
	}

	/**
	 * Walks the adapter positions and tests the child view at each for a view showing the name, so
	 * the answer is the first matching position or -1 when none matches.
	 */
	private int rowOf(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (withText(list.getChildAt(i), name) != null)
				return i;
		return -1;
	}

	/** Types a text into the form item's input box. */
	private void type(Activity form, int position, String value) {
		// A click on a form row opens that row's input, and idle lets it appear before typeInBox
		// fills it.
		shadowOf(list(form)).performItemClick(position);
		idle();
		typeInBox(value);
	}

	@Test
	public void accountsAreListedAddedDeletedSearchedAndPicked() {
		newAccount("bank", 50000);
		newAccount("cash", 20000);
		// With the NoAction extra the screen is started for managing accounts; the picker below is
		// started with BatchMode instead.
		Intent manage = new Intent(app, AccountsActivity.class).putExtra("NoAction", true);
		AccountsActivity accounts = start(AccountsActivity.class, manage);
		assertEquals(2, list(accounts).getAdapter().getCount());
		// The balance line shows the sum of both opening balances, 50000 + 20000 = 70000,
		// formatted the same way Price formats it.
		assertEquals(new Price(70000L, Price.theUnit).getAmount(),
				((TextView) accounts.findViewById(R.id.txtBalance)).getText().toString());

		menu(accounts, text(R.string.new_account));
		FormActivity form = start(FormActivity.class, nextStarted());
		// Form row 0 takes the name; row 2 starts a screen whose returned Value of 3 fills that
		// row before OK saves the form.
		type(form, 0, "wallet");
		Intent keyboard = nextStarted();
		shadowOf(list(form)).performItemClick(2);
		idle();
		returnResult(form, nextStarted(), new Intent().putExtra("Value", "3"));
		menu(form, text(R.string.ok));
		// Two seeded accounts plus the one saved from the form make three.
		assertEquals(3, new ORMAccount(app, null, new Account()).selectAll().size());

		accounts = start(AccountsActivity.class, manage);
		// Deleting cash from the three accounts leaves bank and wallet, which is why the count
		// drops to 2.
		longPress(list(accounts), rowOf(list(accounts), "cash"));
		actionItem(accounts, text(R.string.delete));
		answer(R.string.yes);
		assertEquals(2, list(accounts).getAdapter().getCount());

		// The search action view wraps the SearchView as its first child, so the query is set on
		// that child directly.
		SearchView search = (SearchView) ((android.view.ViewGroup) menuItem(accounts, text(R.string.search)).getActionView()).getChildAt(0);
		search.setQuery("wal", false);
		idle();
		// Of bank and wallet only wallet contains wal, so one row stays.
		assertEquals(1, list(accounts).getAdapter().getCount());

		AccountsActivity picker = start(AccountsActivity.class,
				new Intent(app, AccountsActivity.class).putExtra("BatchMode", true));
		shadowOf(list(picker)).performItemClick(rowOf(list(picker), "bank"));
		actionItem(picker, text(R.string.ok));
		// The picker's OK returns an Accounts object, and only the one clicked account is counted
		// as selected.
		Accounts picked = (Accounts) shadowOf(picker).getResultIntent().getSerializableExtra("Accounts");
		assertEquals(1, picked.getSelectedAccountIds().size());
	}

	@Test
	public void anAccountKeepsItsOpeningBalanceNameAndPickWhenEdited() {
		long bank = newAccount("bank", 50000);
		long cash = newAccount("cash", 0);
		// a looked-up account keeps the link to its opening balance
		Account edited = account(bank);
		// The account has no other transactions, so after the update its balance equals the new
		// opening balance of 60000.
		edited.setInitialBalance(new Price(60000L, Price.theUnit));
		ORMAccount orm = new ORMAccount(app, null, edited);
		orm.update();
		assertEquals(60000, account(bank).getBalance().getRial());
		assertEquals("bank", orm.select().getName());
		// An account built from scratch, not looked up, is inserted and must be readable by its
		// name straight after.
		Account box = new Account();
		box.setName("box");
		box.setInitialBalance(new Price(0L, Price.theUnit));
		ORMAccount made = new ORMAccount(app, null, box);
		made.insert();
		assertEquals("box", made.select().getName());

		// inside a caller's transaction, and under its own name
		Account stored = account(cash);
		assertEquals("cash", stored.select(app, Database.getInstance(app).getWritableDatabase()).getName());
		stored.setDescription("wallet");
		// This update passes null, as the ORMAccount constructors in this test do, and expects a
		// count of 1.
		assertEquals(1, stored.update(app, null));

		Accounts both = new Accounts(account(bank), account(cash));
		// Checking index 1 picks cash, the second account given to the constructor, and
		// getFirstAccount returns the first checked one.
		both.check(1, true);
		assertEquals("cash", both.getFirstAccount().getName());

		// an account that has lost its opening balance gets one again, once
		ir.pritevel.hesabdarplus.content.Transaction opening = new ir.pritevel.hesabdarplus.content.Transaction();
		opening.id = account(bank).getInitTransId();
		// Deleting the opening transaction by its id leaves the account without an opening
		// balance.
		new ir.pritevel.hesabdarplus.database.ORMTransaction(app, null, opening).delete();
		// Two updates run so the test can tell whether each one adds an opening row; a balance of
		// 1000 rather than 2000 shows that only the first does.
		for (int i = 0; i < 2; i++) {
			Account again = account(bank);
			again.setInitialBalance(new Price(1000L, Price.theUnit));
			new ORMAccount(app, null, again).update();
		}
		assertEquals(1000, account(bank).getBalance().getRial());
	}

	@Test
	public void personsAndGroupsAreManagedAndContacted() {
		Person ali = new Person();
		ali.setName("Ali");
		ali.setTel("0912");
		new ORMPerson(app, null, ali).insert();
		// Unlike start, buildActivity here only creates the screen and saves its state, so the
		// menu is used before the first load has ended.
		Intent manage = new Intent(app, PersonsActivity.class).putExtra("NoAction", true);
		// the screen is saved and a new person asked for before the first load has ended
		PersonsActivity loading = org.robolectric.Robolectric.buildActivity(PersonsActivity.class, manage).create()
				.saveInstanceState(new android.os.Bundle()).get();
		menu(loading, text(R.string.new_person));
		assertEquals(FormActivity.class.getName(), nextStarted().getComponent().getClassName());

		PersonsActivity persons = start(PersonsActivity.class, manage);

		menu(persons, text(R.string.new_person));
		FormActivity form = start(FormActivity.class, nextStarted());
		type(form, 0, "Reza");
		menu(form, text(R.string.ok));
		// Ali inserted directly plus Reza from the form give two persons.
		assertEquals(2, new ORMPerson(app, null, new Person()).selectAll().size());

		// a search under an open menu keeps the menu on its person
		PersonsActivity searched = start(PersonsActivity.class, manage);
		// The long press opens the action menu on Reza's row, and the search that follows must not
		// move that menu to another person.
		longPress(list(searched), rowOf(list(searched), "Reza"));
		SearchView search = (SearchView) ((android.view.ViewGroup) menuItem(searched, text(R.string.search)).getActionView()).getChildAt(0);
		search.setQuery("Rez", false);
		idle();
		actionItem(searched, text(R.string.edit));
		// The edit action starts a screen carrying the chosen Person, so its name shows which row
		// the menu stayed on.
		assertEquals("Reza", ((Person) nextStarted().getSerializableExtra("Person")).getName());

		menu(persons, text(R.string.new_group));
		// Creating the group makes it the one the screen shows, and a new group has no members,
		// hence the count of 0 after the restart.
		typeInBox("family");
		persons = start(PersonsActivity.class, manage);
		assertEquals(0, list(persons).getAdapter().getCount());
		menu(persons, text(R.string.add_to_group));
		Intent pickIntent = nextStarted();
		PersonsActivity picker = start(PersonsActivity.class, pickIntent);
		shadowOf(list(picker)).performItemClick(rowOf(list(picker), "Ali"));
		actionItem(picker, text(R.string.ok));
		// The picker's result intent is handed to the persons screen as the answer to the request
		// it started, which puts Ali in the group.
		returnResult(persons, pickIntent, shadowOf(picker).getResultIntent());

		persons = start(PersonsActivity.class, manage);
		assertEquals(1, list(persons).getAdapter().getCount());
		longPress(list(persons), 0);
		actionItem(persons, text(R.string.call));
		Intent dial = nextStarted();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// Call opens the dialer with Ali's stored number as a tel URI instead of calling directly.
		assertEquals("tel:0912", dial.getDataString());

		longPress(list(persons), 0);
		actionItem(persons, text(R.string.delete));
		answer(R.string.yes);
		// Delete from the group view removes the person row itself: two persons drop to one.
		assertEquals(1, new ORMPerson(app, null, new Person()).selectAll().size());

		// the title's group list renames a group
		persons.findViewById(R.id.title_layout).performClick();
		idle();
		ListView groups = (ListView) dialog().findViewById(R.id.list);
		// Each row of the title's group list has its own edit button; clicking it opens the box
		// that takes the new name.
		groups.getChildAt(rowOf(groups, "family")).findViewById(R.id.btn_edit).performClick();
		idle();
		typeInBox("kin");
		assertEquals("kin", Person.getLastGroup(app).getName());

		// a name shared with an account group deletes only the person group
		Group accountGroup = new Group();
		accountGroup.setName("kin");
		// The account group uses type 0 and the person group type 1 under the same name, so delete
		// must match on type as well as name.
		accountGroup.setType(0);
		new ORMGroup(app, null, accountGroup).insert();
		Group byName = new Group();
		byName.setName("kin");
		byName.setType(1);
		new ORMGroup(app, null, byName).delete();
		assertFalse(new ORMGroup(app, null, byName).isGroupExist());
		assertTrue(new ORMGroup(app, null, accountGroup).isGroupExist());
	}

	/**
	 * Compares the name with each group object the adapter returns and gives the first matching
	 * index, or -1 when the name is missing.
	 */
	private static int groupOf(ExpandableListView list, String name) {
		for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++)
			if (name.equals(list.getExpandableListAdapter().getGroup(i)))
				return i;
		return -1;
	}

	@Test
	public void categoriesAreAddedRenamedPickedAndKeptWhileInUse() {
		Intent manage = new Intent(app, CategoriesActivity.class).putExtra("NoAction", true);
		CategoriesActivity cats = start(CategoriesActivity.class, manage);
		ExpandableListView list = (ExpandableListView) cats.findViewById(R.id.list);
		// The count is read first because the screen may already hold seeded categories; the new
		// one must add exactly one group.
		int groups = list.getExpandableListAdapter().getGroupCount();
		menu(cats, text(R.string.new_category));
		typeInBox("book");
		list = (ExpandableListView) cats.findViewById(R.id.list);
		assertEquals(groups + 1, list.getExpandableListAdapter().getGroupCount());

		longPress(list, groupOf(list, "book"));
		actionItem(cats, text(R.string.new_subgroup));
		typeInBox("novel");
		list = (ExpandableListView) cats.findViewById(R.id.list);

		// The subgroup added under book is its only child.
		assertEquals(1, list.getExpandableListAdapter().getChildrenCount(groupOf(list, "book")));

		longPress(list, groupOf(list, "book"));
		actionItem(cats, text(R.string.edit));
		typeInBox("books");
		list = (ExpandableListView) cats.findViewById(R.id.list);
		assertTrue(groupOf(list, "books") >= 0);

		// a report's category picker counts a group checked over its checked child once, and
		// gives the group that is checked
		Category poem = new Category();
		poem.setType(0);
		poem.setMainCategory("books");
		poem.setSubCategory("poem");
		new ir.pritevel.hesabdarplus.database.ORMCategory(app, null, poem).insert();
		Category expenses = new Category();
		expenses.setType(0);
		// The hierarchy is built from every category of type 0, poem included, and the true flag
		// is passed through as the test needs.
		CategoryHierarchy picks = new CategoryHierarchy(new ir.pritevel.hesabdarplus.database.ORMCategory(app, null, expenses).selectAll(), true);
		int books = picks.getMainCategories().indexOf("books");
		// Index 0 checks poem, the first child of books; -1 addresses the group row itself.
		picks.check(books, 0, true);
		picks.check(books, -1, true);
		picks.check(books, -1, false);
		assertEquals(-1, picks.getState());
		// Checking group 1 makes the selected category one whose main category is group 1's name.
		picks.check(1, -1, true);
		assertEquals(picks.getMainCategory(1), picks.getSelectedCategory().getMainCategory());

		// a category in use is not deleted
		Category clothes = null;
		Category template = new Category();
		template.setType(0);
		// Picks a top-level category of type 0 that has no children on screen; the loop keeps the
		// last match, and the test needs at least one.
		for (Category c : new ir.pritevel.hesabdarplus.database.ORMCategory(app, null, template).selectAll())
			if (c.getSubCategory() == null && groupOf(list, c.getMainCategory()) >= 0
					&& list.getExpandableListAdapter().getChildrenCount(groupOf(list, c.getMainCategory())) == 0)
				clothes = c;
		long bank = newAccount("bank", 0);
		ir.pritevel.hesabdarplus.content.Transaction t = new ir.pritevel.hesabdarplus.content.Transaction();
		t.type = 0;
		t.amount1 = new Price(100L, Price.theUnit);
		t.account = account(bank);
		t.category = clothes;
		// Saving a transaction with that category puts it in use, so the delete that follows must
		// be refused with the in-use dialog.
		new ir.pritevel.hesabdarplus.database.ORMTransaction(app, null, t).insert();
		longPress(list, groupOf(list, clothes.getMainCategory()));
		actionItem(cats, text(R.string.delete));
		answer(R.string.yes);
		assertNotNull(dialogShowing(text(R.string.category_is_in_use)));

		// the title switches the type
		cats.findViewById(R.id.title_layout).performClick();
		// Row 1 of the title's list switches to the other category type, where books, a type-0
		// category, is absent.
		shadowOf((ListView) dialog().findViewById(R.id.list)).performItemClick(1);
		idle();
		list = (ExpandableListView) cats.findViewById(R.id.list);
		assertEquals(-1, groupOf(list, "books"));

		// a form picks one
		CategoriesActivity picker = start(CategoriesActivity.class,
				new Intent(app, CategoriesActivity.class).putExtra("CategoryType", 0));
		ExpandableListView pickList = (ExpandableListView) picker.findViewById(R.id.list);
		// A picker started with CategoryType returns the clicked group's category in its result at
		// once, with no OK step.
		shadowOf(pickList).performItemClick(groupOf(pickList, clothes.getMainCategory()));
		Category picked = (Category) shadowOf(picker).getResultIntent().getSerializableExtra("Category");
		assertEquals(clothes.getId(), picked.getId());
	}
}
