/*
 * Binds an Accounts collection to a list of rows. When the collection reports a root entry, the
 * first row uses a summary layout; every other row uses an account layout with a balance and a
 * description. In batch mode, which is read once at construction, each row shows a check box
 * tagged with a shared position object. A click goes through changeItemState, which flips the
 * check state in Accounts, redraws the list and calls the optional listener. One row can be marked
 * as being edited through setEditingItem, and that row is drawn with a red background.
 */
package ir.pritevel.hesabdarplus.internal.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import ir.pritevel.hesabdarplus.Locale;
import ir.pritevel.hesabdarplus.R;
import ir.pritevel.hesabdarplus.Typefaces;
import ir.pritevel.hesabdarplus.content.Accounts;

public class AccountsListAdapter extends BaseAdapter {

    private Context context;
    private Accounts accounts;
    private LayoutInflater mInflater;

    /**
     * Copied from Accounts in the constructor and not read again, so a change of batch mode needs
     * a new adapter.
     */
    private boolean batchMode;

    /**
     * Holder of the row drawn red; null means no row is being edited.
     */
    private positionHolder editingItem;

    private OnItemStateChangedListener itc;

    /**
     * One listener serves every check box. Its tag is the row holder's positionHolder, which
     * getView rewrites on each bind, so a click on a recycled row toggles the row it currently
     * shows.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            positionHolder pos = (positionHolder) v.getTag();
            int position = pos.position;
            changeItemState(position);
        }
    };


    public void setOnItemStateChanged(OnItemStateChangedListener itc) {
        this.itc = itc;
    }

    public AccountsListAdapter(Context context, Accounts accounts) {
        this.context = context;
        this.accounts = accounts;
        this.batchMode = accounts.isBatchMode();

        mInflater = LayoutInflater.from(context);
    }

    public int getCount() {
        return accounts.size();
    }

    public Object getItem(int position) {
        return accounts.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * With two types, the list only hands back a recycled view of the same type. getView relies on
     * this, because type-0 rows have no balance or description views.
     */
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * With a root entry, position 0 gives 0 and uses the summary layout, and position 1 gives 1
     * and uses the account layout. Without a root entry, every position gives 1.
     */
    public int getItemViewType(int position) {
        return (accounts.isRootAdded() && position == 0) ? 0 : 1;
    }

    class AccountItemHolder {
        TextView txtAccountName;
        TextView txtAccountBalance;
        TextView txtAccountDescription;
        CheckBox chkSelected;
        positionHolder pos = new positionHolder();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        AccountItemHolder holder;
        int type = getItemViewType(position);

        if (convertView == null) {

            holder = new AccountItemHolder();

            if (type == 0) {
                convertView = mInflater.inflate(R.layout.account_all_item, null);
            } else {
                convertView = mInflater.inflate(R.layout.account_item, null);
                holder.txtAccountBalance = (TextView) convertView.findViewById(R.id.account_balance);
                holder.txtAccountDescription = (TextView) convertView.findViewById(R.id.account_description);
                holder.txtAccountBalance.setTypeface(Typefaces.get(context, "BTitrBd"));
                holder.txtAccountDescription.setTypeface(Typefaces.get(context, "BKoodkBd"));
            }

            // Gray is the default. Type-1 rows overwrite it on every bind below, while type-0 rows
            // keep it.
            convertView.setBackgroundResource(R.drawable.item_boxed_gray_selector);

            holder.txtAccountName = (TextView) convertView.findViewById(R.id.account_name);
            holder.txtAccountName.setTypeface(Typefaces.get(context, "BTitrBd"));
            // batchMode is fixed for the adapter's life, so a recycled view has a check box
            // exactly when binding needs one.
            if (batchMode) {
                holder.chkSelected = (CheckBox) convertView.findViewById(R.id.account_check);
                holder.chkSelected.setVisibility(View.VISIBLE);
                holder.chkSelected.setOnClickListener(clickListener);
                holder.chkSelected.setTag(holder.pos);
            }
            convertView.setTag(holder);
        } else {
            holder = (AccountItemHolder) convertView.getTag();
        }

        if (type > 0) {

            holder.txtAccountBalance.setTextColor(context.getResources().getColor(accounts.get(position).getBalanceColorRes()));
            if (editingItem != null && editingItem.position == position) {
                convertView.setBackgroundResource(R.drawable.item_boxed_red_selector);
            } else {
                convertView.setBackgroundResource(R.drawable.item_boxed_gray_selector);
            }

            holder.txtAccountBalance.setText(accounts.get(position).getBalance().getAmount());
            holder.txtAccountDescription.setText(Locale.getString(accounts.get(position).getDescription()));
        }

        holder.txtAccountName.setText(Locale.getString(accounts.get(position).getName()));
        if (batchMode) {
            holder.chkSelected.setChecked(accounts.isChecked(position));
            // Keeps the object shared with the check box's tag in step with this row, so the click
            // listener reads the current position.
            holder.pos.position = position;
        }

        return convertView;

    }

    /**
     * Flips the stored check state of one row, so an unchecked row 3 becomes checked. It then
     * redraws all rows and calls the listener if one is set.
     */
    public void changeItemState(int position) {
        boolean isChecked = !(accounts.isChecked(position));
        accounts.check(position, isChecked);
        notifyDataSetChanged();
        if (itc != null)
            itc.onItemStateChanged();
    }

    public void deselectAll() {
        accounts.checkAll(false);
        notifyDataSetChanged();
    }

    public void setEditingItem(positionHolder position) {
        editingItem = position;
        notifyDataSetChanged();
    }

    /**
     * Needs an earlier setEditingItem call with a non-null holder.
     */
    public int getEditingItem() {
        return editingItem.position;
    }

    public Accounts getAccounts() {
        return accounts;
    }

    public class positionHolder {
        public int position;
    }

    public interface OnItemStateChangedListener {
        public void onItemStateChanged();
    }

}
