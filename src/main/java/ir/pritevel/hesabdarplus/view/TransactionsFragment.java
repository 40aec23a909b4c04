/*
 * Shows a list of transactions passed in through the fragment arguments, with total bars picked by
 * report type and a status line naming the report. onCreateView reads the arguments and wires the
 * list listeners, then calls refresh, which builds a fresh adapter and keeps the scroll position.
 * When reportViewType is 1, a tap opens another TransactionsActivity for a related report.
 * Otherwise a tap shows a message box, and a long press starts an action mode whose share, delete
 * and edit items all act on the adapter's editing item. The fragment is retained, so fields such
 * as isInActionMode and pos outlive activity recreation, and onActivityCreated restarts the action
 * mode.
 */
package ir.pritevel.hesabdarplus.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import ir.pritevel.hesabdarplus.Locale;
import ir.pritevel.hesabdarplus.R;
import ir.pritevel.hesabdarplus.Typefaces;
import ir.pritevel.hesabdarplus.app.FormActivity;
import ir.pritevel.hesabdarplus.app.TransactionsActivity;
import ir.pritevel.hesabdarplus.content.Amounts;
import ir.pritevel.hesabdarplus.content.Form;
import ir.pritevel.hesabdarplus.content.Report;
import ir.pritevel.hesabdarplus.content.Transaction;
import ir.pritevel.hesabdarplus.content.TransactionHierarchy;
import ir.pritevel.hesabdarplus.database.Database;
import ir.pritevel.hesabdarplus.database.ORMTransaction;
import ir.pritevel.hesabdarplus.internal.view.TransactionListAdapter;
import ir.pritevel.hesabdarplus.widget.MessageBox;

import java.util.ArrayList;

public class TransactionsFragment extends SherlockFragment {
	private View finalView;
	private ListView list;
	private TransactionHierarchy transactions;
	private TransactionListAdapter adapter;
	private ActionMode mMode;
	/**
	 * List position of the row picked by the last long press, kept so refresh can mark the same
	 * row on a new adapter.
	 */
	private int pos;
	/**
	 * True from a long press until the action mode ends; being a field of a retained fragment, it
	 * tells onActivityCreated to reopen the mode.
	 */
	private boolean isInActionMode = false;
	/**
	 * reportViewType 0 removes list dividers and 1 switches taps to navigation; reportType selects
	 * the totals layout and the status text.
	 */
	private int reportViewType, reportType;

	/**
	 * Retaining the instance keeps these fields across configuration changes instead of building a
	 * new fragment.
	 */
	public TransactionsFragment() {
		this.setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {		
		// getArguments() must be non-null here. A missing "Transactions" entry yields null, which
		// refresh replaces with an empty hierarchy.
		transactions = (TransactionHierarchy) getArguments().getSerializable(
				"Transactions");
		reportViewType = getArguments().getInt("ReportViewType", 0);
		reportType = getArguments().getInt("ReportType", 0);
		
		finalView = inflater.inflate(R.layout.transactions_fragment, null);

		list = (ListView) finalView.findViewById(R.id.list);
		
		if (reportViewType == 0)
			list.setDividerHeight(0);
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// Title rows ignore taps in both view types.
				if (transactions.getTransaction(position).viewType != Transaction.TRANSACTION_VIEW_TITLE)
					if (reportViewType == 1) {
						Transaction t = transactions.getTransaction(position);

						// For user-created rows the report target depends on type. A transfer out
						// uses its own id and a transfer in uses its parentId, both with report
						// type 9, which setTotals shows as a transfer total. Pay and payback use
						// parentId, other types use their own id, and both use type -1, which
						// hides the totals.
						if (!t.isSystemGenerated()) {
							Report report = new Report();
							report.ids = new ArrayList<Long>();
							if (t.type == Transaction.TRANSACTION_TRANSFER_OUT) {
								report.ids.add(t.id);
								report.type = 9;
							} else if (t.type == Transaction.TRANSACTION_TRANSFER_IN) {
								report.ids.add(t.parentId);
								report.type = 9;
							} else if (t.type == Transaction.TRANSACTION_PAY 
									|| t.type == Transaction.TRANSACTION_PAYBACK) {
								report.ids.add(t.parentId);
								report.type = -1;
							} else {
								report.ids.add(t.id);
								report.type = -1;
							}

							Intent i = new Intent(getActivity(),
									TransactionsActivity.class);
							i.putExtra("Report", report);
							startActivity(i);
						} else if (t.type != Transaction.TRANSACTION_INITIAL_BALANCE) {
							Report report = new Report();
							report.ids = new ArrayList<Long>();
							report.ids.add(t.parentId);
							report.type = -1;
							Intent i = new Intent(getActivity(),
									TransactionsActivity.class);
							i.putExtra("Report", report);
							startActivity(i);
						}
					} else {
						// In the non-navigating view only normal rows open a detail box; other
						// non-title view types are ignored.
						if (transactions.getTransaction(position).viewType == Transaction.TRANSACTION_VIEW_NORMAL) {
							Transaction t = transactions.getTransaction(position);
							MessageBox msg = new MessageBox(getActivity(), 
									t.getTransactionDrawableRes(), 
									t.getTransactionType(getActivity()), 
									t.toString(getActivity()), 
									MessageBox.MessageBoxButtons.OK, true, 
									new DialogInterface.OnCancelListener() {
										
										@Override public void onCancel(DialogInterface arg0) {}
									});
							msg.show();
						}
					}
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View v,
					int position, long id) {
				boolean result = false;
				// A long press is handled only on non-title rows, outside view type 1, and while
				// no action mode is open; otherwise false is returned and the click is not
				// consumed.
				if (transactions.getTransaction(position).viewType != Transaction.TRANSACTION_VIEW_TITLE)
					if (reportViewType != 1)
						if (!isInActionMode) {
							TransactionListAdapter.positionHolder pos = adapter.new positionHolder();
							pos.groupPos = position;
							pos.childPos = -1;
							
							// Stored on the fragment as well as in the adapter, because refresh
							// creates a new adapter that must be re-marked.
							TransactionsFragment.this.pos = position;
							adapter.setEditingItem(pos);

							mMode = getSherlockActivity().startActionMode(
									new AnActionModeOfEpicProportions());
							isInActionMode = true;
							result = true;
						}
				return result;
			}

		});
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
 		
			}
		});

		TextView status = (TextView) finalView.findViewById(R.id.status); 
		status.setTypeface(Typefaces.get(getActivity(), "BYekan"));
		status.setVisibility(View.VISIBLE);
		status.setText(Report.getReportTypeName(getActivity(), this.reportType));
		
		// The view is rebuilt each time onCreateView runs, so refresh is called here to attach a
		// new adapter to the new ListView.
		refresh(transactions);
		return finalView;
	}

	/**
	 * Returns the result of ORMTransaction.delete unchanged. onItemDeleteClick treats a value
	 * above 0 as success, 0 as a failure to report, and ignores a negative value.
	 */
	private long deleteItem(int item) {
		Transaction t = transactions.getTransaction(item);		
		ORMTransaction orm = new ORMTransaction(getActivity().getApplicationContext(), null, t);
		long result = orm.delete();
		
		return result;
	}
	/**
	 * Edits the row under the action mode. For pay or payback rows it loads the parent transaction
	 * and sets previousPrice to the parent's remaining person amount plus this row's amount; for
	 * example, a remaining 300 and an amount of 200 give 500. The transaction is then sent to
	 * FormActivity in update mode.
	 */
	private void onItemEditClick() {
		TransactionListAdapter.positionHolder pos = adapter.getEditingItem();
		int groupPos = pos.groupPos;			
		Transaction t = transactions.getTransaction(groupPos);
		if (t.type == Transaction.TRANSACTION_PAY || t.type == Transaction.TRANSACTION_PAYBACK) {				
			Database dbHelper = Database.getInstance(getActivity());
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			Transaction tr = new Transaction();
			tr.id = t.parentId;
			ORMTransaction orm = new ORMTransaction(getActivity(), db, tr);
			t.previousPrice = orm.select().getPersonAmountRemaining().add(t.getAccountAmount());
		}
				
		Intent i = new Intent(getActivity().getApplicationContext(), FormActivity.class);
	    i.putExtra("FormType", Form.FORM_NEW_TRANSACTION);
		i.putExtra("FormMode", Form.FORM_MODE_UPDATE);
		i.putExtra("Transaction", t);
		startActivity(i);
	}
	private void onItemDeleteClick() {
		TransactionListAdapter.positionHolder pos = adapter.getEditingItem();
		// The position is copied before the dialog opens, so the later answer deletes the row that
		// was selected when delete was pressed.
		final int item = pos.groupPos;
		MessageBox msgBox = new MessageBox(getActivity(), 
				R.drawable.ic_action_delete, 
				Locale.getString(getActivity(), R.string.delete), 
				Locale.getString(getActivity(), R.string.transaction_delete), 
				MessageBox.MessageBoxButtons.YesNo, false, null);
		msgBox.setOnMessageBoxResultListener(new MessageBox.OnMessageBoxResultListener() {					
			@Override
			public void onMessageBoxResult(MessageBox.DialogResult result) {					
				if (result == MessageBox.DialogResult.Yes) {
					long deleteResult = deleteItem(item);
					if (deleteResult > 0) {
						// The host must be a TransactionsActivity, otherwise this cast throws; its
						// refresh is relied on to reload the list after a delete.
						TransactionsActivity activity = (TransactionsActivity)getActivity();
						activity.refresh();
					}
					else if (deleteResult == 0) {
						MessageBox msg = new MessageBox(
								getActivity(), 
								R.drawable.ic_action_info,
								Locale.getString(getActivity(), R.string.error), 
								Locale.getString(getActivity(),R.string.delete_error), 
								MessageBox.MessageBoxButtons.OK, true, 
								new DialogInterface.OnCancelListener() {								
									@Override
									public void onCancel(DialogInterface arg0) {}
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
	 * Shares the row's text, then a blank line and a localized footer, through the system chooser
	 * as plain text.
	 */
	private void onItemShareClick() {
		TransactionListAdapter.positionHolder pos = adapter.getEditingItem();
		int groupPos = pos.groupPos;			
		Transaction t = transactions.getTransaction(groupPos);
		String shareBody = t.toString(getActivity());
		shareBody += "\n\n";
		shareBody += Locale.getString(getActivity(), R.string.sent_from_hesabdar_android);
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
		startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.send)));
	}
	
	public TransactionHierarchy getTransactions() {
		return transactions;
	}
	/**
	 * A null hierarchy becomes an empty one, so setTotals and the adapter never see null.
	 * setTotals runs after the assignment because it reads these totals.
	 */
	private void refresh(TransactionHierarchy transes) {
		this.transactions = transes == null ? 
				new TransactionHierarchy(new ArrayList<Transaction>(), new Amounts()) : transes;
		setTotals();
		adapter = new TransactionListAdapter(getActivity(),
				transactions);
		adapter.setReportViewType(this.reportViewType);
		
		// mMode is non-null only while the action mode is open, and in that case the new adapter
		// is re-marked with the saved row.
		if (mMode != null) {
			TransactionListAdapter.positionHolder pos = adapter.new positionHolder();
			pos.groupPos = this.pos;
			pos.childPos = -1;
			adapter.setEditingItem(pos);
		}
		
		// Keep the scroll position while swapping in the new adapter
		int index = list.getFirstVisiblePosition();
		// The offset of the first visible child is read before setAdapter, because a new adapter
		// resets the list to the top.
		View v = list.getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();		
		list.setAdapter(adapter);
		list.setSelectionFromTop(index, top);
	}
	
	/**
	 * Picks which total bars to show from reportType. For example, 0 shows income and expense, 1
	 * shows only expense, 2 only income, 9 the transfer total, and -1 hides both. Any other value
	 * leaves the bars as the layout defines them.
	 */
	private void setTotals() {
		TextView total1 = ((TextView) finalView.findViewById(R.id.txt_total_1));
		total1.setTypeface(Typefaces.get(getActivity(), "BTitrBd"));
		TextView total2 = ((TextView) finalView.findViewById(R.id.txt_total_2));
		total2.setTypeface(Typefaces.get(getActivity(), "BTitrBd"));
		
		switch (reportType) {
		case -1:
			total1.setVisibility(View.GONE);
			total2.setVisibility(View.GONE);
			break;
		case 0:
		case 10:
		case 11:
		case 18:
		case 19:
			total1.setBackgroundResource(R.color.income);
			total2.setBackgroundResource(R.color.expense);
			total1.setVisibility(View.VISIBLE);
			total2.setVisibility(View.VISIBLE);
			total1.setText(transactions.getTotals().income.getAmount());
			total2.setText(transactions.getTotals().expense.getAmount());
			break;
		case 1:
		case 3:
		case 5:
		case 7:
		case 12:
		case 14:
		case 16:
			total1.setBackgroundResource(R.color.expense);
			total1.setVisibility(View.VISIBLE);
			total2.setVisibility(View.GONE);
			total1.setText(transactions.getTotals().expense.getAmount());
			break;
		case 2:
		case 4:
		case 6:
		case 8:
		case 13:
		case 15:
		case 17:
			total1.setBackgroundResource(R.color.income);
			total1.setVisibility(View.VISIBLE);
			total2.setVisibility(View.GONE);
			total1.setText(transactions.getTotals().income.getAmount());
			break;
		case 9:
			total1.setBackgroundResource(R.drawable.main_color);
			total1.setVisibility(View.VISIBLE);
			total2.setVisibility(View.GONE);
			total1.setText(transactions.getTotals().transfer.getAmount());
			break;
		default:
			break;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Restart the action mode that was active before the activity was recreated
		if (isInActionMode) {
			mMode = getSherlockActivity().startActionMode(
					new AnActionModeOfEpicProportions());
		}
	}

	/**
	 * Callback for the long-press action mode; its three menu items each call the matching handler
	 * and share the adapter's editing item.
	 */
	private final class AnActionModeOfEpicProportions implements ActionMode.Callback {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			String mDelete = Locale.getString(getActivity(), R.string.delete);
			String mEdit = Locale.getString(getActivity(), R.string.edit);
			String mShare = Locale.getString(getActivity(), R.string.share);
			menu.add(mShare)
					.setIcon(R.drawable.ic_action_share)
					.setOnMenuItemClickListener(
							new MenuItem.OnMenuItemClickListener() {
								// Returning false lets the click go on to onActionItemClicked,
								// which closes the mode after the handler runs.
								public boolean onMenuItemClick(MenuItem item) {
									onItemShareClick();
									return false;
								}
							})
					.setShowAsAction(
							MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add(mDelete)
					.setIcon(R.drawable.ic_action_delete)
					.setOnMenuItemClickListener(
							new MenuItem.OnMenuItemClickListener() {
								public boolean onMenuItemClick(MenuItem item) {
									onItemDeleteClick();
									return false;
								}
							})
					.setShowAsAction(
							MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add(mEdit)
					.setIcon(R.drawable.ic_action_edit)
					.setOnMenuItemClickListener(
							new MenuItem.OnMenuItemClickListener() {
								public boolean onMenuItemClick(MenuItem item) {
									onItemEditClick();
									return false;
								}
							})
					.setShowAsAction(
							MenuItem.SHOW_AS_ACTION_ALWAYS);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			if (!item.toString().equals("Edit")) {
				if (!item.toString().equals("Delete")) {
					if (!item.toString().equals("Add sub-group")) {

					}
				}
			}
			// Any item click ends the mode and clears the flag, so only one action runs per long
			// press.
			mode.finish();
			isInActionMode = false;
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clears the row mark and mMode so that a later refresh does not re-mark the row after
			// the mode has ended.
			isInActionMode = false;
			adapter.setEditingItem(null);
			mMode = null;
		}
	}
}
