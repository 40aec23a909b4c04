/*
 * Tracks checked or unchecked states for a fixed number of items, with an optional root entry that
 * mirrors whether every item is checked. The list holds the per-item flags, and checkedCounter
 * keeps a separate running count that getState and areAllAccountsSelected read. Calling setRoot
 * inserts the root at index 0, so item positions start at 1 afterwards; it should be called before
 * any item is checked.
 */
package ir.pritevel.hesabdarplus.content;

import java.io.Serializable;
import java.util.ArrayList;

public class SimpleCheckList implements Serializable {

	private static final long serialVersionUID = -1148417277718910915L;

	private ArrayList<Boolean> itemsCheckStates = new ArrayList<Boolean>();
	private String rootName;
	private boolean batchMode;
	private boolean isRootAdded;
	private int allItems;
	private int checkedCounter;

	public SimpleCheckList(int items) {
		super();
		for (int i = 0; i < items; i++)
			itemsCheckStates.add(false);
		batchMode = false;
		isRootAdded = false;
		allItems = items;
		checkedCounter = 0;
	}

	public int size() {
		return allItems;
	}

	public void setRoot(String root) {
		if (!isRootAdded) {
			this.rootName = root;
			// Inserting at index 0 shifts every existing flag up by one, and the root starts
			// unchecked.
			itemsCheckStates.add(0, false);
			isRootAdded = true;
		} else {
			rootName = root;
		}
	}

	public String getRoot() {
		return rootName;
	}

	public void setBatchMode(boolean mode) {
		batchMode = mode;
	}

	public boolean isRootAdded() {
		return isRootAdded;
	}

	public boolean isBatchMode() {
		return batchMode;
	}

	public void setCheckedCounter(int counter) {
		checkedCounter = counter;
	}

	/**
	 * The counter moves by one on every call without looking at the old flag, so callers should
	 * pass a flag only when it actually changes.
	 */
	public void check(int position, boolean flag) {
		if (isRootAdded && position == 0)
			checkAll(flag);
		else {
			if (flag)
				checkedCounter++;
			else
				checkedCounter--;

			itemsCheckStates.set(position, flag);
			if (isRootAdded) {
				if (areAllAccountsSelected()) {
					itemsCheckStates.set(0, true);
				} else if (itemsCheckStates.get(0))
					itemsCheckStates.set(0, false);
			}
		}
	}

	public void checkAll(boolean flag) {
		if (flag)
			checkedCounter = allItems;
		else
			checkedCounter = 0;
		// includes the root entry at index 0 when one has been added
		for (int i = 0; i < itemsCheckStates.size(); i++)
			itemsCheckStates.set(i, flag);
	}

	public boolean isChecked(int item) {
		return itemsCheckStates.get(item);
	}

	public boolean areAllAccountsSelected() {
		return allItems == checkedCounter;
	}

	/**
	 * Returns 1 when all are checked, -1 when none are, 2 when exactly one is, and 3 otherwise;
	 * for example, 1 of 5 gives 2. A zero-item list yields -1 because the zero test comes first.
	 */
	public int getState() {
		int groupState = 1;
		if (checkedCounter == 0)
			groupState = -1;
		else if (checkedCounter != allItems)
			groupState = checkedCounter == 1 ? 2 : 3;
		return groupState;
	}

	public ArrayList<Boolean> getSelectedItems() {
		return itemsCheckStates;
	}

	public int getCheckedItemsCount() {
		return checkedCounter;
	}
}
