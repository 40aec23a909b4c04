/*
 * Drives FormActivity and its pickers. Tapping a row in the form's list starts a picker, the test
 * captures the intent with nextStarted and hands back a result as though a value had been picked.
 * OK from the options menu saves, and isFinishing tells a saved form from a refused one. The
 * calculator tests click keys found by resource name and read the display, which shows the
 * decimals after '/' with three digits. Balances are checked against rial() of the same typed
 * text, so the expected numbers follow Price's own unit conversion.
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
import android.widget.ListView;
import android.widget.TextView;

import ir.pritevel.hesabdarplus.app.AccountsActivity;
import ir.pritevel.hesabdarplus.app.ChecksActivity;
import ir.pritevel.hesabdarplus.app.FormActivity;
import ir.pritevel.hesabdarplus.app.NumericKeyboardActivity;
import ir.pritevel.hesabdarplus.app.TransactionsActivity;
import ir.pritevel.hesabdarplus.database.HesabdarDatabase;
import ir.pritevel.hesabdarplus.content.Check;
import ir.pritevel.hesabdarplus.content.Checks;
import ir.pritevel.hesabdarplus.content.Person;
import ir.pritevel.hesabdarplus.content.Report;
import ir.pritevel.hesabdarplus.content.Transaction;
import ir.pritevel.hesabdarplus.database.ORMCheck;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * The forms: a new transaction (J6), the calculator (J7), a transfer (J8), checks in a form (J12)
 * and pays with their list (J14).
 */
public class FormsTest extends AppTestCase {

	/**
	 * Every transaction form here uses form type 12, and the Transaction's type chooses the kind.
	 */
	private Intent formIntent(int type) {
		Transaction t = new Transaction();
		t.type = type;
		return new Intent(app, FormActivity.class).putExtra("FormType", 12).putExtra("Transaction", t);
	}

	/** Taps a form item and returns what it starts. */
	private Intent tapItem(Activity form, int position) {
		// Clicks the row through the list's item click listener, and the started intent is
		// returned so its result can be sent back.
		shadowOf((ListView) form.findViewById(R.id.list)).performItemClick(position);
		idle();
		return nextStarted();
	}

	private void pick(Activity form, int position, String key, java.io.Serializable value) {
		Intent started = tapItem(form, position);
		// The result carries the value under the extra key the form reads, such as "Account" or
		// "Category".
		returnResult(form, started, new Intent().putExtra(key, value));
	}

	private void amount(Activity form, int position, String value) {
		Intent started = tapItem(form, position);
		// Fails unless the row opens the numeric keyboard. The amount comes back as text under
		// "Value".
		assertEquals(NumericKeyboardActivity.class.getName(), started.getComponent().getClassName());
		returnResult(form, started, new Intent().putExtra("Value", value));
	}

	private static long rial(String value) {
		Price p = new Price(0, Price.theUnit);
		// Converts typed text through Price's own parsing, so expected balances use the same
		// conversion the form applies.
		p.setAmount(value);
		return p.getRial();
	}

	private void press(Activity keyboard, String keys) {
		for (char c : keys.toCharArray()) {
			// Digits map to num_0 through num_9 and '.' maps to num_dote. Any character other than
			// the four operators and '.' presses num_equal.
			String name = Character.isDigit(c) ? "num_" + c : c == '+' ? "num_plus" : c == '-' ? "num_minus"
					: c == '*' ? "num_multiply" : c == '/' ? "num_divide" : c == '.' ? "num_dote" : "num_equal";
			// The id is looked up by name at run time, and getIdentifier returns 0 for a name that
			// does not exist.
			keyboard.findViewById(app.getResources().getIdentifier(name, "id", app.getPackageName())).performClick();
		}
		idle();
	}

	@Test
	public void newExpenseIsSavedAndMovesTheAccountAndPersonBalances() {
		long bank = newAccount("bank", 0);
		Person ali = newPerson("Ali");
		FormActivity form = start(FormActivity.class, formIntent(0));

		// nothing filled in: the form says what is missing and saves nothing
		menu(form, text(R.string.ok));
		assertFalse(form.isFinishing());

		// In this expense form, rows 0, 1, 3, 4 and 5 are the amount, account, the amount charged
		// to the person, the person and the category. So 25 leaves the bank and 5 is added to
		// Ali's balance.
		amount(form, 0, "25");
		pick(form, 1, "Account", account(bank));
		amount(form, 3, "5");
		pick(form, 4, "Person", ali);
		pick(form, 5, "Category", category(0));
		menu(form, text(R.string.ok));
		assertTrue(form.isFinishing());

		assertEquals(-rial("25"), account(bank).getBalance().getRial());
		assertEquals(rial("5"), Person.getPersonWithId(ali.getId(), app).getBalance().getRial());

		// a form that has taken in changed accounts still sees the changed persons
		HesabdarDatabase.setAllFlag(true);
		// Clearing the Account flag for 5 leaves the Person flag for 5 set, so the flags are kept
		// per kind.
		HesabdarDatabase.setFlag(HesabdarDatabase.Flag.Account, 5, false);
		assertFalse(HesabdarDatabase.getFlag(HesabdarDatabase.Flag.Account, 5));
		assertTrue(HesabdarDatabase.getFlag(HesabdarDatabase.Flag.Person, 5));
	}

	@Test
	public void theSimpleModeFormKeepsAPickedAccountWhenTurned() {
		long bank = newAccount("bank", 0);
		long cash = newAccount("cash", 0);
		ir.pritevel.hesabdarplus.content.Preference last = new ir.pritevel.hesabdarplus.content.Preference();
		last.setName("pref_last_account_seen");
		// Storing bank as the last account seen makes the simple-mode form show bank, which is how
		// its row is found.
		last.setValue(String.valueOf(bank));
		new ir.pritevel.hesabdarplus.database.ORMPreference(app, null, last).update();
		Const.setMode(app, Const.HESABDAR_SIMPLE_MODE);
		try {
			org.robolectric.android.controller.ActivityController<FormActivity> turned = org.robolectric.Robolectric
					.buildActivity(FormActivity.class, formIntent(0)).setup();
			ListView items = (ListView) turned.get().findViewById(R.id.list);
			int row = -1;
			// Only children that are laid out are searched, and row stays -1 when none of them
			// shows "bank".
			for (int i = 0; i < items.getChildCount() && row < 0; i++)
				if (withText(items.getChildAt(i), "bank") != null)
					row = i;
			pick(turned.get(), row, "Account", account(cash));
			// recreate() destroys and rebuilds the activity as a rotation does, so the test shows
			// the picked account survives.
			turned.recreate();
			idle();
			items = (ListView) turned.get().findViewById(R.id.list);
			assertNotNull(withText(items.getChildAt(row), "cash"));
		} finally {
			// Resetting the mode in finally keeps simple mode from leaking into later tests even
			// when an assertion fails.
			Const.setMode(app, -1);
		}
	}

	@Test
	public void calculatorComputesAndRefusesANegativeResult() {
		NumericKeyboardActivity keyboard = start(NumericKeyboardActivity.class);
		TextView display = (TextView) keyboard.findViewById(R.id.num_display);
		// Keys run on from the current value: 12*3+4 gives 40, then /8 on 40 gives 5.
		press(keyboard, "12*3+4=");
		assertEquals("40/000", display.getText().toString());
		press(keyboard, "/8=");
		assertEquals("5/000", display.getText().toString());
		menu(keyboard, text(R.string.ok));
		assertEquals("5/000", shadowOf(keyboard).getResultIntent().getStringExtra("Value"));

		NumericKeyboardActivity negative = start(NumericKeyboardActivity.class);
		// 5-8 would give -3, which OK refuses: the activity stays open with no result and shows a
		// toast.
		press(negative, "5-8");
		menu(negative, text(R.string.ok));
		assertFalse(negative.isFinishing());
		assertNull(shadowOf(negative).getResultIntent());
		assertNotNull(ShadowToast.getLatestToast());

		// so is a division by zero, on equals and on OK
		NumericKeyboardActivity byZero = start(NumericKeyboardActivity.class);
		press(byZero, "5/0=");
		menu(byZero, text(R.string.ok));
		assertFalse(byZero.isFinishing());
	}

	@Test
	public void transferMovesBothAccounts() {
		// The bank starts with 100000 rial. The transfer's rows 0, 1 and 2 are the amount, the
		// source and the destination, so 3 moves from bank to cash.
		long bank = newAccount("bank", 100000);
		long cash = newAccount("cash", 0);
		AccountsActivity accounts = start(AccountsActivity.class);
		menu(accounts, text(R.string.amount_transfer));
		// The menu only starts the form, so the test builds it from the captured intent.
		FormActivity form = start(FormActivity.class, nextStarted());
		amount(form, 0, "3");
		pick(form, 1, "Account", account(bank));
		pick(form, 2, "Account", account(cash));
		menu(form, text(R.string.ok));

		assertEquals(100000 - rial("3"), account(bank).getBalance().getRial());
		assertEquals(rial("3"), account(cash).getBalance().getRial());
	}

	@Test
	public void checksAddedInAFormAreSavedWithTheTransaction() {
		long bank = newAccount("bank", 0);
		FormActivity form = start(FormActivity.class, formIntent(0));
		amount(form, 0, "10");
		pick(form, 1, "Account", account(bank));
		pick(form, 5, "Category", category(0));

		// Row 2 of an expense form opens the check list. A check added there goes back to the form
		// through two results and is saved with the transaction.
		Intent checksIntent = tapItem(form, 2);
		assertEquals(ChecksActivity.class.getName(), checksIntent.getComponent().getClassName());
		ChecksActivity checks = start(ChecksActivity.class, checksIntent);
		menu(checks, text(R.string.new_check));
		Intent checkFormIntent = nextStarted();
		FormActivity checkForm = start(FormActivity.class, checkFormIntent);
		amount(checkForm, 0, "4");
		pick(checkForm, 1, "Person", newPerson("Reza"));
		pick(checkForm, 2, "Account", account(bank));
		menu(checkForm, text(R.string.ok));
		// The check form's result goes to the check list, and the check list's result goes to the
		// expense form.
		returnResult(checks, checkFormIntent, shadowOf(checkForm).getResultIntent());
		menu(checks, text(R.string.ok));
		Checks returned = (Checks) shadowOf(checks).getResultIntent().getSerializableExtra("Checks");
		assertEquals(1, returned.getCount());
		returnResult(form, checksIntent, shadowOf(checks).getResultIntent());
		menu(form, text(R.string.ok));
		assertTrue(form.isFinishing());

		Report all = new Report();
		all.type = 1;
		// A report of type 1 lists the expense as transaction 0. Its checks total 4, and exactly
		// one check row carries its id.
		Transaction saved = new ir.pritevel.hesabdarplus.database.ReportBuilder(app, all).get(new boolean[1]).getTransaction(0);
		assertEquals(rial("4"), saved.getChecksAmount().getRial());
		Check template = new Check();
		template.setTransactionId(saved.id);
		assertEquals(1, new ORMCheck(app, null, template).selectAll().getCount());
	}

	@Test
	public void aPayIsSavedAgainstItsDebtAndListed() {
		long bank = newAccount("bank", 0);
		Person ali = newPerson("Ali");
		// A debt of 9000 to Ali with no category. The creditors report of type 12 shows it with a
		// pay button.
		long debt = save(5, 9000, bank, ali, null);
		Report creditors = new Report();
		creditors.type = 12;
		creditors.dateType = 5;
		TransactionsActivity list = start(TransactionsActivity.class,
				new Intent(app, TransactionsActivity.class).putExtra("Report", creditors));
		click(list.getWindow().getDecorView(), text(R.string.pay));
		Intent payIntent = nextStarted();
		Transaction pay = (Transaction) payIntent.getSerializableExtra("Transaction");
		assertEquals(6, pay.type);
		// The pay is type 6 and points at the debt through parentId, so only the account is left
		// to pick.
		assertEquals(debt, pay.parentId);
		FormActivity form = start(FormActivity.class, payIntent);
		pick(form, 1, "Account", account(bank));
		menu(form, text(R.string.ok));
		assertTrue(form.isFinishing());

		TransactionsActivity again = start(TransactionsActivity.class,
				new Intent(app, TransactionsActivity.class).putExtra("Report", creditors));
		// Once paid, the debt shows no pay button, and the type 11 report for this parent lists
		// the one payment.
		assertNull(withText(again.getWindow().getDecorView(), text(R.string.pay)));
		Report paids = new Report();
		paids.type = 11;
		paids.dateType = 5;
		paids.parent = debt;
		TransactionsActivity payments = start(TransactionsActivity.class,
				new Intent(app, TransactionsActivity.class).putExtra("Report", paids));
		ListView rows = (ListView) payments.findViewById(R.id.list);
		assertEquals(1, rows.getAdapter().getCount());
	}

	@Test
	public void calculatorKeepsPrecedenceDecimalsAndDropsATrailingOperator() {
		NumericKeyboardActivity keyboard = start(NumericKeyboardActivity.class);
		TextView display = (TextView) keyboard.findViewById(R.id.num_display);
		// Multiplication and division come first: 2+12-1.5 gives 12.5. Strict left to right would
		// give 3.5.
		press(keyboard, "2+3*4-6/4=");
		assertEquals("12/500", display.getText().toString());
		NumericKeyboardActivity trailing = start(NumericKeyboardActivity.class);
		// The trailing + is dropped on OK, so 1.5*2 returns 3.
		press(trailing, "1.5*2+");
		menu(trailing, text(R.string.ok));
		assertEquals("3/000", shadowOf(trailing).getResultIntent().getStringExtra("Value"));
	}

	@Test
	public void eachFormRefusesItsMissingField() {
		// Form types 7, 8, 6 and 11 with empty content, plus a type 2 transaction. The intent's
		// text is the failure message, so a failing assertion names the form that saved.
		Intent[] forms = {
				new Intent(app, FormActivity.class).putExtra("FormType", 7).putExtra("Account", new ir.pritevel.hesabdarplus.content.Account()),
				new Intent(app, FormActivity.class).putExtra("FormType", 8).putExtra("Person", new Person()),
				new Intent(app, FormActivity.class).putExtra("FormType", 6).putExtra("Check", new Check()),
				new Intent(app, FormActivity.class).putExtra("FormType", 11).putExtra("Report", new Report()),
				formIntent(2)};
		for (Intent intent : forms) {
			FormActivity form = start(FormActivity.class, intent);
			menu(form, text(R.string.ok));
			assertFalse(intent.toString(), form.isFinishing());
		}
	}
}
