/*
 * A fragment that shows a form as a list of items and lets the user fill each item in. The chosen
 * object for each item is kept in the arguments Bundle under the key String.valueOf(position),
 * while the Form holds the text the list shows. A tap either goes to a registered listener or, by
 * item type, starts a picker activity or opens a dialog. Activity results come back with the item
 * position as the request code, and dialog callbacks write to both Bundle and Form. onResume
 * checks stored accounts, persons, categories and checks against the database when flags are set.
 * Because the instance is retained, open dialogs are dismissed on detach with their content saved,
 * then reopened in onActivityCreated.
 */
package ir.pritevel.hesabdarplus.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ir.pritevel.hesabdarplus.Const;
import ir.pritevel.hesabdarplus.Locale;
import ir.pritevel.hesabdarplus.PersianCalendar;
import ir.pritevel.hesabdarplus.Price;
import ir.pritevel.hesabdarplus.R;
import ir.pritevel.hesabdarplus.Typefaces;
import ir.pritevel.hesabdarplus.Utils;
import ir.pritevel.hesabdarplus.app.AccountsActivity;
import ir.pritevel.hesabdarplus.app.CategoriesActivity;
import ir.pritevel.hesabdarplus.app.ChecksActivity;
import ir.pritevel.hesabdarplus.app.NumericKeyboardActivity;
import ir.pritevel.hesabdarplus.app.PersonsActivity;
import ir.pritevel.hesabdarplus.content.Account;
import ir.pritevel.hesabdarplus.content.Accounts;
import ir.pritevel.hesabdarplus.content.Category;
import ir.pritevel.hesabdarplus.content.CategoryHierarchy;
import ir.pritevel.hesabdarplus.content.Checks;
import ir.pritevel.hesabdarplus.content.Form;
import ir.pritevel.hesabdarplus.content.FormBuilder;
import ir.pritevel.hesabdarplus.content.Person;
import ir.pritevel.hesabdarplus.content.Persons;
import ir.pritevel.hesabdarplus.content.Report;
import ir.pritevel.hesabdarplus.content.Transaction;
import ir.pritevel.hesabdarplus.database.HesabdarDatabase;
import ir.pritevel.hesabdarplus.database.ORMAccount;
import ir.pritevel.hesabdarplus.database.ORMCategory;
import ir.pritevel.hesabdarplus.database.ORMPerson;
import ir.pritevel.hesabdarplus.internal.view.FormListAdapter;
import ir.pritevel.hesabdarplus.widget.DatePicker;
import ir.pritevel.hesabdarplus.widget.InputBox;
import ir.pritevel.hesabdarplus.widget.ListDialog;
import ir.pritevel.hesabdarplus.widget.NotePad;

import java.util.ArrayList;

public class FormFragment extends Fragment
{
	Form form;
	View finalView;
	ListView list;
	FormListAdapter adapter;

	/**
	 * Each dialog has a matching content field that holds what it showed when the fragment
	 * detached; null, or -1 for the list, means it was not showing.
	 */
	private NotePad note;
	private String notePadContent;

	private DatePicker datePicker;
	private PersianCalendar datePickerContent;

	private InputBox input;
	private String inputBoxContent;

	private ListDialog lst;
	private int listDialogContent;

	/**
	 * The fragment's arguments, which getFormBundle exposes. Position keys hold each item's value
	 * (an int for list items), and the "Transaction" key holds the transaction being edited.
	 */
	private Bundle bundle;
	/**
	 * Stays -1 unless onCreateView finds one of the four transaction types that get a total bar,
	 * which also keeps the total updates in onActivityResult switched off.
	 */
	private int transactionType = -1;
	/**
	 * Position of the item whose dialog was opened last, so onActivityCreated can reopen that
	 * dialog on the same item.
	 */
	private int lastPosition;
	/**
	 * Three total slots: 0 is the account amount, 1 the checks amount, and 2 the person amount, or
	 * the interest for debit and credit. It is null until the total bar is first set up and, being
	 * retained, survives view recreation.
	 */
	private Price[] tot;
	private TextView totalAmount, totalUnit;
	/**
	 * When set, this listener replaces all of the default per-type handling in onFormItemClick.
	 */
	private OnFormItemClickListener onFormItemClickListener;
	/**
	 * Set just before initListDialog: true for type 9 items, which store a bit mask of checked
	 * entries, and false for type 7, which store one index.
	 */
	private boolean isMultiSelect;

	/**
	 * Callback that receives the tapped item position instead of the fragment's own handling.
	 */
	public static interface OnFormItemClickListener
	{
		public void onFormItemClick(int position);
	}

	public void setOnFormItemClickListener(OnFormItemClickListener l)
	{
		onFormItemClickListener = l;
	}
	
	/**
	 * Retaining the instance keeps the form, dialogs, totals and saved dialog content across
	 * activity recreation, which onDetach and onActivityCreated rely on.
	 */
	public FormFragment()
	{
		setRetainInstance(true);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		// Each of the three blocks runs only when its flag 5 is set, and clears that flag at the
		// end, so later resumes skip the database queries until the flag is set again.
		if (HesabdarDatabase.getFlag(HesabdarDatabase.Flag.Account, 5))
		{
			int count = form.getSize();
			int i;
			for (i = 0; i < count; i++)
			{
				// A batch item holds a whole selection, not one account.
				if (form.getItemType(i) == 1 && !form.getBatchModeItems().get(i))
				{
					// The stored account is looked up again with its own data; a null select
					// result is treated as deleted, and a changed name as edited.
					Account account = (Account) bundle.getSerializable(String.valueOf(i));
					if (account == null)
						continue;
					ORMAccount orm = new ORMAccount(getActivity(), null, account);
					Account acc = orm.select();
					if (acc == null)
					{
						// account deleted
						bundle.putSerializable(String.valueOf(i), null);
						form.setValue(i, (String) null);
						adapter.notifyDataSetChanged();
					} else if (!account.toString().equals(acc.getName()))
					{
						// account edited
						bundle.putSerializable(String.valueOf(i), acc);
						form.setValue(i, acc.getName());
						adapter.notifyDataSetChanged();
					}
				}
			}
			// A second pass drops any check whose account no longer exists.
			for (i = 0; i < count; i++)
			{
				if (form.getItemType(i) == 5)
				{
					Checks checks = (Checks) bundle.getSerializable(String.valueOf(i));
					if (checks == null)
						continue;
					int ch = checks.getCount();
					for (int k = 0; k < ch; k++)
					{
						if (checks.get(k).getAccount() != null)
						{
							Account account = checks.get(k).getAccount();
							ORMAccount orm = new ORMAccount(getActivity(), null, account);
							Account acc = orm.select();
							if (acc == null)
							{
								// check account deleted
								checks.checks.remove(k);
								ch = checks.getCount();
								// Re-reading the count and stepping k back makes the loop look
								// again at the check that shifted into slot k. For example, with
								// checks a, b, c and b deleted, k=1 removes b, ch becomes 2, and
								// the loop then reaches c at index 1.
								k--;
							}
						}
					}
					// The pruned list is put back and the shown total recomputed even when nothing
					// was removed, in the total bar too when it is shown.
					bundle.putSerializable(String.valueOf(i), checks);
					Price totalPrice = checks.getTotalPrice();
					form.setValue(i, Price.getGlobalUnit(getActivity()), totalPrice.getAmount());
					// tot is non-null only once the total bar has been set up, so the total is
					// refreshed only where it is shown.
					if (tot != null)
					{
						tot[1] = totalPrice;
						setTotal();
					}
					adapter.notifyDataSetChanged();
				}
			}

			HesabdarDatabase.setFlag(HesabdarDatabase.Flag.Account, 5, false);
		}
		
		// Mirrors the account block for persons, including pruning checks whose person no longer
		// exists.
		if (HesabdarDatabase.getFlag(HesabdarDatabase.Flag.Person, 5))
		{
			int count = form.getSize();
			int i;
			for (i = 0; i < count; i++)
			{
				if (form.getItemType(i) == 2 && !form.getBatchModeItems().get(i))
				{
					Person person = (Person) bundle.getSerializable(String.valueOf(i));
					if (person == null)
						continue;
					ORMPerson orm = new ORMPerson(getActivity(), null, person);
					Person per = orm.select();
					if (per == null)
					{
						// person deleted
						bundle.putSerializable(String.valueOf(i), null);
						form.setValue(i, (String) null);
						adapter.notifyDataSetChanged();
					} else if (!person.toString().equals(per.getName()))
					{
						// person edited
						bundle.putSerializable(String.valueOf(i), per);
						form.setValue(i, per.getName());
						adapter.notifyDataSetChanged();
					}
				}
			}
			for (i = 0; i < count; i++)
			{
				if (form.getItemType(i) == 5)
				{
					Checks checks = (Checks) bundle.getSerializable(String.valueOf(i));
					if (checks == null)
						continue;
					int c = checks.getCount();
					for (int k = 0; k < c; k++)
					{
						if (checks.get(k).getPerson() != null)
						{
							Person person = checks.get(k).getPerson();
							ORMPerson orm = new ORMPerson(getActivity(), null, person);
							Person per = orm.select();
							if (per == null)
							{
								// check person deleted
								checks.checks.remove(k);
								c = checks.getCount();
								k--;
							}
						}
					}
					bundle.putSerializable(String.valueOf(i), checks);
					Price totalPrice = checks.getTotalPrice();
					form.setValue(i, Price.getGlobalUnit(getActivity()), totalPrice.getAmount());
					if (tot != null)
					{
						tot[1] = totalPrice;
						setTotal();
					}
					adapter.notifyDataSetChanged();
				}
			}
			HesabdarDatabase.setFlag(HesabdarDatabase.Flag.Person, 5, false);
		}
		
		// Categories are compared by toString on both sides because that string is also what the
		// item displays.
		if (HesabdarDatabase.getFlag(HesabdarDatabase.Flag.Category, 5))
		{
			int count = form.getSize();
			for (int i = 0; i < count; i++)
			{
				if (form.getItemType(i) == 3 && !form.getBatchModeItems().get(i))
				{
					Category category = (Category) bundle.getSerializable(String.valueOf(i));
					if (category == null)
						continue;
					ORMCategory orm = new ORMCategory(getActivity(), null, category);
					Category cat = orm.select();
					if (cat == null)
					{
						// category deleted
						bundle.putSerializable(String.valueOf(i), null);
						form.setValue(i, (String) null);
						adapter.notifyDataSetChanged();
					} else if (!category.toString().equals(cat.toString()))
					{
						// category edited
						bundle.putSerializable(String.valueOf(i), cat);
						form.setValue(i, cat.toString());
						adapter.notifyDataSetChanged();
					}
				}
			}

			HesabdarDatabase.setFlag(HesabdarDatabase.Flag.Category, 5, false);
		}
	}

	/**
	 * Any dialog still showing has its content saved and is dismissed; otherwise its content field
	 * is reset so an old value cannot reopen it later.
	 */
	@Override
	public void onDetach()
	{
		super.onDetach();

		if (note != null && note.isShowing())
		{
			notePadContent = note.getContent();
			note.dismiss();
		} else
			notePadContent = null;

		if (datePicker != null && datePicker.isShowing())
		{
			datePickerContent = datePicker.getContent();
			datePicker.dismiss();
		} else
			datePickerContent = null;

		if (input != null && input.isShowing())
		{
			inputBoxContent = input.getContent();
			input.dismiss();
		} else
			inputBoxContent = null;

		if (lst != null && lst.isShowing())
		{
			listDialogContent = lst.getContent();
			lst.dismiss();
		} else
			listDialogContent = -1;

	}

	/**
	 * At most one dialog is reopened, the first match in the order note, date, input, list, always
	 * at lastPosition.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		if (note != null && notePadContent != null)
		{
			initNotePad(lastPosition, notePadContent);
		} else if (datePicker != null && datePickerContent != null)
		{
			initDatePicker(lastPosition, datePickerContent);
		} else if (input != null && inputBoxContent != null)
		{
			initInputBox(lastPosition, inputBoxContent);
		} else if (lst != null && listDialogContent > -1)
		{
			initListDialog(lastPosition);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Form and Bundle are read from the arguments on every view creation, so values set before
		// a rotation are seen again here.
		form = (Form) getArguments().getSerializable("Form");
		bundle = getArguments();
		finalView = inflater.inflate(R.layout.form_fragment, null);
		finalView.setBackgroundResource(R.drawable.pattern_paper_bitmap);
		View colorBar = finalView.findViewById(R.id.color_bar);
		colorBar.setBackgroundResource(form.getColorRes());
		
		// Only for a new form of type 12 in mode 200. The last account and person are each looked
		// up at most once, then reused for every matching item. An id of 0 or less is not
		// preselected, and an item that already holds a value, as a retained form does after a
		// rotation, keeps it.
		if (Const.hesabdarMode == Const.HESABDAR_SIMPLE_MODE && form.getType() == Form.FORM_NEW_TRANSACTION && form.getMode() == Form.FORM_MODE_NEW)
		{
			// preselect the last used account and person
			int count = form.getSize();
			Account acc = null;
			Person per = null;
			for(int i = 0; i < count; i++)
			{
				if (form.getItemType(i) == 1 && bundle.getSerializable(String.valueOf(i)) == null)
				{
					if (acc == null)
				    	acc = Account.getLastAccount(getActivity());
					if (acc != null && acc.getId() > 0)
					{
						bundle.putSerializable(String.valueOf(i), acc);
						form.setValue(i, acc.getName());
					}
				} else if (form.getItemType(i) == 2 && bundle.getSerializable(String.valueOf(i)) == null)
				{
					if (per == null)
						per = Person.getLastPerson(getActivity());
					if (per != null && per.getId() > 0)
					{
						bundle.putSerializable(String.valueOf(i), per);
						form.setValue(i, per.getName());
					}
				}
			}
		}
		
		// Outside simple mode, a new expense, income, credit or debit transaction shows a total
		// bar in place of the colour bar.
		if (Const.hesabdarMode != Const.HESABDAR_SIMPLE_MODE && form.getType() == Form.FORM_NEW_TRANSACTION)
		{
			Transaction t = (Transaction) bundle.getSerializable("Transaction");
			if (t.type == Transaction.TRANSACTION_EXPENSE || t.type == Transaction.TRANSACTION_INCOME || t.type == Transaction.TRANSACTION_CREDIT || t.type == Transaction.TRANSACTION_DEBIT )
			{
				transactionType = t.type;

				LinearLayout total = (LinearLayout) finalView.findViewById(R.id.total);
				total.setVisibility(View.VISIBLE);
				colorBar.setVisibility(View.GONE);
				TextView totalName = (TextView) finalView.findViewById(R.id.total_name);
				totalName.setTypeface(Typefaces.get(getActivity(), "BYekan"));
				totalName.setText(Locale.getString(getActivity(), R.string.total_amount));
				totalAmount = (TextView) finalView.findViewById(R.id.total_amount);
				totalAmount.setTypeface(Typefaces.get(getActivity(), "BTitrBd"));
				totalUnit = (TextView) finalView.findViewById(R.id.total_unit);
				totalUnit.setTypeface(Typefaces.get(getActivity(), "BYekan"));
				totalUnit.setText(Price.getGlobalUnit(getActivity()));

				// Expense and credit get the expense colour; income and debit get the income
				// colour.
				if (t.type == Transaction.TRANSACTION_EXPENSE || t.type == Transaction.TRANSACTION_CREDIT)
					total.setBackgroundColor(getResources().getColor(R.color.expense));
				else
					total.setBackgroundColor(getResources().getColor(R.color.income));
				// On first creation the slots are filled from the transaction; after recreation
				// the retained slots are only displayed again.
				if (tot == null)
					setTotal(t);
				else
					setTotal();
			}
		}
		list = (ListView) finalView.findViewById(R.id.list);


		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				onFormItemClick(position);
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id)
			{
				// Returning false leaves long presses unconsumed, so nothing happens on them here.
				return false;
			}
		});
		
		// A new adapter is needed because the ListView is new each time the view is inflated.
		refresh();
		
		return finalView;
	}
	
	/**
	 * Builds the adapter for the current form and wires the clear button of each item.
	 */
	private void refresh()
	{
		adapter = new FormListAdapter(getActivity(), form);
		adapter.setOnClearClickListener(new FormListAdapter.OnClearClickListener()
		{
			
			@Override
			public void onClearClick(int position)
			{
				// Type 9 items store an int bit mask, so clearing sets it to 0 (nothing checked);
				// all other items store an object, which is set to null.
				if (form.getItemType(position) == 9)
					bundle.putInt(String.valueOf(position), 0);
				else
					bundle.putSerializable(String.valueOf(position), null);
				form.setValue(position, (String)null);
				adapter.notifyDataSetChanged();
			}
		});
		list.setAdapter(adapter);
	}

	/**
	 * Creates three zero slots on first use, then overwrites them from the transaction's amounts
	 * before redisplaying.
	 */
	private void setTotal(Transaction t)
	{
		if (tot == null)
		{
			tot = new Price[3];
			tot[0] = new Price(0, Price.theUnit);
			tot[1] = new Price(0, Price.theUnit);
			tot[2] = new Price(0, Price.theUnit);
		}
		if (transactionType == Transaction.TRANSACTION_DEBIT || transactionType == Transaction.TRANSACTION_CREDIT)
		{
			tot[0] = t.getAccountAmount();
			tot[1] = t.getChecksAmount();
			tot[2] = t.getInterest();
		} else
		{
			tot[0] = t.getAccountAmount();
			tot[1] = t.getChecksAmount();
			tot[2] = t.getPersonAmount();
		}
		setTotal();
	}

	/**
	 * For debit and credit, account plus checks is shown, with the interest appended after " + "
	 * when it is not zero. For example, 1000 and 500 with interest 50 shows the sum 1500, then " +
	 * ", then 50. Any other type shows the sum of all three slots.
	 */
	private void setTotal()
	{
		if (transactionType == Transaction.TRANSACTION_DEBIT || transactionType == Transaction.TRANSACTION_CREDIT)
		{
			Price p = tot[0].add(tot[1]);
			if (tot[2].isZero())
				totalAmount.setText(p.getAmount());
			else
				totalAmount.setText(p.getAmount() + " + " + tot[2].getAmount());
		} else
		{
			Price p = new Price(0, Price.theUnit);
			int count = tot.length;
			for (int i = 0; i < count; i++)
				p = p.add(tot[i]);
			totalAmount.setText(p.getAmount());
		}
	}

	public Bundle getFormBundle()
	{
		return bundle;
	}

	/**
	 * Forwards the given item positions to the adapter, which marks those items.
	 */
	public void showWarning(int... item)
	{
		adapter.showWarning(item);
	}

	/**
	 * Picker activities are started with the item position as the request code, so
	 * onActivityResult can map each result back to its item.
	 */
	private void onFormItemClick(int position)
	{
		if (onFormItemClickListener != null)
			onFormItemClickListener.onFormItemClick(position);
		else
		{
			switch (form.getItemType(position))
			{
			// Amount item: the numeric keyboard returns its text under "Value".
			case 0:

				Intent intent0 = new Intent(getActivity(), NumericKeyboardActivity.class);
				startActivityForResult(intent0, position);

				break;
			// In batch mode the current Accounts selection is passed in so the picker can start
			// from it; editing is turned off in both modes.
			case 1:
				boolean batchMode1 = form.getBatchModeItems().get(position);
				Intent intent1 = new Intent(getActivity(), AccountsActivity.class);
				intent1.putExtra("BatchMode", batchMode1);
				intent1.putExtra("NoEdit", true);
				if (batchMode1)
				{
					Accounts accs = (Accounts) bundle.getSerializable(String.valueOf(position));
					intent1.putExtra("Accounts", accs);
				}

				startActivityForResult(intent1, position);

				break;
			case 2:

				boolean batchMode2 = form.getBatchModeItems().get(position);
				Intent intent2 = new Intent(getActivity(), PersonsActivity.class);
				intent2.putExtra("BatchMode", batchMode2);
				intent2.putExtra("NoEdit", true);
				if (batchMode2)
				{
					Persons pers = (Persons) bundle.getSerializable(String.valueOf(position));
					intent2.putExtra("Persons", pers);
				}

				startActivityForResult(intent2, position);

				break;
			// The category type comes from the transaction or, for a report form, from the report
			// type chosen at item 1. Report code 1 maps to 0, 2 to 1, 3 or 5 to 5, and 4 or 6 to
			// 4; anything else keeps -1. For example, an index whose report code is 5 opens
			// categories of type 5.
			case 3:
				int type = -1;
				if (form.getType() == Form.FORM_NEW_TRANSACTION)
				{
					Transaction t = (Transaction) bundle.getSerializable("Transaction");
					type = t.type;
				} else if (form.getType() == Form.FORM_NEW_REPORT)
				{
					int typeIndex = bundle.getInt(String.valueOf(1)); // 1 for type of report in Report Form
					int c = Report.getFormReportTypeByIndex(typeIndex);
					if (c == 1)
						type = 0;
					else if (c == 2)
						type = 1;
					else if (c == 3 || c == 5)
						type = 5;
					else if (c == 4 || c == 6)
						type = 4;
				}

				boolean batchMode3 = form.getBatchModeItems().get(position);
				Intent intent3 = new Intent(getActivity(), CategoriesActivity.class);
				intent3.putExtra("BatchMode", batchMode3);
				intent3.putExtra("CategoryType", type);
				if (batchMode3)
				{
					CategoryHierarchy cats = (CategoryHierarchy) bundle.getSerializable(String.valueOf(position));
					intent3.putExtra("Categories", cats);
				}

				startActivityForResult(intent3, position);

				break;
			case 4:
				lastPosition = position;
				PersianCalendar date = (PersianCalendar) bundle.getSerializable(String.valueOf(position));
				initDatePicker(position, date);

				break;
			// For debit and credit, the person at item 2 must be chosen first. Without it, item 2
			// is marked and the checks screen is not opened; with it, the transaction sent along
			// carries that person.
			case 5:

				Checks checks = (Checks) bundle.getSerializable(String.valueOf(position));

				Transaction t = (Transaction) bundle.getSerializable("Transaction");
				if (t.type == Transaction.TRANSACTION_DEBIT || t.type == Transaction.TRANSACTION_CREDIT)
				{
					Person p = (Person) bundle.getSerializable(String.valueOf(2));
					if (p == null)
					{
						showWarning(2);
						break;
					} else
						t.person = p;
				}

				Intent intent5 = new Intent(getActivity(), ChecksActivity.class);
				intent5.putExtra("Checks", checks);
				intent5.putExtra("Transaction", t);
				intent5.putExtra("ChecksViewFull", false);
				startActivityForResult(intent5, position);

				break;
			case 6:
				// Dialog-based items record lastPosition so the dialog can be rebuilt on the same
				// item after recreation.
				lastPosition = position;
				String value = (String) bundle.getSerializable(String.valueOf(position));
				initInputBox(position, value);

				break;
			case 9:
				lastPosition = position;
				isMultiSelect = true;
				initListDialog(position);

				break;
			case 7:
				lastPosition = position;
				isMultiSelect = false;
				initListDialog(position);

				break;
			case 8:
				lastPosition = position;
				String desc = (String) bundle.getSerializable(String.valueOf(position));
				initNotePad(position, desc);

				break;
			}
		}
	}

	/**
	 * Only RESULT_OK (-1) results are applied; a cancelled picker leaves the item as it was.
	 */
	@Override
	public void onActivityResult(final int position, int resultCode, Intent data)
	{
		super.onActivityResult(position, resultCode, data);
		if (resultCode == -1)
		{
			switch (form.getItemType(position))
			{
			case 1:
				if (form.getBatchModeItems().get(position))
				{
					// In batch mode checkedIds is cleared before the selection is stored, and the
					// item shows its short string.
					Accounts accounts = (Accounts) data.getExtras().getSerializable("Accounts");
					accounts.checkedIds = null;
					bundle.putSerializable(String.valueOf(position), accounts);
					form.setValue(position, accounts.getShortString(getActivity()));
				} else
				{
					Account account = (Account) data.getExtras().getSerializable("Account");
					bundle.putSerializable(String.valueOf(position), account);
					form.setValue(position, account.getName());
				}

				adapter.notifyDataSetChanged();

				break;
			// A null Checks result clears the item and zeroes the checks slot of the total;
			// otherwise the total price becomes both the item text and slot 1.
			case 5:

				Checks checks = (Checks) data.getExtras().getSerializable("Checks");
				if (checks == null)
				{
					// no checks returned: clear the item
					bundle.putSerializable(String.valueOf(position), null);
					form.setValue(position, (String)null);
					tot[1] = new Price(0, Price.theUnit);
					setTotal();
				} else
				{
					bundle.putSerializable(String.valueOf(position), checks);
					Price totalPrice = checks.getTotalPrice();
					form.setValue(position, Price.getGlobalUnit(getActivity()), totalPrice.getAmount());
					tot[1] = totalPrice;
					setTotal();
				}
				adapter.notifyDataSetChanged();

				break;
			case 2:
				if (form.getBatchModeItems().get(position))
				{
					Persons persons = (Persons) data.getExtras().getSerializable("Persons");
					persons.checkedIds = null;
					bundle.putSerializable(String.valueOf(position), persons);
					form.setValue(position, persons.getShortString(getActivity()));
				} else
				{
					Person person = (Person) data.getExtras().getSerializable("Person");
					bundle.putSerializable(String.valueOf(position), person);
					form.setValue(position, person.getName());
					// When user changes the person of the transaction, if Checks form has
					// previously been full, refresh the portion of check's payee
					if (Const.hesabdarMode == Const.HESABDAR_SIMPLE_MODE)
					{
						adapter.notifyDataSetChanged();
						break;
					}
					
					if (form.getType() == Form.FORM_NEW_TRANSACTION)
					{
						Transaction t = (Transaction) bundle.getSerializable("Transaction");
						if (t.type == Transaction.TRANSACTION_DEBIT || t.type == Transaction.TRANSACTION_CREDIT)
						{
							// In a debit or credit transaction form the checks live at item 3.
							// Only the first check's person is compared; if it differs from the
							// new person, every check is reassigned and stored back.
							Checks transChecks = (Checks) bundle.getSerializable(String.valueOf(3));
							if (transChecks != null)
							{
								int count = transChecks.getCount();
								if (count > 0 && (transChecks.get(0).getPerson().getId() != person.getId()))
								{
									for(int i = 0; i < count; i++)
										transChecks.get(i).setPerson(person);
									bundle.putSerializable(String.valueOf(3), transChecks);
								}
							}
						}
					}
				}

				adapter.notifyDataSetChanged();

				break;
			case 3:
				if (form.getBatchModeItems().get(position))
				{
					CategoryHierarchy categories = (CategoryHierarchy) data.getExtras().getSerializable("Categories");
					categories.checkedIds = null;
					bundle.putSerializable(String.valueOf(position), categories);
					form.setValue(position, categories.getShortString(getActivity()));
				} else
				{
					Category category = (Category) data.getExtras().getSerializable("Category");
					bundle.putSerializable(String.valueOf(position), category);
					form.setValue(position, category.toString());
				}

				adapter.notifyDataSetChanged();

				break;
			// The typed amount is stored as a Price. In full mode with a total bar, position 0
			// fills the account slot and any other amount position fills slot 2.
			case 0:

				Price p = new Price(0, Price.theUnit);
				p.setAmount(data.getExtras().getString("Value"));
				bundle.putSerializable(String.valueOf(position), p);
				form.setValue(position, Price.getGlobalUnit(getActivity()), p.getAmount());
				if (Const.hesabdarMode == Const.HESABDAR_SIMPLE_MODE)
				{
					adapter.notifyDataSetChanged();
					break;
				}
				
				// total writing
				if (transactionType > -1 && (transactionType == Transaction.TRANSACTION_EXPENSE || transactionType == Transaction.TRANSACTION_INCOME || transactionType == Transaction.TRANSACTION_CREDIT || transactionType == Transaction.TRANSACTION_DEBIT))
				{
					if (position == 0)
					{
						tot[0] = p;
						setTotal();
					} else
					{
						tot[2] = p;
						setTotal();
					}

				}
				adapter.notifyDataSetChanged();

				break;
			}
		}
	}

	/**
	 * Opens the note dialog with the given text. The result is stored under the item's key, and an
	 * empty result clears the item like a null one.
	 */
	private void initNotePad(final int position, String content)
	{
		note = new NotePad(getActivity(), content, true, new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
			}
		});
		note.setOnTextSetListener(new NotePad.OnTextSetListener()
		{

			public void onTextSet(String result)
			{
				if (result != null && result.length() == 0)
				{
					bundle.putSerializable(String.valueOf(position), null);
					form.setValue(position, (String)null);
				} else
				{
					bundle.putSerializable(String.valueOf(position), result);
					form.setValue(position, result);
				}

				adapter.notifyDataSetChanged();
			}
		});
		note.show();
	}

	/**
	 * Stores the chosen calendar and shows it as three value parts: year, month name and day of
	 * month.
	 */
	private void initDatePicker(final int position, PersianCalendar content)
	{
		datePicker = new DatePicker(getActivity(), content, -1, true, new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
			}
		});
		datePicker.setOnDateSetListener(new DatePicker.OnDateSetListener()
		{
			public void onDateSet(PersianCalendar result)
			{
				bundle.putSerializable(String.valueOf(position), result);
				form.setValue(position, String.valueOf(result.getYear()), String.valueOf(result.getMonthName(getActivity())), String.valueOf(result.getDayOfMonth()));
				adapter.notifyDataSetChanged();
			}
		});
		datePicker.show();
	}

	/**
	 * Builds the list dialog from the item's choices. Its callback and its initial selection
	 * depend on isMultiSelect, which the caller sets first.
	 */
	private void initListDialog(final int position)
	{
		ArrayList<String> ls = form.getListDialogItems().get(position);
		int count = ls.size();
		String[] items = new String[count];
		for (int i = 0; i < count; i++)
			items[i] = ls.get(i);
		String listTitle = form.getItemTitle(position);
		lst = new ListDialog(getActivity(), listTitle, items, true, new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
			}
		});
		if (isMultiSelect)
		{
			lst.setOnItemsSetListener(new ListDialog.OnItemsSetListener()
			{

				public void onItemsSet(boolean[] itemsChecked)
				{
					// Multi-select state is stored as one int bit mask, with the shown text built
					// from the checked entries.
					int bits = Utils.getBitsOfState(itemsChecked);
					bundle.putInt(String.valueOf(position), bits);
					String val = Report.getReportIncludingTypesName(getActivity(), itemsChecked);
					form.setValue(position, val);
					adapter.notifyDataSetChanged();
				}
			});
			// Bundle.getInt returns 0 for a missing key, so a new multi-select item starts with
			// nothing checked.
			int selectedItems = bundle.getInt(String.valueOf(position));
			int listCount = form.getListDialogItems().get(position).size();
			boolean[] state = Utils.getStatesFromBits(selectedItems, listCount);
			lst.setMultiChoiceItems(state);
		} else
		{
			lst.setOnListDialogItemClickListener(new ListDialog.OnListDialogItemClickListener()
			{
				public void onItemClick(int dialogItem)
				{
					// FormBuilder.setFormState runs before the index is stored and the label set,
					// so any form changes it makes are applied first.
					FormBuilder.setFormState(form, position, dialogItem);
					bundle.putInt(String.valueOf(position), dialogItem);
					form.setValue(position, form.getListDialogItems().get(position).get(dialogItem));
					adapter.notifyDataSetChanged();
				}
			});
			// A missing key reads as 0, so a new single-choice item preselects the first entry.
			int selectedItem = bundle.getInt(String.valueOf(position));
			lst.setSelectedItem(selectedItem);
		}
		lst.show();
	}

	/**
	 * Opens a text input dialog titled with the item's title. An empty result clears the item;
	 * otherwise the text is stored and shown.
	 */
	private void initInputBox(final int position, String content)
	{
		String inputTitle = form.getItemTitle(position);
		input = new InputBox(getActivity(), 0, inputTitle, content, true, new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
			}
		});
		input.setOnTextSetListener(new InputBox.OnTextSetListener()
		{

			public void onTextSet(String result)
			{
				if (result != null && result.length() == 0)
				{
					bundle.putSerializable(String.valueOf(position), null);
					form.setValue(position, (String)null);
				} else
				{
					bundle.putSerializable(String.valueOf(position), result);
					form.setValue(position, result); // store inputBox's content
				}
				adapter.notifyDataSetChanged();
			}
		});

		// The input type is chosen by comparing the item title with the localized email and
		// telephone strings, with a third code for all other items.
		if (form.getItemTitle(position).equals(Locale.getString(getActivity(), R.string.email)))
			input.setInputType(2);
		else if (form.getItemTitle(position).equals(Locale.getString(getActivity(), R.string.tel)))
			input.setInputType(3);
		else
			input.setInputType(0);

		input.show();
	}

	@Override
	public void onDestroy()
	{

		// Nothing beyond the superclass happens here; the fragment's state stays in its retained
		// fields and its arguments Bundle.
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Nothing extra is written to outState; item values stay in the arguments Bundle and the
		// retained fields.
		super.onSaveInstanceState(outState);

	}

}
