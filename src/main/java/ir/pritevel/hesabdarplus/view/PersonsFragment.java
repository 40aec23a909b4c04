/*
 * Shows a list of persons, read from the fragment's arguments, in a ListView. From it the user can
 * pick one person or a group root and return it as the activity result, check several in batch
 * mode, or act on one row through a contextual action bar. onCreateView reads the argument flags
 * and wires the click listeners. refresh rebuilds the adapter and the balance bar, and
 * searchPerson and cancelSearch feed refresh a filtered or the full list. A long click records the
 * row in both the adapter and pos before starting AccountActionMode. Its menu handlers read that
 * row back through adapter.getEditingItem(), and onDestroyActionMode clears the shared state.
 */
package ir.pritevel.hesabdarplus.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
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
import ir.pritevel.hesabdarplus.app.FormActivity;
import ir.pritevel.hesabdarplus.app.PersonsActivity;
import ir.pritevel.hesabdarplus.content.Form;
import ir.pritevel.hesabdarplus.content.Person;
import ir.pritevel.hesabdarplus.content.Persons;
import ir.pritevel.hesabdarplus.database.ORMPerson;
import ir.pritevel.hesabdarplus.internal.view.PersonsListAdapter;
import ir.pritevel.hesabdarplus.widget.MessageBox;
import ir.pritevel.hesabdarplus.widget.ToastBox;

import java.util.ArrayList;

public class PersonsFragment extends SherlockFragment {

    /**
     * Replaced on every refresh, so it holds the list as currently displayed, possibly a search
     * subset; every handler indexes adapter.getPersons(), not persons.
     */
    private PersonsListAdapter adapter;

    /**
     * Full list from the arguments; searches always filter from this, never from the displayed
     * subset, and cancelSearch shows it again.
     */
    private Persons persons;

    private ListView list;

    private View finalView;

    /**
     * The open action mode, or null once onDestroyActionMode runs; refresh treats non-null as "a
     * menu is open" and remaps its row.
     */
    private ActionMode mMode;
    /**
     * Row index of the person the action menu acts on; refresh recomputes it after rebuilding the
     * list and a negative value makes it close the menu.
     */
    private int pos;
    /**
     * Survives activity recreation because the instance is retained; onActivityCreated reopens the
     * action mode when it is still true.
     */
    private boolean isInActionMode;
    private boolean withRoot;
    private boolean batchMode;
    /**
     * noAction makes item clicks do nothing; noEdit turns a long click into a "not allowed" toast.
     */
    private boolean noAction, noEdit;
    private ToastBox mToast;
    /**
     * Set to false only by the Done item so onDestroyActionMode keeps the checked rows; it resets
     * itself to true afterwards.
     */
    private boolean deselectAll = true;

    public PersonsFragment() {
        // Keeping the instance across configuration changes is what lets fields such as
        // isInActionMode and pos outlive the activity.
        setRetainInstance(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getArguments() must be non-null here; each flag defaults to false when its key is
        // absent.
        persons = (Persons) getArguments().getSerializable("Persons");
        batchMode = getArguments().getBoolean("BatchMode", false);
        withRoot = getArguments().getBoolean("WithRoot", false);
        noAction = getArguments().getBoolean("NoAction", false);
        noEdit = getArguments().getBoolean("NoEdit", false);

        finalView = inflater.inflate(R.layout.accounts_fragment, null);

        list = (ListView) finalView.findViewById(R.id.list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                if (!noAction) {
                    // The batch flag read here was copied onto this list by refresh from the
                    // BatchMode argument.
                    if (persons.isBatchMode()) {

                        // Toggles the row's checked state; the adapter's listener set in refresh
                        // then opens or updates the action mode.
                        adapter.changeItemState(position);
                    } else {
                        Intent data = new Intent();

                        // With a root row the result is always a Persons under "Persons"; without
                        // it a single Person goes under "Person".
                        if (withRoot) {
                            // Position 0 is the root row (whole group or all persons)
                            if (position == 0) {
                                // No group, or group id 0, means the root stands for every person:
                                // a synthetic person carries the list's total balance and is
                                // flagged as the all-persons entry.
                                if (persons.getGroup() == null || persons.getGroup().getId() == 0) {
                                    Person allPerson = new Person();
                                    allPerson.setName(Locale.getString(getActivity(), R.string.all_persons));
                                    allPerson.setBalance(persons.getTotalBalance());
                                    allPerson.setAllPerson(true);
                                    data.putExtra("Persons", new Persons(allPerson));
                                } else {
                                    Persons ps;
                                    // A one-entry list is swapped for a new Persons holding one
                                    // empty Person tagged with the group; otherwise the whole list
                                    // is returned with every entry checked.
                                    if (persons.size() == 1) {
                                        ps = new Persons(new Person());
                                        ps.setGroup(persons.getGroup());
                                    } else {
                                        ps = persons;
                                    }
                                    ps.checkAll(true);
                                    data.putExtra("Persons", ps);
                                }
                            } else {
                                // position indexes the displayed list, so after a search it points
                                // into the filtered subset, not into persons.
                                Persons ps = new Persons(adapter.getPersons().get(position));
                                ps.checkAll(true);
                                data.putExtra("Persons", ps);
                            }
                        } else {
                            data.putExtra("Person", adapter.getPersons().get(position));
                        }

                        // The caller receives the Intent built above with RESULT_OK and this
                        // screen closes.
                        getActivity().setResult(Activity.RESULT_OK, data);
                        getActivity().finish();
                    }
                }
            }

        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                boolean result;

                if (noEdit) {
                    // Cancelling the previous toast stops repeated long clicks from queuing
                    // toasts; returning true consumes the event.
                    if (mToast != null)
                        mToast.cancel();

                    mToast = new ToastBox(getActivity(), Locale.getString(getActivity(), R.string.not_allowed_edit), 0);
                    mToast.show();
                    result = true;
                } else if (batchMode || (withRoot && position == 0) || isInActionMode) {
                    // Returning false leaves the long click unconsumed: no menu opens for batch
                    // lists, the root row, or while a menu is already open.
                    result = false;
                } else {
                    // The row is stored twice: the adapter's holder is what the menu handlers
                    // read, and this.pos is what refresh remaps when the list is rebuilt.
                    PersonsListAdapter.positionHolder pos = adapter.new positionHolder();
                    pos.position = position;
                    PersonsFragment.this.pos = position;
                    adapter.setEditingItem(pos);
                    mMode = getSherlockActivity().startActionMode(new AccountActionMode());
                    isInActionMode = true;
                    result = true;
                }

                return result;
            }

        });

        refresh(persons);

        return finalView;
    }

    /**
     * Returns ORMPerson.delete()'s result unchanged; onItemDeleteClick treats above zero as
     * success and zero as failure.
     */
    private long deleteItem(int item) {
        Person per = adapter.getPersons().get(item);
        ORMPerson orm = new ORMPerson(getActivity().getApplicationContext(), null, per);
        return orm.delete();
    }

    private void onItemEditClick() {
        // Opens the person form in update mode for the menu's row; this list is not refreshed from
        // here.
        int item = adapter.getEditingItem();
        Person per = adapter.getPersons().get(item);
        Intent i = new Intent(getActivity().getApplicationContext(), FormActivity.class);
        i.putExtra("FormType", Form.FORM_NEW_PERSON);
        i.putExtra("FormMode", Form.FORM_MODE_UPDATE);
        i.putExtra("Person", per);
        startActivity(i);
    }

    private void onItemDeleteClick() {
        // The row index is captured before the dialog because the result callback runs later,
        // after the user answers.
        final int item = adapter.getEditingItem();
        MessageBox msgBox = new MessageBox(getActivity(), R.drawable.ic_action_delete, Locale.getString(getActivity(), R.string.delete), Locale.getString(getActivity(), R.string.person_delete), MessageBox.MessageBoxButtons.YesNo, false, null);
        msgBox.setOnMessageBoxResultListener(new MessageBox.OnMessageBoxResultListener() {

            public void onMessageBoxResult(MessageBox.DialogResult result) {
                if (result == MessageBox.DialogResult.Yes) {
                    long deleteResult = deleteItem(item);
                    // Only a positive result refreshes the activity and only zero shows the error;
                    // any negative value does nothing.
                    if (deleteResult > 0L) {
                        PersonsActivity activity = (PersonsActivity) getActivity();
                        activity.refresh();
                    } else if (deleteResult == 0L) {
                        MessageBox msg = new MessageBox(getActivity(), R.drawable.ic_action_info, Locale.getString(getActivity(), R.string.error), Locale.getString(getActivity(), R.string.delete_error), MessageBox.MessageBoxButtons.OK, true, new DialogInterface.OnCancelListener() {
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

    private void onRemoveFromGroupClick() {
        // Saves the person with group id 0 through ORMPerson.update(), then asks the activity to
        // rebuild the list.
        int item = adapter.getEditingItem();
        Person per = adapter.getPersons().get(item);
        per.setGroupId(0L); // Set default group id - currently "All" group!
        ORMPerson orm = new ORMPerson(getActivity(), null, per);
        orm.update();

        PersonsActivity activity = (PersonsActivity) getActivity();
        activity.refresh();
    }

    private void onBatchModeDoneClick() {
        // Only batch lists return a result; the whole persons list is sent with each entry's
        // checked state, not just the checked ones.
        if (batchMode) {
            Intent data = new Intent();

            data.putExtra("Persons", persons);

            getActivity().setResult(Activity.RESULT_OK, data);
            getActivity().finish();
        }
    }

    private void onCallClick() {
        int item = adapter.getEditingItem();
        Person per = adapter.getPersons().get(item);

        // A null number shows a notice; otherwise the trimmed number goes into a tel: URI, and
        // ACTION_DIAL opens the dialer with it but does not place the call.
        if (per.getTel() == null) {
            MessageBox msg = new MessageBox(getActivity(), R.drawable.ic_action_info, Locale.getString(getActivity(), R.string.call), Locale.getString(getActivity(), R.string.no_number_registered), MessageBox.MessageBoxButtons.OK, true, new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                }
            });
            msg.show();
        } else {
            String uri = "tel:" + per.getTel().trim();
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse(uri));
            startActivity(intent);
        }
    }

    private void onMessageClick() {
        int item = adapter.getEditingItem();
        Person per = adapter.getPersons().get(item);

        if (per.getTel() == null) {
            MessageBox msg = new MessageBox(getActivity(), R.drawable.ic_action_info, Locale.getString(getActivity(), R.string.message), Locale.getString(getActivity(), R.string.no_number_registered), MessageBox.MessageBoxButtons.OK, true, new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                }
            });
            msg.show();
        } else {
            // ACTION_SENDTO with an smsto: URI opens a messaging app addressed to the trimmed
            // number.
            Uri uri = Uri.parse("smsto:" + per.getTel().trim());
            Intent it = new Intent(Intent.ACTION_SENDTO, uri);
            startActivity(it);
        }
    }

    private void onEmailClick() {
        int item = adapter.getEditingItem();
        Person per = adapter.getPersons().get(item);

        if (per.getEmail() == null) {
            MessageBox msg = new MessageBox(getActivity(), R.drawable.ic_action_info, Locale.getString(getActivity(), R.string.email), Locale.getString(getActivity(), R.string.no_email_registered), MessageBox.MessageBoxButtons.OK, true, new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                }
            });
            msg.show();
        } else {
            // Uri.fromParts builds the mailto: URI from the trimmed address, and the chooser lets
            // the user pick the mail app.
            Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", per.getEmail().trim(), null));

            startActivity(Intent.createChooser(sendIntent, "Send email..."));
        }
    }

    /**
     * A null list is replaced by an empty one for display only; the persons field is not changed
     * here.
     */
    private void refresh(Persons persons) {
        if (persons == null) {
            persons = new Persons(new ArrayList<Person>());
        }

        persons.setBatchMode(batchMode);

        // The root label is the group's name when the group id is above zero, otherwise the "all
        // persons" string; e.g. group id 0 gives "all persons".
        if (batchMode || withRoot) {
            if (persons.getGroup() != null && persons.getGroup().getId() > 0L) {
                persons.setRoot(persons.getGroup().getName());
            } else {
                persons.setRoot(Locale.getString(getActivity(), R.string.all_persons));
            }
        }

        setTotalBalance(persons.getTotalBalance());

        // An open menu keeps its person: the row is found again in the new list.
        Person editing = mMode != null && !batchMode ? adapter.getPersons().get(this.pos) : null;
        // A new adapter means the item-state listener must be registered again; the old adapter's
        // listener goes with it.
        adapter = new PersonsListAdapter(getActivity(), persons);
        adapter.setOnItemStateChanged(new PersonsListAdapter.OnItemStateChangedListener() {

            public void onItemStateChanged() {
                // The first checked-state change opens the batch action mode; later ones only
                // invalidate it so onPrepareActionMode redraws the count.
                if (!isInActionMode) {
                    mMode = getSherlockActivity().startActionMode(new AccountActionMode());
                    isInActionMode = true;
                }

                mMode.invalidate();
            }
        });

        // This runs only while an action mode is open, for example when a search rebuilds the
        // adapter. It puts the person's row in the new list onto the new adapter so the open menu
        // still refers to that person, and closes the menu when a search has left it out.
        if (mMode != null) {
            // indexOf relies on Person equality and gives -1 when absent; e.g. a person on row 5
            // who is the only search match ends on row 1, while a search that drops them yields
            // -1. In batch mode editing is null and pos is left as is.
            if (editing != null)
                this.pos = persons.getPersons().indexOf(editing);
            PersonsListAdapter.positionHolder pos = adapter.new positionHolder();
            pos.position = this.pos;
            adapter.setEditingItem(pos);
        }

        list.setAdapter(adapter);
        // Finishing after setAdapter runs onDestroyActionMode against the new adapter, which
        // clears its editing item.
        if (mMode != null && this.pos < 0)
            mMode.finish();
    }

    public void searchPerson(String name) {
        ArrayList<Person> pers = new ArrayList<Person>();

        // Skip the root row when present
        int i = 0;
        // With a root row present in the list, index 0 is skipped so the root never becomes a
        // search match.
        if (batchMode || withRoot)
            i = 1;

        int count = this.persons.size();
        for (; i < count; i++)
            if (Utils.containsString(this.persons.get(i).getName(), name, false))
                pers.add(this.persons.get(i));

        Persons ps = new Persons(pers);
        // Keeping the group lets refresh label the root row with the group's name for the filtered
        // list too.
        ps.setGroup(persons.getGroup());

        refresh(ps);
    }

    public void cancelSearch() {
        refresh(this.persons);
    }

    /**
     * A zero balance hides the bar. Negative uses the income color and positive the expense color,
     * and the text comes from getPositive(), so the color alone carries the direction.
     */
    private void setTotalBalance(Price balance) {
        LinearLayout totalBalanceContainer = (LinearLayout) finalView.findViewById(R.id.total_balance);
        if (balance.isZero()) {
            totalBalanceContainer.setVisibility(View.GONE);
        } else {
            if (balance.isNegative()) {
                totalBalanceContainer.setVisibility(View.VISIBLE);
                totalBalanceContainer.setBackgroundColor(getResources().getColor(R.color.income));
            } else {
                totalBalanceContainer.setVisibility(View.VISIBLE);
                totalBalanceContainer.setBackgroundColor(getResources().getColor(R.color.expense));
            }

            TextView balanceName = (TextView) finalView.findViewById(R.id.balance_name);
            balanceName.setTypeface(Typefaces.get(getActivity(), "BYekan"));
            balanceName.setText(Locale.getString(getActivity(), R.string.status));

            TextView txtTotalBalance = (TextView) finalView.findViewById(R.id.txtBalance);
            txtTotalBalance.setTypeface(Typefaces.get(getActivity(), "BTitrBd"));
            txtTotalBalance.setText(balance.getPositive().getAmount());

            TextView txtTotalBalanceUnit = (TextView) finalView.findViewById(R.id.balance_unit);
            txtTotalBalanceUnit.setTypeface(Typefaces.get(getActivity(), "BYekan"));
            txtTotalBalanceUnit.setText(Price.getGlobalUnit(getActivity()));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The retained fragment reattaches to a new activity, so the action mode that was open is
        // started again there.
        if (isInActionMode) {
            mMode = getSherlockActivity().startActionMode(new AccountActionMode());
        }
    }

    /**
     * One callback serves both modes: batch lists get a single Done item, and other lists get
     * person actions for the adapter's editing row.
     */
    private final class AccountActionMode implements ActionMode.Callback {

        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            if (!batchMode) {
                String mDelete = Locale.getString(getActivity(), R.string.delete);
                String mEdit = Locale.getString(getActivity(), R.string.edit);
                String mCall = Locale.getString(getActivity(), R.string.call);
                String mMessage = Locale.getString(getActivity(), R.string.message);
                String mEmail = Locale.getString(getActivity(), R.string.email);

                int item = adapter.getEditingItem();
                Person per = adapter.getPersons().get(item);

                // Call and message appear only when a number is stored and email only when an
                // address is stored, so their handlers' null checks are a second guard.
                if (per.getTel() != null) {
                    menu.add(mCall).setIcon(R.drawable.ic_action_call).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    menu.add(mMessage).setIcon(R.drawable.ic_action_message).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                }

                if (per.getEmail() != null) {
                    menu.add(mEmail).setIcon(R.drawable.ic_action_email).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                }

                // "Remove from group" appears only when the list shows a group with an id above
                // zero.
                if (persons != null && persons.getGroup() != null && persons.getGroup().getId() > 0L) {
                    String mRemove = Locale.getString(getActivity(), R.string.remove_from_group);
                    menu.add(mRemove).setIcon(R.drawable.ic_action_remove_from_queue).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                }

                menu.add(mDelete).setIcon(R.drawable.ic_action_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menu.add(mEdit).setIcon(R.drawable.ic_action_edit).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            } else {
                String mDone = Locale.getString(getActivity(), R.string.ok);
                menu.add(mDone).setIcon(R.drawable.ic_action_accept).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            return true;
        }

        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            boolean result = false;

            if (batchMode) {
                // Unchecking the last row finishes the mode; otherwise a custom title shows the
                // checked count. Returning true marks the bar as updated, while non-batch lists
                // return false since nothing changes.
                int count = persons.getCheckedItemsCount();
                if (count == 0) {
                    mode.finish();
                } else {
                    View v = getActivity().getLayoutInflater().inflate(R.layout.title_layout, null);
                    TextView title1 = (TextView) v.findViewById(R.id.txt1);
                    TextView title2 = (TextView) v.findViewById(R.id.txt2);
                    title2.setVisibility(View.VISIBLE);
                    title1.setTypeface(Typefaces.get(getActivity(), "BYekan"));
                    title2.setTypeface(Typefaces.get(getActivity(), "BYekan"));
                    title1.setText(String.valueOf(count));
                    title2.setText(Locale.getString(getActivity(), R.string.choice));
                    mode.setCustomView(v);
                }

                result = true;
            }

            return result;
        }

        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            String mDelete = Locale.getString(getActivity(), R.string.delete);
            String mEdit = Locale.getString(getActivity(), R.string.edit);
            String mRemove = Locale.getString(getActivity(), R.string.remove_from_group);
            String mDone = Locale.getString(getActivity(), R.string.ok);

            String mCall = Locale.getString(getActivity(), R.string.call);
            String mMessage = Locale.getString(getActivity(), R.string.message);
            String mEmail = Locale.getString(getActivity(), R.string.email);

            // Items are matched by their localized titles, so the order of these tests decides
            // which handler wins if two strings are equal.
            if (item.getTitle().toString().equals(mDelete)) {
                onItemDeleteClick();
            } else if (item.getTitle().toString().equals(mEdit)) {
                onItemEditClick();
            } else if (item.getTitle().toString().equals(mRemove)) {
                onRemoveFromGroupClick();
            } else if (item.getTitle().toString().equals(mCall)) {
                onCallClick();
            } else if (item.getTitle().toString().equals(mMessage)) {
                onMessageClick();
            } else if (item.getTitle().toString().equals(mEmail)) {
                onEmailClick();
            } else if (item.getTitle().toString().equals(mDone)) {
                // Cleared before Done so the checked rows are still set when onDestroyActionMode
                // runs.
                deselectAll = false;
                onBatchModeDoneClick();
            }

            // finish() triggers onDestroyActionMode, which also resets isInActionMode and mMode.
            mode.finish(); // Action picked, so close the CAB

            isInActionMode = false;

            return true;
        }

        public void onDestroyActionMode(ActionMode mode) {
            isInActionMode = false;
            // Clearing the editing item and nulling mMode stops a later refresh from remapping a
            // row for a menu that is gone.
            adapter.setEditingItem(null);
            if (deselectAll) {
                adapter.deselectAll();
            } else {
                deselectAll = true;
            }
            mMode = null;
        }

    }

}
