/*
 * Lists the people in a Persons collection. A leading root row, when the collection reports one,
 * uses a name-only layout, and every other row uses a full layout with a coloured balance and a
 * description. In batch mode each row shows a checkbox whose taps toggle that person's checked
 * state through changeItemState and notify an optional listener. A row chosen with setEditingItem
 * is drawn in a red box instead of a gray one.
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
import ir.pritevel.hesabdarplus.content.Person;
import ir.pritevel.hesabdarplus.content.Persons;

public class PersonsListAdapter extends BaseAdapter{

	private Context context;
	private Persons persons;
    private LayoutInflater mInflater;
	/**
	 * Read from Persons only in the constructor, so a later change to the collection's batch mode
	 * does not affect an existing adapter. Rows are inflated with or without the checkbox to match
	 * it.
	 */
	private boolean batchMode;
    private positionHolder editingItem;
    private OnItemStateChangedListener itc;

    public void setOnItemStateChanged(OnItemStateChangedListener itc)
    {
        this.itc = itc;
    }
	
	public interface OnItemStateChangedListener
	{
		public void onItemStateChanged();
	}
	
	public PersonsListAdapter(Context context, Persons persons)
	{
		this.context = context;
		this.persons = persons;
		batchMode = persons.isBatchMode();
        mInflater = LayoutInflater.from(context);
	}
    @Override
    public int getCount() {
        return persons.size();
    }

    @Override
    public Object getItem(int position) {
        return persons.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 applies only to position 0 when a root row is added. It inflates account_all_item
        // without balance or description views, so those holder fields stay null and are never
        // touched for that row.
        return (persons.isRootAdded() && position==0)?0:1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	int viewType = getItemViewType(position);
    	
    	Person p = persons.get(position);
        PersonItemHolder holder;

        if (convertView == null) {
            holder = new PersonItemHolder();
            
            if(viewType==0)
            {
		        convertView = mInflater.inflate(R.layout.account_all_item, null);
            }
            else 
            {
            	convertView = mInflater.inflate(R.layout.account_item, null);
                holder.txtAccountBalance = (TextView) convertView.findViewById(R.id.account_balance);
                holder.txtAccountDescription = (TextView) convertView.findViewById(R.id.account_description);

                holder.txtAccountBalance.setTypeface(Typefaces.get(context, "BTitrBd"));
                holder.txtAccountDescription.setTypeface(Typefaces.get(context, "BKoodkBd"));
            }
            convertView.setBackgroundResource(R.drawable.item_boxed_gray_selector);
            holder.txtAccountName = (TextView) convertView.findViewById(R.id.account_name);
            holder.txtAccountName.setTypeface(Typefaces.get(context, "BTitrBd"));
            if(batchMode)
            {
            	holder.chkSelected = (CheckBox) convertView.findViewById(R.id.account_check);
            	holder.chkSelected.setVisibility(View.VISIBLE);
            	holder.chkSelected.setOnClickListener(clickListener);
            	// The checkbox tag is the holder's positionHolder, which each bind overwrites, so
            	// a tap on a recycled row toggles the person that row currently shows.
            	holder.chkSelected.setTag(holder.pos);
            }
            convertView.setTag(holder);
        } else {
            holder = (PersonItemHolder) convertView.getTag();
        }

        if(viewType > 0)
        {
            // The colour resource and the displayed amount both come from the raw balance through
            // Person helpers. The background is chosen again on every bind so a recycled view does
            // not keep another row's red highlight.
            holder.txtAccountBalance.setTextColor(context.getResources().getColor(Person.getBalanceColorRes(p.getBalance())));
            holder.txtAccountBalance.setText(Person.getShowingBalance(p.getBalance()).getAmount());
            holder.txtAccountDescription.setText(Locale.getString(p.getDescription()));
            if(editingItem!=null && editingItem.position == position)
                convertView.setBackgroundResource(R.drawable.item_boxed_red_selector);
            else
                convertView.setBackgroundResource(R.drawable.item_boxed_gray_selector);
        }
        holder.txtAccountName.setText(Locale.getString(p.getName()));
        if(batchMode)
        {
        	holder.chkSelected.setChecked(persons.isChecked(position));
        	holder.pos.position = position;
        }
    	return convertView;
    }
    
    private View.OnClickListener clickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	positionHolder pos = (positionHolder) v.getTag();
            int position = pos.position;     
            changeItemState(position);
        }
    };
    
    /**
     * Flips the checked flag (for example, an unchecked position 2 becomes checked), redraws so
     * the checkboxes match, then calls the listener if one is set.
     */
    public void changeItemState(int position)
    {
    	boolean selected = !persons.isChecked(position);
    	persons.check(position, selected);
    	notifyDataSetChanged();
    	if(itc!=null)
    		itc.onItemStateChanged();
    }


	public void deselectAll()
	{
		persons.checkAll(false);
		notifyDataSetChanged();
	}
    
    public class positionHolder
    {
    	public int position;
    }

    /**
     * Stores the caller's positionHolder object itself and redraws. Passing null removes the red
     * highlight.
     */
    public void setEditingItem(positionHolder position)
    {
        editingItem = position;
        notifyDataSetChanged();
    }

    /**
     * Needs a non-null editing item set earlier, because the stored holder is read directly.
     */
    public int getEditingItem()
    {
        return editingItem.position;
    }
    
    public Persons getPersons(){
    	return this.persons;
    }
    
    class PersonItemHolder {
    	TextView txtAccountName;
        TextView txtAccountBalance;
        TextView txtAccountDescription;
        CheckBox chkSelected;
        positionHolder pos;
        public PersonItemHolder()
        {
        	pos = new positionHolder();
        }
        
    }
}
