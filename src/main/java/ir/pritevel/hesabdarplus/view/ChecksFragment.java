/*
 * Shows a list of checks passed in the fragment arguments, together with a flag that says whether
 * the list is a full, database-backed view. Tapping a row shows the check's details, and a long
 * press opens an action mode with delete and edit. With the flag set, long press is refused, while
 * delete, collection, dishonor and undo go through ORMCheck and then ask the host ChecksActivity
 * to refresh. Without it, the list is changed in memory only. Edits go through FormActivity with
 * request code 100, and picking an account for a received check goes through AccountsActivity with
 * request code 200.
 */
package ir.pritevel.hesabdarplus.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import ir.pritevel.hesabdarplus.Locale;
import ir.pritevel.hesabdarplus.R;
import ir.pritevel.hesabdarplus.app.AccountsActivity;
import ir.pritevel.hesabdarplus.app.ChecksActivity;
import ir.pritevel.hesabdarplus.app.FormActivity;
import ir.pritevel.hesabdarplus.content.Account;
import ir.pritevel.hesabdarplus.content.Check;
import ir.pritevel.hesabdarplus.content.Checks;
import ir.pritevel.hesabdarplus.content.Form;
import ir.pritevel.hesabdarplus.database.ORMCheck;
import ir.pritevel.hesabdarplus.internal.view.ChecksListAdapter;
import ir.pritevel.hesabdarplus.internal.view.ChecksListAdapter.OnCheckButtonsClickListener;
import ir.pritevel.hesabdarplus.widget.MessageBox;
import ir.pritevel.hesabdarplus.widget.MessageBox.DialogResult;
import ir.pritevel.hesabdarplus.widget.MessageBox.MessageBoxButtons;
import ir.pritevel.hesabdarplus.widget.MessageBox.OnMessageBoxResultListener;
import ir.pritevel.hesabdarplus.widget.ToastBox;

public class ChecksFragment extends SherlockFragment {
	
	private ListView List;
	private View FinalView;
	private Checks Checks;
	private ChecksListAdapter adapter;
	/**
	 * Read from the arguments and false by default; when true, changes are written through
	 * ORMCheck rather than made only to the in-memory list.
	 */
	private boolean ChecksViewFull;
	private ActionMode mMode;
	private boolean isInActionMode;
	/**
	 * Position captured on long press; refresh re-selects it on each new adapter while an action
	 * mode is open.
	 */
	private int pos;
	/**
	 * Kept in a field because the edited check comes back later in onActivityResult, which writes
	 * it to this index.
	 */
	private int editingItem;
	/**
	 * Index of the received check that is waiting for an account to be picked.
	 */
	private int checkIndex;
	private ToastBox mToast;


	public ChecksFragment() {
		// The retained instance keeps isInActionMode and pos through configuration changes, so
		// onActivityCreated can reopen the action mode.
		setRetainInstance(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// getArguments() must not be null here; a null Checks is replaced with an empty list in
		// refresh.
		Checks = (Checks) getArguments().getSerializable("Checks");
		ChecksViewFull = getArguments().getBoolean("ChecksViewFull", false);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		
		FinalView = inflater.inflate(R.layout.accounts_fragment, null);
		List = (ListView) FinalView.findViewById(R.id.list);

		List.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {

				Check c = Checks.get(position);

					MessageBox Msg = new MessageBox(getActivity(),
							R.drawable.ic_action_cheque, c.getType(getActivity()),
							c.toString(getActivity()), MessageBoxButtons.OK,
							true, new OnCancelListener() {

								@Override
								public void onCancel(DialogInterface dialog) {

								}

							});

					Msg.show();

			}

		});
		
		
		// Only one row can be selected at a time; a long press while an action mode is open
		// returns false.
		List.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v,
					int position, long id) {

				final boolean[] valReturn = { false };

				if (Checks.checksViewFull) {
					if(mToast != null)
						mToast.cancel();
					mToast = new ToastBox(ChecksFragment.this.getActivity(),
							Locale.getString(getActivity(),R.string.not_allowed_edit_for_check),
							Toast.LENGTH_SHORT);
					mToast.show();
					valReturn[0] = true;
				} else {
					if (!isInActionMode) {
						
						// positionHolder is an inner class of the adapter, so it has to be built
						// from an adapter instance.
						ChecksListAdapter.positionHolder holder = adapter.new positionHolder();
						holder.position = position;
						pos = position;
						adapter.setEditingItem(holder);

						mMode = getSherlockActivity().startActionMode(
								new AccountActionMode());

						isInActionMode = true;
						valReturn[0] = true;

					}
				}
				
				// Returning true consumes the long press; false lets the item click handler run as
				// well.
				return valReturn[0];
			}
		});
		
		refresh(Checks);
		
		return FinalView;
	}
	
	/**
	 * Returns -1 in the in-memory branch without touching the database; in the full view it
	 * returns orm.delete(), which callers treat as success when positive and as failure when zero.
	 */
	private long deleteItem(int item) {
		long deleteResult = -1;
		
		if (ChecksViewFull) {
			Check c = Checks.get(item);
			ORMCheck orm = new ORMCheck(getActivity().getApplicationContext()
					, null, c);
			deleteResult = orm.delete();

		}
		
		else {
			Checks.remove(item);
			adapter.notifyDataSetChanged();
		}
		
		return deleteResult;
	}
	
	private void onItemEditClick() {

		// Read before the action mode finishes, because onDestroyActionMode clears the adapter's
		// selection.
		editingItem = adapter.getEditingItem();
			
		Check c;
		c = Checks.get(editingItem);
		if (ChecksViewFull)
			c.setSave(true);
			
		Intent i = new Intent(getActivity().getApplicationContext(),
					FormActivity.class);
		i.putExtra("FormType", Form.FORM_NEW_CHECK);
		i.putExtra("FormMode", Form.FORM_MODE_UPDATE);
	
		i.putExtra("Check", c);
			
		// Request code 100 is matched in onActivityResult to write the edited check back.
		startActivityForResult(i, 100);

	}

	private void onItemDeleteClick() {
		
		final int item;
		// Final so the confirmation listener below can capture it.
		item = adapter.getEditingItem();

		// In-memory lists delete at once, with no confirmation.
		if (ChecksViewFull == false) {
			deleteItem(item);
		}

		else {

			MessageBox msgBox = new MessageBox(getActivity(),
					R.drawable.ic_action_delete,
					Locale.getString(getActivity(),R.string.delete),
					Locale.getString(getActivity(),R.string.check_delete),
					MessageBoxButtons.YesNo, false, null);

			msgBox.setOnMessageBoxResultListener(new OnMessageBoxResultListener() {

				@Override
				public void onMessageBoxResult(DialogResult result) {
					if (result == DialogResult.Yes) {
						
						
						long deleteResult = deleteItem(item);

						// For example, a delete result of 1 refreshes the host, 0 shows an error,
						// and a negative value does neither.
						if (deleteResult > 0) {
							// Assumes the host activity is a ChecksActivity; any other host makes
							// this cast throw.
							ChecksActivity activity = (ChecksActivity) getActivity();
							activity.refresh();
						} else if (deleteResult == 0) {
							MessageBox msg = new MessageBox(getActivity(),
									R.drawable.ic_action_info,
									Locale.getString(getActivity(),R.string.error),
									Locale.getString(getActivity(),R.string.delete_error),
									MessageBoxButtons.OK, true,
									new OnCancelListener() {

										@Override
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
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK) {
			
			if (requestCode == 100) {
	
				// Assumes data is not null whenever the result is RESULT_OK.
				Bundle b = data.getBundleExtra("Bundle");
				Check check = Check.getFromForm(b);
				
				// Replaces the check in place at the index saved when editing started.
				Checks.set(editingItem, check);
				adapter.notifyDataSetChanged();
					
			}
			
			else if (requestCode == 200) {
				// The picked account is set on the stored check before it is marked done, and then
				// the host reloads.
				Account acc = (Account) data.getExtras().getSerializable("Account");
				Check c = Checks.get(checkIndex);
				c.setAccount(acc);
				ORMCheck orm = new ORMCheck(getActivity().getApplicationContext(), null, c);
				orm.insertDone();
				
				ChecksActivity activity = (ChecksActivity) getActivity();
				activity.refresh();
			}
		}
	}

	
	/**
	 * Builds a new adapter on each call, so the listeners and the selection have to be set up
	 * again here.
	 */
	private void refresh(Checks newChecks) {
	
		if (newChecks == null) {
			Checks = new Checks();
		}
		
		else {
			Checks = newChecks;
		}
		
		
		// Copies the flag onto the list so the long-press handler and the adapter can read it.
		Checks.checksViewFull = ChecksViewFull;
		adapter = new ChecksListAdapter(getActivity(), Checks);
		
		adapter.setOnCheckButtonsClickListener(new OnCheckButtonsClickListener() {
			
			@Override
			public void OnCheckUndoClick(int position) {
				Check c = Checks.get(position);
				ORMCheck orm = new ORMCheck(getActivity().getApplicationContext(), null, c);
				orm.unDone();
				ChecksActivity activity = (ChecksActivity) getActivity();
				activity.refresh();
			}
			
			@Override
			public void OnCheckButtonsClick(int position, View v) {
				Check c = Checks.get(position);
				
				TextView btn = (TextView)v;
				String text = btn.getText().toString();
				// The action is picked by comparing the button label with localized strings, so
				// those labels must match exactly.
				if (text.equals(Locale.getString(getActivity(), R.string.check_collection))) {
					// A received check needs an account chosen first, so it waits for request 200;
					// a paid check is marked done at once.
					if (c.getType() == Check.CHECK_RECEIVE) {
						checkIndex = position;
						Intent i = new Intent(getActivity().getApplicationContext(), AccountsActivity.class);
						startActivityForResult(i, 200);
					}
					else if (c.getType() == Check.CHECK_PAY) {
						ORMCheck orm = new ORMCheck(getActivity().getApplicationContext(), null, c);
						orm.insertDone();
						
						ChecksActivity activity = (ChecksActivity) getActivity();
						activity.refresh();
					}
				}
				
				else if (text.equals(Locale.getString(getActivity(), R.string.check_dishonor))) {
					ORMCheck orm = new ORMCheck(getActivity().getApplicationContext(), null, c);
					orm.insertDishonored();
					ChecksActivity activity = (ChecksActivity) getActivity();
					activity.refresh();
				}
				
			}
		});
		
		// A non-null mMode means an action mode is still open, so the previous selection is
		// applied to the new adapter.
		if (mMode != null) {
			ChecksListAdapter.positionHolder holder = adapter.new positionHolder();
			holder.position = pos;
			adapter.setEditingItem(holder);
		}
		

		
		List.setAdapter(adapter);
		
	}
	
	/**
	 * Needs onCreateView to have run first, since it uses the adapter; the change is made to the
	 * list in memory only.
	 */
	public void addCheck(Check check) {
		Checks.add(check);
		adapter.notifyDataSetChanged();
	
	}
	
	public Checks getChecks() {
		return Checks;
	}
	
	/**
	 * Menu items carry no ids, so clicks are told apart by their localized titles.
	 */
	private final class AccountActionMode implements ActionMode.Callback {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			
			String mDelete = Locale.getString(getActivity(),R.string.delete);
			String mEdit = Locale.getString(getActivity(),R.string.edit);
			
			menu.add(mDelete).setIcon(R.drawable.ic_action_delete)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT
							| MenuItem.SHOW_AS_ACTION_ALWAYS);

			menu.add(mEdit).setIcon(R.drawable.ic_action_edit)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT
							| MenuItem.SHOW_AS_ACTION_ALWAYS);

			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			
			String mDelete = Locale.getString(getActivity(),R.string.delete);
			String mEdit = Locale.getString(getActivity(),R.string.edit);
			
			if (item.getTitle().toString().equals(mDelete))
				onItemDeleteClick();

			else if (item.getTitle().toString().equals(mEdit))
				onItemEditClick();
			

			// Finishing the mode calls onDestroyActionMode, which clears the selection, so the
			// handlers above read it first.
			mode.finish();
			isInActionMode = false;
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			
			isInActionMode = false;
			
			// Removes the selection highlight from the list rows.
			adapter.setEditingItem(null);
			mMode = null;

		}

	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Reopens an action mode that was open before the activity was recreated, relying on the
		// retained instance.
		if (isInActionMode == true)
			mMode = getSherlockActivity().startActionMode(
					new AccountActionMode());
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		
	}
	
	@Override
	public void onDetach() {
		
		super.onDetach();
		
		// Stops the adapter's running animations when the fragment leaves its activity; adapter is
		// null if no view was ever created.
		if (adapter != null)
			adapter.cancelAllAnim();
		
	}



}
