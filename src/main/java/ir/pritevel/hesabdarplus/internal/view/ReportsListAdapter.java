/*
 * Shows each report of a Reports collection as a single name row. The row is drawn in a red box
 * when it is the one chosen through setEditingItem and in a gray box otherwise. The box is chosen
 * again on every bind, so recycled rows never carry an earlier highlight.
 */
package ir.pritevel.hesabdarplus.internal.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ir.pritevel.hesabdarplus.Locale;
import ir.pritevel.hesabdarplus.R;
import ir.pritevel.hesabdarplus.Typefaces;
import ir.pritevel.hesabdarplus.content.Reports;

public class ReportsListAdapter extends BaseAdapter {

	private Context context;
	private Reports reports;
    private LayoutInflater mInflater;
    private positionHolder editingItem;


    public ReportsListAdapter(Context context,Reports reports)
	{
		this.context = context;
        this.reports = reports;
        mInflater = LayoutInflater.from(context);
	}

    @Override
    public int getCount() {
        return reports.getCount();
    }

    @Override
    public Object getItem(int position) {
        return reports.get(position);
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
    public View getView(int position, View convertView, ViewGroup parent) {
    	ReportItemHolder holder;
        if (convertView == null) {
            holder = new ReportItemHolder();
            
            // The typeface is set only at inflation. Recycled views keep it, so a rebind only
            // changes background, text and position.
            convertView = mInflater.inflate(R.layout.report_item, null);
            holder.txtName = (TextView) convertView.findViewById(R.id.name);
            holder.txtName.setTypeface(Typefaces.get(context, "BYekan"));
            convertView.setTag(holder);
        } else {
            holder = (ReportItemHolder) convertView.getTag();
        }

        if(editingItem!=null && editingItem.position == position)
            convertView.setBackgroundResource(R.drawable.item_boxed_red_selector);
        else
            convertView.setBackgroundResource(R.drawable.item_boxed_gray_selector);
    	
    	// The report's name field goes through Locale.getString before it is shown.
    	holder.txtName.setText(Locale.getString(reports.get(position).name));
    	holder.pos.position = position;
    	return convertView;
    }

    /**
     * Keeps the caller's positionHolder object and redraws. A null argument removes the highlight,
     * while getEditingItem needs a non-null one to read.
     */
    public void setEditingItem(positionHolder position)
    {
        editingItem = position;
        notifyDataSetChanged();
    }

    public int getEditingItem()
    {
        return editingItem.position;
    }


    /**
     * Caches the name view once per inflated row. pos is overwritten with the bound position each
     * time.
     */
    class ReportItemHolder {
    	TextView txtName;
    	positionHolder pos;
        public ReportItemHolder()
        {
        	pos = new positionHolder();
        }
        
    }
    
    public class positionHolder
    {
    	public int position;
    }
}
