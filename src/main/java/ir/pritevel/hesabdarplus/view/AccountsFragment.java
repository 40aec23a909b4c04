/*
 * Shows a list of accounts passed in the fragment arguments and hands the chosen result back to
 * the hosting activity. In single mode a tapped account is returned. In batch mode several
 * accounts are checked and the whole Accounts object is returned. A long click opens an action
 * mode with delete and edit, and checking an item in batch mode opens one with a done action; both
 * use AccountActionMode and share the isInActionMode, mMode, pos and deselectAll fields. refresh
 * rebuilds the adapter and the total balance header from an Accounts object: searchAccount feeds
 * it a filtered copy, and cancelSearch restores the full list.
 */
package ir.pritevel.hesabdarplus.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import ir.pritevel.hesabdarplus.Locale;
import ir.pritevel.hesabdarplus.Price;
import ir.pritevel.hesabdarplus.R;
import ir.pritevel.hesabdarplus.Typefaces;
import ir.pritevel.hesabdarplus.Utils;
import ir.pritevel.hesabdarplus.app.AccountsActivity;
import ir.pritevel.hesabdarplus.app.FormActivity;
import ir.pritevel.hesabdarplus.content.Account;
import ir.pritevel.hesabdarplus.content.Accounts;
import ir.pritevel.hesabdarplus.content.Form;
import ir.pritevel.hesabdarplus.database.ORMAccount;
import ir.pritevel.hesabdarplus.internal.view.AccountsListAdapter;
import ir.pritevel.hesabdarplus.widget.MessageBox;
import ir.pritevel.hesabdarplus.widget.ToastBox;

import java.util.ArrayList;

public class AccountsFragment extends SherlockFragment 
{
	/**
	 * Replaced by a new instance on every refresh, so listeners must read this field rather than
	 * keep an earlier adapter.
	 */
	private AccountsListAdapter adapter;
	private ActionMode mMode;
	private View finalView;
	private ListView list;
	private ToastBox mToast;
	private Accounts accounts;
	private boolean isInActionMode; 
	/**
	 * Position of the row being edited, kept so refresh can reapply it to a freshly built adapter
	 * while the action mode is still open.
	 */
	private int pos;
	private boolean batchMode;
	private boolean withRoot;
	private boolean noAction;
	private boolean noEdit;
	/**
	 * Cleared only by the done action so that onDestroyActionMode keeps the checked items; that
	 * method then sets it back to true.
	 */
	private boolean deselectAll = true;
	
	public AccountsFragment()
	{
		super();
		// The instance and its fields live on across activity recreation, which onActivityCreated
		// relies on to reopen an action mode that was open.
		this.setRetainInstance(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		accounts = (Accounts) getArguments().getSerializable("Accounts");
		batchMode = getArguments().getBoolean("BatchMode", false);
		withRoot = getArguments().getBoolean("WithRoot", false);
		noAction = getArguments().getBoolean("NoAction", false);
		noEdit = getArguments().getBoolean("NoEdit", false);
		
		finalView = inflater.inflate(R.layout.accounts_fragment, null);
		list = (ListView) finalView.findViewById(R.id.list);
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> a, View v, int position, long id) 
			{
				if(!noAction)
				{
					// The batch flag was copied into the Accounts object by refresh from the
					// BatchMode argument.
					if(accounts.isBatchMode())
					{
						adapter.changeItemState(position);	
					}
					else
					{
						Intent data = new Intent();
						
						// With a root row, position 0 is not a real account, so a synthetic
						// all-accounts entry carrying the total balance is returned in its place.
						// Every other position indexes the adapter's current list, which may be a
						// search result.
						if( !(withRoot && position==0))
						{
							data.putExtra("Account", adapter.getAccounts().get(position));
						}
						else
						{
							/** Pass the all account instead */
							Account acc = new Account();
							acc.setName(Locale.getString(getActivity(), R.string.all_accounts));
							acc.setBalance(accounts.getTotalBalance());
							acc.setAllAccount(true);
							
							data.putExtra("Account", acc);
						}
						
						getActivity().setResult(Activity.RESULT_OK, data);
						getActivity().finish();
					}
				}
			}
		});

		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			public boolean onItemLongClick(AdapterView<?> arg0, View v, int position, long id) 
			{
				boolean consumed = true;

				// Any earlier toast is cancelled first so repeated long clicks don't queue
				// messages; the event is consumed.
				if(noEdit)
				{
					consumed = true;
					
					if(mToast != null)
						mToast.cancel();
					
					mToast = new ToastBox(getActivity(), Locale.getString(getActivity(), R.string.not_allowed_edit),  0);
					mToast.show();
						
				}
				else if(batchMode == true)
				{
					// Returning false leaves the long click unconsumed, so no action mode starts.
					consumed = false;
				}
				else if(withRoot && position == 0)
				{
					/** Don't make a context menu on first account - root account - because
					 * it does not make any sense.
					 */
					consumed = false;
				}
				else if(isInActionMode == true)
				{
					/** Bahaviour is not defined when we are editing an item and 
					 * then long clicked another item... just ignore the event.
					 */
					consumed = false;
				}
				else
				{
					// The position is stored both in the adapter, to mark the row, and in the pos
					// field, so refresh can restore it.
					AccountsListAdapter.positionHolder pos = adapter.new positionHolder();
					pos.position = position;
					AccountsFragment.this.pos = position;
					adapter.setEditingItem(pos);
					mMode = getSherlockActivity().startActionMode(new AccountActionMode());
					isInActionMode = true;
				}
						
				return consumed;
			}
		});
		
		refresh(accounts);
		
		return finalView;
	}
	
		
	/**
	 * item indexes the adapter's current list, not necessarily the full accounts list. The ORM
	 * result is returned as is; the caller treats a value above 0 as success and 0 as failure.
	 */
	private long deleteItem(int item)
	{
		Account acc = adapter.getAccounts().get(item);
		
		ORMAccount orm = new ORMAccount(getActivity().getApplicationContext(), null, acc);
		
		long result = orm.delete();
		
		return result;
	}
	
	/**
	 * The account is opened in FormActivity in update mode; this fragment does not refresh the
	 * list afterwards.
	 */
	private void onItemEditClick()
	{
		int item = adapter.getEditingItem();
		Account acc = adapter.getAccounts().get(item);
		
		Intent i = new Intent(getActivity().getApplicationContext(), FormActivity.class);
		i.putExtra("FormType", Form.FORM_NEW_ACCOUNT);
		i.putExtra("FormMode", Form.FORM_MODE_UPDATE);
		i.putExtra("Account", acc);
		
		startActivity(i);
	}
	
	private void onItemDeleteClick()
	{
		// Captured before the dialog shows because mode.finish runs right after this method
		// returns. onDestroyActionMode then clears the adapter's editing item before the user
		// answers.
		final int item = adapter.getEditingItem();
		
		MessageBox msgBox = new MessageBox(
				getActivity(), R.drawable.ic_action_delete, 
				Locale.getString(getActivity(),R.string.delete), 
				Locale.getString(getActivity(), R.string.account_delete), 
				MessageBox.MessageBoxButtons.YesNo, false,
				null);
		
		msgBox.setOnMessageBoxResultListener(new MessageBox.OnMessageBoxResultListener() {
			public void onMessageBoxResult(MessageBox.DialogResult result) 
			{
				if(result == MessageBox.DialogResult.Yes)
				{
					long deleteResult = deleteItem(item);
					
					if(deleteResult > 0)
					{
						// Success reloads through the host, so the host must be an
						// AccountsActivity. A negative result matches neither branch and shows
						// nothing.
						AccountsActivity activity = (AccountsActivity) getActivity();
						activity. refresh();
					}
					else if(deleteResult == 0)
					{
						MessageBox msg = new MessageBox(
								getActivity(), R.drawable.ic_action_info,
								Locale.getString(getActivity(), R.string.error),
								Locale.getString(getActivity(), R.string.delete_error),
								MessageBox.MessageBoxButtons.OK,
								true,
								new DialogInterface.OnCancelListener() 
								{
									public void onCancel(DialogInterface arg0) 
									{
									
									}
								}
						);
						msg.show();
					}
				}
			}
		});
		
		msgBox.setCritical();
		msgBox.show();
	}
	
	private void onBatchModeDoneClick()
	{
		// Returns the full accounts object, whose checked state records the selection.
		if(batchMode)
		{	
			Intent data = new Intent();
			data.putExtra("Accounts", accounts);
			
			getActivity().setResult(Activity.RESULT_OK, data);
			getActivity().finish();
		}
	}

	/**
	 * Refreshes the whole list
	 * 
	 * @param accounts Accounts object which to be used as source
	 */
	private void refresh(Accounts accounts)
	{
		// A null source becomes an empty list, so the adapter and the total balance header still
		// work.
		if(accounts == null)
			accounts = new Accounts(new ArrayList<Account>());
		
		accounts.setBatchMode(batchMode);
		
		// The root entry is added here, and the rest of the fragment treats it as row 0.
		if(batchMode || withRoot)
		{
			accounts.setRoot(Locale.getString(getActivity(), R.string.all_accounts));
		}
		
		// The header total comes from the given source, so during a search it shows the total of
		// the matching accounts only.
		setTotalBalance(accounts.getTotalBalance());
		adapter = new AccountsListAdapter(getActivity(), accounts);
		// The first state change opens the action mode; each change invalidates it so
		// onPrepareActionMode redraws the checked count or closes the mode.
		adapter.setOnItemStateChanged(new AccountsListAdapter.OnItemStateChangedListener() 
		{
			public void onItemStateChanged() 
			{
				if(isInActionMode == false)
				{
					mMode = getSherlockActivity().startActionMode(new AccountActionMode());
					isInActionMode = true;
				}
				mMode.invalidate();
			}
		});
		
		// A non-null mMode means an action mode is still open across this refresh, for example
		// after a search, so the new adapter needs the edited position.
		if(mMode != null)
		{
			/** Make sure to update the adapter's editing item to adjust
			 * the popup menu over the correct item */
			AccountsListAdapter.positionHolder pos = adapter.new positionHolder();
			pos.position = this.pos;
			adapter.setEditingItem(pos);
		}
		
		list.setAdapter(adapter);
	}
	
	public void searchAccount(String name)
	{
		ArrayList<Account> accs = new ArrayList<Account>();
		
		int i = 0;
		// Index 0 is the root row when present and is skipped. For example, with root, A and B,
		// only A and B are tested; refresh then adds a root to the filtered list again, so row 0
		// is still the root.
		if(batchMode || withRoot)
			i = 1;
		int count = accounts.size();
		for( ; i < count; i++)
		{
			if(Utils.containsString(accounts.get(i).getName(), name, false))
			{
				accs.add(accounts.get(i));
			}
		}
		
		Accounts as = new Accounts(accs);
		refresh(as);
	}
	
	public void cancelSearch()
	{
		refresh(accounts);
	}
	
	private void setTotalBalance(Price balance)
	{
		LinearLayout totalBalanceContainer = (LinearLayout)finalView.findViewById(R.id.total_balance);
		// Zero counts as non-negative and uses the income color.
		if(balance.isNegative())
		{
			totalBalanceContainer.setBackgroundColor(getResources().getColor(R.color.expense));
		}
		else
		{
			totalBalanceContainer.setBackgroundColor(getResources().getColor(R.color.income));
		}
		
		TextView balanceName = (TextView)finalView.findViewById(R.id.balance_name);
		balanceName.setTypeface(Typefaces.get(getActivity(), "BYekan"));
		balanceName.setText(Locale.getString(getActivity(), R.string.total_balance));
		
		TextView txtTotalBalance = (TextView)finalView.findViewById(R.id.txtBalance);
		txtTotalBalance.setTypeface(Typefaces.get(getActivity(), "BTitrBd"));
		txtTotalBalance.setText(balance.getAmount());
		
		TextView txtTotalBalanceUnit = (TextView)finalView.findViewById(R.id.balance_unit);
		txtTotalBalanceUnit.setTypeface(Typefaces.get(getActivity(), "BYekan"));
		txtTotalBalanceUnit.setText(Price.getGlobalUnit(getActivity()));
	}	
	
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Builds delete and edit actions outside batch mode, or a single done action in batch mode.
	 */
	private final class AccountActionMode implements ActionMode.Callback 
	{
		public boolean onCreateActionMode(ActionMode mode, Menu menu) 
		{
			if(batchMode == false)
			{
				String mDelete = Locale.getString(getActivity(), R.string.delete);
				String mEdit = Locale.getString(getActivity(), R.string.edit);
				
				menu.add(mDelete).setIcon(R.drawable.ic_action_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
				menu.add(mEdit).setIcon(R.drawable.ic_action_edit).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			}
			else
			{
				String mDone = Locale.getString(getActivity(), R.string.ok);
				menu.add(mDone).setIcon(R.drawable.ic_action_accept).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);					
			}
			
			return true;
		}

		public boolean onPrepareActionMode(ActionMode mode, Menu menu) 
		{
			int count = accounts.getCheckedItemsCount();
			
			// In batch mode, when the last checked item is cleared, the mode closes itself. The
			// destroy callback then resets the selection state.
			if(batchMode && count == 0)
			{
				/** Exit action mode */
				mode.finish();
			}
			else if(batchMode)
			{
				// The custom title shows the checked count next to a label, rebuilt on each
				// invalidate.
				View v = getActivity().getLayoutInflater().inflate(R.layout.title_layout, null);
				TextView title1 = (TextView)v.findViewById(R.id.txt1);
				TextView title2 = (TextView)v.findViewById(R.id.txt2);
				title2.setVisibility(View.VISIBLE);
				
				title1.setTypeface(Typefaces.get(getActivity(), "BYekan"));
				title2.setTypeface(Typefaces.get(getActivity(), "BYekan"));
			
				title1.setText(String.valueOf(count));
				title2.setText(Locale.getString(getActivity(), R.string.choice));
				
				mode.setCustomView(v);
			}
				
			
			return true;
		}

		public boolean onActionItemClicked(ActionMode mode, MenuItem item) 
		{
			String mDelete = Locale.getString(getActivity(), R.string.delete);
			String mEdit = Locale.getString(getActivity(), R.string.edit);
			// Menu items are added without ids, so the clicked item is told apart only by
			// comparing its title with these localized strings.
			String mDone = Locale.getString(getActivity(), R.string.ok);
			
			if(item.getTitle().toString().equals(mDelete))
				onItemDeleteClick();
			else if (item.getTitle().toString().equals(mEdit))
				onItemEditClick();
			else if(item.getTitle().toString().equals(mDone))
			{
				// Must be set before mode.finish below, which calls onDestroyActionMode and would
				// otherwise deselect the items being returned.
				deselectAll = false;
				onBatchModeDoneClick(); 
			}
			
			// The mode closes after any action, including delete, whose confirmation dialog is
			// still pending.
			mode.finish();
			isInActionMode = false;
			
			return true;
		}

		public void onDestroyActionMode(ActionMode mode) 
		{
			isInActionMode = false;
			// The editing mark is cleared, and checked items are cleared unless the done action
			// asked to keep them.
			adapter.setEditingItem(null);
			if(deselectAll)
				adapter.deselectAll();
			else
				deselectAll = true;
			mMode = null;
		}		
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// This is a reference comparison with the full list in accounts, so the action mode is
		// reopened only when the adapter was built from that same object.
		if(isInActionMode && adapter.getAccounts() == accounts)
		{
			mMode = getSherlockActivity().startActionMode(new AccountActionMode());
		}	
	}
}
