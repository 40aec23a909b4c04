/*
 * Backs a checkable list of accounts, keeping a parallel list of check flags at the same indexes.
 * Index 0 may hold a "root" entry with id 0 that stands for all accounts; checking the root checks
 * everything, and the root's flag follows whether every real account is checked. checkedCounter
 * counts checked non-root entries and is updated step by step rather than recounted. getState
 * turns that count into the codes that getFirstAccount and getShortString use. The total balance
 * is computed once, when the object is built.
 */
package ir.pritevel.hesabdarplus.content;

import android.content.Context;

import ir.pritevel.hesabdarplus.Locale;
import ir.pritevel.hesabdarplus.Price;
import ir.pritevel.hesabdarplus.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

public class Accounts implements Serializable{
	
	private static final long serialVersionUID = -1019315782850450181L;
	private ArrayList<Account> accounts;
	/**
	 * Always the same length as accounts once a root is in place; the flag at index i belongs to
	 * the account at index i.
	 */
	private ArrayList<Boolean> accountsCheckStates;
	private boolean batchMode;
	private boolean isRootAdded;
	private int checkedCounter;
	/**
	 * The number of non-root accounts, fixed in init; adding a root later with setRoot does not
	 * change it.
	 */
	private int allItems;
	/**
	 * Computed once in init, so later changes to the list or to any balance are not reflected.
	 */
	private Price totalBalance;

	public ArrayList<Long> checkedIds;
	
	public Accounts() {
		this(new ArrayList<Account>());
	}
	
	public Accounts(Account... accounts) {
		ArrayList<Account> acc = new ArrayList<Account>();
		for (Account account : accounts) {
			acc.add(account);
		}
		
		init(acc);
	}
	
	/**
	 * The list is stored without copying, so a later setRoot inserts into the caller's own list.
	 */
	public Accounts(ArrayList<Account> accounts) {
		init(accounts);
	}
	
	private void init(ArrayList<Account> accounts) {
		this.accounts = accounts;
		accountsCheckStates = new ArrayList<Boolean>();
		int count = accounts.size();
		for (int i = 0; i < count; i++) {
			accountsCheckStates.add(false);
		}
		batchMode = false;
		
		// A first entry with id 0 is taken as the root; for example [root, A, B] gives allItems =
		// 2.
		if (count > 0 && accounts.get(0).getId() == 0) {
			isRootAdded = true;
			allItems = accounts.size() - 1;
		} else {
			isRootAdded = false;
			allItems = accounts.size();
		}
		
		
		checkedCounter = 0;
		totalBalance = calcTotalBalance();
	}
	
	/**
	 * Makes sure a root exists, adding a blank one at index 0 if needed, then checks every entry
	 * whose id is in the list. The caller's list is sorted in place. If 0 is among the ids, the
	 * root matches and every account gets checked.
	 */
	public void setChecks(ArrayList<Long> selectedAccountIds) {
		if (selectedAccountIds == null) {
			return; // check nothing;
		}
		
		setRoot(""); //Root needs a name, use empty if we don't need it
		Collections.sort(selectedAccountIds);
		int count = accountsCheckStates.size();
		for (int i = 0; i < count; i++) {
			if (selectedAccountIds.contains(accounts.get(i).getId())) {
				check(i, true);
			}
		}
	}
	
	public ArrayList<Account> getAccounts() {
		return accounts;
	}	
	
	public int size() {
		return accounts.size();
	}	
	
	public Account get(int position) {
		return accounts.get(position);
	}
	
	/**
	 * Renames an existing id-0 entry at index 0, or inserts a new one there. A check-flag slot is
	 * added only when no root was registered before, which keeps the two lists aligned.
	 */
	public void setRoot(String name) {
		int size = accounts.size();
		if (size != 0 && accounts.get(0).getId() == 0) {
			accounts.get(0).setName(name);
		} else {
			Account rootAccount = new Account();
			rootAccount.setName(name);
			
			accounts.add(0, rootAccount);
		}
		
		if (!isRootAdded) {
			accountsCheckStates.add(0, false);
			isRootAdded = true;
		}
	}
	
	public void setBatchMode(boolean isBatch) {
		batchMode = isBatch;
	}
	
	public boolean isRootAdded() {
		return isRootAdded;
	}
	
	public boolean isBatchMode() {
		return batchMode;
	}
	
	public void setCheckedCounter(int count) {
		checkedCounter = count;
	}
	
	/**
	 * Each call moves the counter by one whatever the current flag, so callers must pass the
	 * opposite of the flag's present state, or the counter drifts.
	 */
	public void check(int position, boolean state) {
		if (isRootAdded && position == 0) {
			checkAll(state);
		} else {
			if (state) {
				checkedCounter++;
			} else {
				checkedCounter--;
			}
			
			accountsCheckStates.set(position, state);

			//manage root state if root is added
			if (isRootAdded) {
				if (areAllAccountsSelected()) {
					accountsCheckStates.set(0, true);
				} else if (accountsCheckStates.get(0)) {
					accountsCheckStates.set(0, false);
				}
			}
		}
	}
	
	/**
	 * Sets every flag, the root's included, and sets the counter straight to allItems or 0.
	 */
	public void checkAll(boolean state) {
		if (state) {
			checkedCounter = allItems;
		} else {
			checkedCounter = 0;
		}
		
		for (int i=0; i< accounts.size(); i++) {
			accountsCheckStates.set(i, state);
		}
	}
	
	public boolean isChecked(int position) {
		return accountsCheckStates.get(position);
	}
	
	public boolean areAllAccountsSelected() {
		return allItems == checkedCounter;
	}
	
	/**
	 * Returns the checked account when exactly one account is checked; otherwise null.
	 */
	public Account getFirstAccount() {
		Account firstAccount = null;
		
		// With a single real account checked out of one, getState returns 1 rather than 2, so this
		// returns null in that case.
		if (getState() == 2) {
			for (int i = isRootAdded ? 1 : 0; i < accounts.size(); i++)
				if (accountsCheckStates.get(i))
					firstAccount = accounts.get(i);
		}
		
		return firstAccount;
	}
	
	// -1: none checked, 1: all checked, 2: exactly one checked, 3: several checked
	public int getState() {
		int state;
		
		if (checkedCounter == 0) {
			state = -1;
		} else if (checkedCounter == allItems) {
			state = 1;
		} else if(checkedCounter == 1) {
			state = 2;
		} else {
			state = 3;
		}
		
		return state;
	}
	
	/**
	 * Returns the names of the checked non-root entries, in list order.
	 */
	public ArrayList<String> getSelectedAccounts() {
		ArrayList<String> selectedAccounts = new ArrayList<String>();
		
		int i = 0;
		if (isRootAdded) {
			i = 1; //ignore root
		}
		int len = accountsCheckStates.size();
		for (; i < len; i++) {
			if (accountsCheckStates.get(i)) {
				selectedAccounts.add(accounts.get(i).getName());
			}
		}
		
		return selectedAccounts;
	}
	
	public ArrayList<Long> getSelectedAccountIds() {
		ArrayList<Long> selectedAccounts = new ArrayList<Long>();
		
		int i = 0;
		if (isRootAdded) {
			i = 1; //ignore root
		}
		int len = accountsCheckStates.size();
		for (; i < len; i++) {
			if (accountsCheckStates.get(i)) {
				selectedAccounts.add(accounts.get(i).getId());
			}
		}
		
		return selectedAccounts;
	}
	
	public int getCheckedItemsCount() {
		return checkedCounter;
	}
	
	/**
	 * Returns null when nothing is checked (state -1), because no case handles it.
	 */
	public String getShortString(Context context) {
		String accountsStr = null;
		
		int state = getState(); 

		switch (state) {
		case 3:
			accountsStr = Locale.getString(context, R.string.batch_select);
			break;
			
		case 1:
			accountsStr = Locale.getString(context, R.string.all_accounts);
			break;
			
		case 2:
			accountsStr = getSelectedAccounts().get(0);
			break;
		}
		
		return accountsStr;
	}
	
	/** Returns sum of balance of all accounts 
	 * 
	 * @return sum of balance of all accounts
	 */
	private Price calcTotalBalance() {
		// Entries with a null balance are skipped; a root entry keeps its default zero balance, so
		// it adds nothing.
		Price tot = new Price(0, Price.theUnit);
		int count = size();
		for (int i= 0; i < count; i++) {
			if (this.accounts.get(i).getBalance() != null) {
				tot = tot.add(this.accounts.get(i).getBalance());
			}
		}
		
		return tot;
	}

	public Price getTotalBalance() {
		return totalBalance;
	}

}
