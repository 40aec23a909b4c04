/*
 * Lists the entries of a Settings collection as text rows. Disabled rows get grey text, and
 * entries that are switched on show an indicator. Whether a row is enabled comes from isEnabled,
 * which ListView also consults for taps, so one rule controls both the look and whether the row
 * can be clicked.
 */
package ir.pritevel.hesabdarplus.internal.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ir.pritevel.hesabdarplus.Const;
import ir.pritevel.hesabdarplus.R;
import ir.pritevel.hesabdarplus.Typefaces;
import ir.pritevel.hesabdarplus.content.Settings;

public class SettingsListAdapter extends BaseAdapter{

	private Context context;
	private Settings settings;
    private LayoutInflater mInflater;

	public SettingsListAdapter(Context context, Settings settings)
	{
		this.context = context;
		this.settings = settings;
        mInflater = LayoutInflater.from(context);
	}
    @Override
    public int getCount() {
        return settings.getCount();
    }

    @Override
    public Object getItem(int position) {
        return settings.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
	public boolean isEnabled(int position) {
    	// item 6 is disabled while the app runs in mode 200
    	return (position!=6 || Const.hesabdarMode!=200);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	SettingsItemHolder holder;
        if (convertView == null) {
            holder = new SettingsItemHolder();
            
            convertView = mInflater.inflate(R.layout.settings_item, null);
            holder.txtName = (TextView) convertView.findViewById(R.id.name);
            holder.txtName.setTypeface(Typefaces.get(context, "BYekan"));
            holder.indicator = convertView.findViewById(R.id.row_indicator);
            convertView.setTag(holder);
        } else {
            holder = (SettingsItemHolder) convertView.getTag();
        }

        // The background, text colour and indicator are all set on every bind, so a recycled view
        // never shows another entry's state.
        convertView.setBackgroundResource(R.drawable.item_simple_selector);
    	// Both branches set a colour because a recycled view may come from a row in the other
    	// state.
    	if(isEnabled(position))
    		holder.txtName.setTextColor(context.getResources().getColor(R.color.black));
    	else
    		holder.txtName.setTextColor(context.getResources().getColor(R.color.disabled_text));
    	holder.txtName.setText(settings.getItem(position));
    	// INVISIBLE rather than GONE keeps the indicator's space, so the text lines up the same
    	// for on and off entries.
    	if(settings.isItemOn(position))
    		holder.indicator.setVisibility(View.VISIBLE);
    	else
    		holder.indicator.setVisibility(View.INVISIBLE);
    	holder.pos.position = position;
    	return convertView;
    }
    
    
    /**
     * Caches the name and indicator views found at inflation. pos is overwritten with the bound
     * position on each bind.
     */
    class SettingsItemHolder {
    	TextView txtName;
        View indicator;
    	positionHolder pos;
        public SettingsItemHolder()
        {
        	pos = new positionHolder();
        }
        
    }
    
    public class positionHolder
    {
    	public int position;
    }
}
