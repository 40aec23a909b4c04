/*
 * Shows the saved reports passed in the "Reports" argument as a list. Tapping a row opens the
 * transactions screen, and a long press starts a contextual action mode offering edit or delete.
 * The long-pressed position is stored both in the adapter, which highlights it, and in the pos
 * field, while isInActionMode stops a second mode from starting. The instance is retained, so
 * onActivityCreated can reopen the mode and refresh can restore the highlight after recreation.
 * Edit rebuilds the report's selections from the shared lists before opening the form, and delete
 * confirms, removes the report through ORMReport and asks ReportsActivity to reload.
 */
package ir.pritevel.hesabdarplus.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.MenuItem;

import ir.pritevel.hesabdarplus.Const;
import ir.pritevel.hesabdarplus.Locale;
import ir.pritevel.hesabdarplus.R;
import ir.pritevel.hesabdarplus.app.FormActivity;
import ir.pritevel.hesabdarplus.app.ReportsActivity;
import ir.pritevel.hesabdarplus.app.TransactionsActivity;
import ir.pritevel.hesabdarplus.content.Accounts;
import ir.pritevel.hesabdarplus.content.Form;
import ir.pritevel.hesabdarplus.content.Persons;
import ir.pritevel.hesabdarplus.content.Report;
import ir.pritevel.hesabdarplus.content.Reports;
import ir.pritevel.hesabdarplus.database.ORMReport;
import ir.pritevel.hesabdarplus.internal.view.ReportsListAdapter;
import ir.pritevel.hesabdarplus.widget.MessageBox;

public class ReportsFragment extends SherlockFragment {

	public ReportsFragment() {
		// Keeping the instance across configuration changes preserves isInActionMode and pos,
		// which onActivityCreated and refresh use to restore the action mode and its highlighted
		// row.
		setRetainInstance(true);
	}

	private View finalView;
	private ReportsListAdapter adapter;
	private Reports reports;
	private ListView list;
	private ActionMode mMode;
	private boolean isInActionMode;
	private int pos;

	@Override
	public View onCreateView(android.view.LayoutInflater inflater,
			android.view.ViewGroup container,
			Bundle savedInstanceState) {
		// Arguments must have been set; a missing "Reports" entry yields null here, which refresh
		// replaces with an empty list.
		reports = (Reports) (getArguments().getSerializable("Reports"));
		finalView = inflater.inflate(R.layout.accounts_fragment, null);

		list = (ListView) finalView.findViewById(R.id.list);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				onReportItemClick(position);
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> parent, View v,
					int position, long id) {

				// Returning false while a mode is open leaves the long press unhandled instead of
				// stacking a second action mode.
				if (isInActionMode) {
					return false;
				} else {
					// Start the CAB using the ActionMode.Callback defined below
					ReportsListAdapter.positionHolder pos = adapter.new positionHolder();
					pos.position = position;
					// Kept on the fragment as well so refresh can reapply the highlight to a newly
					// built adapter.
					ReportsFragment.this.pos = position;
					adapter.setEditingItem(pos);
					mMode = getSherlockActivity().startActionMode(
							new AccountActionMode());
					isInActionMode = true;
					return true;
				}
			}
		});
		refresh(reports);
		return finalView;
	}

	private void onReportItemClick(int position) {
		Intent i = new Intent(getActivity(), TransactionsActivity.class);

		Report r = reports.get(position);

		// Outside simple mode, reports of type 18 or 19 get viewType 1 before being sent; this
		// changes the Report object held in the list itself.
		if (Const.hesabdarMode != Const.HESABDAR_SIMPLE_MODE
				&& (r.type == 18 || r.type == 19))
			r.viewType = 1;

		i.putExtra("Report", r);
		startActivity(i);
	}

	private long deleteItem(int item) {
		Report report = reports.get(item);
		ORMReport orm = new ORMReport(getActivity().getApplicationContext(),
				null, report);
		// The result drives onItemDeleteClick: above zero reloads the activity, exactly zero shows
		// an error, and a negative value does nothing.
		return orm.delete();
	}

	private void onItemEditClick() {
		int item = adapter.getEditingItem();
		Report report = reports.get(item);

		// Each id array present gets a new Accounts or Persons built from the list's shared data
		// with those ids checked; a null array clears the field, so the form shows no selection.
		if (report.aids != null) {
			Accounts accs = new Accounts(reports.accounts.getAccounts());
			report.accounts = accs;
			report.accounts.setChecks(report.aids);
		} else
			report.accounts = null;

		if(report.daids != null){
			// Destination accounts are drawn from the same reports.accounts source as the ordinary
			// accounts.
			Accounts accs = new Accounts(reports.accounts.getAccounts());
			report.destinationAccounts = accs;
			report.destinationAccounts.setChecks(report.daids);
		} else
			report.destinationAccounts = null;

		if (report.pids != null) {
			Persons pers = new Persons(reports.persons.getPersons());
			report.persons = pers;
			report.persons.setChecks(report.pids);
		} else
			report.persons = null;

		// The report type picks the category set: type 1 uses index 0, type 2 index 1, types 3 and
		// 5 index 2, and types 4 and 6 index 3. Any other type leaves report.categories as it was.
		// The shared object from categoriesArr is assigned directly, and reset is called on it
		// before the checks are applied.
		if (report.catids != null) {
			switch (report.type) {
			case 1:
				report.categories = reports.categoriesArr.get(0);
				report.categories.reset();
				report.categories.setChecks(report.catids);
				break;
			case 2:
				report.categories = reports.categoriesArr.get(1);
				report.categories.reset();
				report.categories.setChecks(report.catids);
				break;
			case 3:
			case 5:
				report.categories = reports.categoriesArr.get(2);
				report.categories.reset();
				report.categories.setChecks(report.catids);
				break;
			case 4:
			case 6:
				report.categories = reports.categoriesArr.get(3);
				report.categories.reset();
				report.categories.setChecks(report.catids);
				break;
			}
		} else
			report.categories = null;

		Intent i = new Intent(getActivity().getApplicationContext(),
				FormActivity.class);
		i.putExtra("FormType", Form.FORM_NEW_REPORT);
		i.putExtra("FormMode", Form.FORM_MODE_UPDATE);
		i.putExtra("Report", report);
		startActivity(i);
	}

	private void onItemDeleteClick() {
		// Read before the dialog is shown, because the caller finishes the action mode right after
		// this returns and onDestroyActionMode then clears the adapter's editing item.
		final int item = adapter.getEditingItem();
		MessageBox msgBox = new MessageBox(
				getActivity(),
				R.drawable.ic_action_delete,
				Locale.getString(getActivity(), R.string.delete),
				Locale.getString(getActivity(), R.string.report_delete),
				MessageBox.MessageBoxButtons.YesNo, false, null);
		msgBox.setOnMessageBoxResultListener(new MessageBox.OnMessageBoxResultListener() {
			public void onMessageBoxResult(MessageBox.DialogResult result) {
				if (result == MessageBox.DialogResult.Yes) {
					long deleteResult = deleteItem(item);
					if (deleteResult > 0) {
						ReportsActivity activity = (ReportsActivity) ReportsFragment.this
								.getActivity();
						activity.refresh();
					} else if (deleteResult == 0) {
						MessageBox msg = new MessageBox(
								ReportsFragment.this.getActivity(),
								R.drawable.ic_action_info,
								Locale.getString(ReportsFragment.this
										.getActivity(), R.string.error),
								Locale.getString(ReportsFragment.this
										.getActivity(), R.string.delete_error),
								MessageBox.MessageBoxButtons.OK, true,
								new DialogInterface.OnCancelListener() {
									public void onCancel(DialogInterface dialog) {

									}
								});
						msg.show();
					}
				}
			}
		});
		msgBox.setCritical();
		msgBox.show();
	}

	/**
	 * bind the given report list to the list view
	 * 
	 * @param rpts
	 *            report list
	 */
	private void refresh(Reports rpts) {

		// A null list becomes an empty Reports so the adapter and the click handlers always have a
		// list to read.
		reports = (rpts == null) ? new Reports() : rpts;
		adapter = new ReportsListAdapter(getActivity(), reports);
		// A non-null mMode means the action mode is still open, so the new adapter must highlight
		// the same row again.
		if(mMode != null){
			ReportsListAdapter.positionHolder pos = adapter.new positionHolder();
			pos.position = this.pos;
			adapter.setEditingItem(pos);
		}
		list.setAdapter(adapter);

	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// After the activity is recreated, a true flag means the mode was open before, so a fresh
		// one is started in its place.
		if(isInActionMode)
			this.mMode = getSherlockActivity().startActionMode(
					new AccountActionMode());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
	}

	// ////////////////////// Action Mode /////////////////

	private final class AccountActionMode implements ActionMode.Callback {

		public boolean onCreateActionMode(ActionMode mode,
				com.actionbarsherlock.view.Menu menu) {

			String mDelete = Locale.getString(getActivity(), R.string.delete);
			String mEdit = Locale.getString(getActivity(), R.string.edit);
			menu.add(mDelete).setIcon(R.drawable.ic_action_delete)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			menu.add(mEdit).setIcon(R.drawable.ic_action_edit)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			return true;
		}

		public boolean onPrepareActionMode(ActionMode mode,
				com.actionbarsherlock.view.Menu menu) {
			return true;
		}

		public boolean onActionItemClicked(ActionMode mode,
				MenuItem item) {
			String mDelete = Locale.getString(getActivity(), R.string.delete);
			String mEdit = Locale.getString(getActivity(), R.string.edit);
			// Items are identified by title, compared against strings fetched the same way as in
			// onCreateActionMode, so both places must use the same resource ids.
			if (item.getTitle().toString().equals(mDelete)) {
				ReportsFragment.this.onItemDeleteClick();
			} else if (item.getTitle().toString().equals(mEdit)) {
				ReportsFragment.this.onItemEditClick();
			}

			// Finishing triggers onDestroyActionMode, which clears the highlight and mMode.
			mode.finish(); // Action picked, so close the CAB
			isInActionMode = false;
			return true;
		}

		public void onDestroyActionMode(ActionMode mode) {
			// Also runs when the user dismisses the mode without choosing an item, resetting the
			// flag, the highlight and mMode so the next long press can start a new mode.
			isInActionMode = false;
			adapter.setEditingItem(null);
			mMode = null;
		}
	};
}
