/*
 * Hosts a searchable list of accounts, loading them in the background through a retained
 * TaskFragment and showing them in an AccountsFragment. onCreate reads launch options from the
 * intent and attaches the "Task" fragment. onTaskInitialization either shows the accounts passed
 * in or starts a load. The load runs onDoingTask, and onPostExecute hands the result to
 * showAccounts. onResume reloads when database flags mark accounts or transactions as changed. The
 * search action view forwards query text to the fragment tagged "CurrentFragment", and the last
 * query is kept across recreation through searchText and the saved bundle.
 */
package ir.pritevel.hesabdarplus.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;

import ir.pritevel.hesabdarplus.Locale;
import ir.pritevel.hesabdarplus.Price;
import ir.pritevel.hesabdarplus.R;
import ir.pritevel.hesabdarplus.Typefaces;
import ir.pritevel.hesabdarplus.content.Account;
import ir.pritevel.hesabdarplus.content.Accounts;
import ir.pritevel.hesabdarplus.content.ActionbarTitle;
import ir.pritevel.hesabdarplus.content.Form;
import ir.pritevel.hesabdarplus.content.Transaction;
import ir.pritevel.hesabdarplus.database.HesabdarDatabase;
import ir.pritevel.hesabdarplus.database.ORMAccount;
import ir.pritevel.hesabdarplus.view.AccountsFragment;
import ir.pritevel.hesabdarplus.widget.TaskFragment;

public class AccountsActivity extends BaseActivity implements TaskFragment.TaskCallbacks {
	/**
	 * Launch options read from the intent in onCreate. They are copied unchanged into every
	 * AccountsFragment that showAccounts builds, and batchMode also leaves the options menu empty.
	 */
	private boolean batchMode;
	private boolean withRoot;
	private boolean noAction;
	private boolean noEdit;
	/**
	 * Optional list passed under "Accounts". It is shown as is when it has no checked ids;
	 * otherwise only its checkedIds are applied to freshly loaded data.
	 */
	private Accounts accounts;
	/**
	 * True when onCreate had no saved state, so onTaskInitialization knows whether the content
	 * fragment must still be produced.
	 */
	private boolean isSavedInstanceStateNull = true;
	TaskFragment dataGetter;
	/**
	 * Live count of this activity shared by all its instances: incremented in onCreate and
	 * decremented exactly once per instance, in onPause when finishing or in onDestroy when
	 * destroyed without finishing.
	 */
	private static int instances = 0;

	@Override
	protected void onResume() {
		super.onResume();

		// With fewer than two instances the change flags in slot 2 are checked, otherwise those in
		// slot 10, so each stacked instance clears only its own slot.
		if (instances < 2) {
			if (HesabdarDatabase.getFlag(HesabdarDatabase.Flag.Account, 2)
					|| HesabdarDatabase.getFlag(HesabdarDatabase.Flag.Transaction, 2)) {
				// The reload starts before both flags are cleared, so a change to either accounts
				// or transactions is handled by a single refresh.
				this.refresh();
				HesabdarDatabase.setFlag(HesabdarDatabase.Flag.Account, 2, false);
				HesabdarDatabase.setFlag(HesabdarDatabase.Flag.Transaction, 2, false);
			}
		} else {
			if (HesabdarDatabase.getFlag(HesabdarDatabase.Flag.Account, 10)
					|| HesabdarDatabase.getFlag(HesabdarDatabase.Flag.Transaction, 10)) {
				this.refresh();
				HesabdarDatabase.setFlag(HesabdarDatabase.Flag.Account, 10, false);
				HesabdarDatabase.setFlag(HesabdarDatabase.Flag.Transaction, 10, false);
			}
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// A finishing activity is counted out here, before onDestroy, so the next onResume of an
		// underlying instance already sees the lower count.
		if (isFinishing()) instances--;
	}
	
	@Override
	protected void onDestroy() {
		// Covers destruction without finishing, such as a configuration change; the recreated
		// instance's onCreate increments the count again, so the total stays balanced.
		if (!isFinishing()) instances--;
		super.onDestroy();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		instances++;

		batchMode = getIntent().getBooleanExtra("BatchMode", false);
		withRoot = getIntent().getBooleanExtra("WithRoot", false);
		noAction = getIntent().getBooleanExtra("NoAction", false);
		noEdit = getIntent().getBooleanExtra("NoEdit", false);
		if (getIntent().getExtras() != null) {
			accounts = (Accounts) getIntent().getExtras().getSerializable(
					"Accounts");
		}

		// Restores the last search text so onCreateOptionsMenu can reopen the search view with it.
		if (savedInstanceState != null) {
			isSavedInstanceStateNull = false;
			searchText = savedInstanceState.getString("SearchText");
		} else
			isSavedInstanceStateNull = true;

		FragmentManager fm = getSupportFragmentManager();
		dataGetter = (TaskFragment) fm.findFragmentByTag("Task");

		// The fragment manager keeps the tagged task fragment across recreation, so a new one is
		// added only on first creation.
		if (dataGetter == null) {
			dataGetter = new TaskFragment();
			fm.beginTransaction().add(dataGetter, "Task").commit();
		}

		getSupportActionBar().setIcon(
				getResources().getDrawable(R.drawable.ic_action_account));
		this.setTypefaceForActionBar(Typefaces.get(getApplicationContext(),
				"BYekan"));
		ActionbarTitle mTitle = new ActionbarTitle();
		mTitle.title1 = Locale.getString(this, R.string.accounts);
		setTitle(mTitle);
	}

	/**
	 * Depends on dataGetter, which onCreate sets; calling this before onCreate would fail.
	 */
	public void refresh() {
		dataGetter.start(this, new Account());
	}

	/**
	 * Opens the form with a new account whose balance is zero in Price.theUnit.
	 */
	private void onNewAccountClick() {
		Account account = new Account();
		account.setBalance(new Price(0L, Price.theUnit));
		Intent i = new Intent(this, FormActivity.class);
		i.putExtra("FormType", Form.FORM_NEW_ACCOUNT);
		i.putExtra("Account", account);
		startActivity(i);
	}

	private void onTransferClick() {
		Transaction t = new Transaction();
		t.type = Transaction.TRANSACTION_TRANSFER_OUT;
		Intent i = new Intent(this, FormActivity.class);
		i.putExtra("FormType", Form.FORM_NEW_TRANSACTION);
		i.putExtra("Transaction", t);
		startActivity(i);
	}

	/**
	 * Replaces the content with a new fragment tagged "CurrentFragment", which is the tag
	 * searchAccount and cancelSearch look up.
	 */
	private void showAccounts(Accounts accounts) {
		AccountsFragment fragment = new AccountsFragment();
		Bundle args = new Bundle();
		args.putSerializable("Accounts", accounts);
		args.putBoolean("BatchMode", this.batchMode);
		args.putBoolean("WithRoot", this.withRoot);
		args.putBoolean("NoAction", this.noAction);
		args.putBoolean("NoEdit", this.noEdit);
		fragment.setArguments(args);

		switchContent(fragment);
	}

	/**
	 * Does nothing when no fragment has been shown yet, for example while the first load is still
	 * running.
	 */
	private void searchAccount(String name) {
		AccountsFragment accountsFragment = (AccountsFragment) getSupportFragmentManager()
				.findFragmentByTag("CurrentFragment");
		if (accountsFragment != null) {
			accountsFragment.searchAccount(name);
		}
	}

	private void cancelSearch() {
		AccountsFragment accountsFragment = (AccountsFragment) getSupportFragmentManager()
				.findFragmentByTag("CurrentFragment");
		if (accountsFragment != null) {
			accountsFragment.cancelSearch();
		}
	}

	/**
	 * The last query typed, saved in onSaveInstanceState; null means no search is active.
	 */
	String searchText;
	boolean isSearchRetained = false;

	
	// Menu Created
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		String mSearch = Locale.getString(this, R.string.search);
		String mNewAccount = Locale.getString(this, R.string.new_account);
		String mTransfer = Locale.getString(this, R.string.amount_transfer);

		// In batch mode no items are added. Otherwise search and new account are always added, and
		// transfer only while fewer than two instances exist.
		if (!batchMode) {

			// search mode
			// ----------------------------------------------------------------
			SearchView searchView = new SearchView(getSupportActionBar()
					.getThemedContext());
			searchView.setQueryHint(mSearch);
			searchView
					.setOnSearchClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
						}
					});

			searchView
					.setOnCloseListener(new SearchView.OnCloseListener() {

						@Override
						public boolean onClose() {
							return false;
						}
					});
			searchView
					.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

						@Override
						public boolean onQueryTextSubmit(String query) {
							return false;
						}

						// The first change after a restore leaves searchText as it was and clears
						// the retained flag; every change still filters the list.
						@Override
						public boolean onQueryTextChange(String newText) {
							// Isn't last search retained?
							if (!isSearchRetained) {
								// Finding new search text
								AccountsActivity.this.searchText = newText;
							} else {
								// new search text is the end of last search,
								// don't change last search text;
								isSearchRetained = false;
							}

							searchAccount(newText);
							return true;
						}
					});

			MenuItem searchMenu = menu.add(mSearch);
			searchMenu.setIcon(R.drawable.ic_action_search);
			searchMenu.setActionView(searchView);
			searchMenu.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

				@Override
				public boolean onMenuItemActionExpand(MenuItem item) {
					return true;
				}

				@Override
				public boolean onMenuItemActionCollapse(MenuItem item) {
					// Collapsing clears the saved query so it is not restored later, and shows the
					// full list again.
					searchText = null;
					isSearchRetained = false;
					cancelSearch();
					return true;
				}
			});
			searchMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
					| MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

			// Is there last search text?
			// if so, restore it

			if (searchText != null) {
				// Marks the restore so the text changes caused by expanding the view and setting
				// the query do not overwrite searchText.
				isSearchRetained = true;
				searchMenu.expandActionView();
				searchView.setQuery(searchText, false);
			}
			// ----------------------------------------------------------------
			if (instances < 2)
				menu.add(mTransfer)
						.setIcon(R.drawable.ic_action_transfer)
						.setOnMenuItemClickListener(
								new MenuItem.OnMenuItemClickListener() {

									@Override
									public boolean onMenuItemClick(MenuItem item) {
										onTransferClick();
										return false;
									}
								}).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(mNewAccount).setIcon(R.drawable.ic_action_new)
					.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

						@Override
						public boolean onMenuItemClick(MenuItem item) {
							onNewAccountClick();

							return false;
						}
					}).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Home is shown as up by setTitle, so tapping it closes this screen.
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("SearchText", searchText);
	}

	@Override
	public void onPreExecute() {

	}

	@Override
	public Object onDoingTask(Object... obj) {
		// refresh and onTaskInitialization both pass the activity first and a new Account second,
		// which fixes this argument order.
		Context context = (Context) obj[0];
		Account account = (Account) obj[1];
		ORMAccount orm = new ORMAccount(context, null, account);
		Accounts accs = orm.selectAll();
		return accs;
	}

	@Override
	public void onProgressUpdate(int percent) {

	}

	@Override
	public void onCancelled() {

	}

	@Override
	public void onPostExecute(Object result) {
		Accounts accs = (Accounts) result;

		// Carries the checked ids of the passed list over to the reloaded list so earlier
		// selections survive the reload.
		if (accounts != null)
			accs.setChecks(accounts.checkedIds);

		showAccounts(accs);
	}

	@Override
	public void onTaskInitialization() {
		// After recreation the fragment manager restores the content fragment, so nothing is shown
		// or loaded again. On first creation, a passed list without checked ids is shown directly;
		// otherwise the full list is loaded.
		if (isSavedInstanceStateNull) {
			if (accounts != null && accounts.checkedIds == null)
				showAccounts(accounts);
			else
				dataGetter.start(this, new Account());
		}
	}

}
