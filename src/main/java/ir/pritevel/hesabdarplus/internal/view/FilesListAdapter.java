/*
 * Binds each entry of a Files collection to a file_item row, reusing inflated rows through a
 * ReportItemHolder kept as the row's tag. A directory shows only its name at the larger size.
 * Other entries use a smaller name size and add their date and time when present. Every row takes
 * its icon from the entry, and the row at the editing position gets the selected background.
 */
package ir.pritevel.hesabdarplus.internal.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.pritevel.hesabdarplus.Locale;
import ir.pritevel.hesabdarplus.R;
import ir.pritevel.hesabdarplus.Typefaces;
import ir.pritevel.hesabdarplus.content.Files;

public class FilesListAdapter extends BaseAdapter {
	
	private LayoutInflater mInflater;
	private Context context;
	private Files files;
	/**
	 * Row drawn with the selected background. getEditingItem reads it without a null check, so
	 * setEditingItem must run first.
	 */
	private positionHolder editingItem;
	
    public FilesListAdapter(Context context, Files f) {
        this.context = context;
        this.files = f;
        this.mInflater = LayoutInflater.from(context);
    }
    @Override
    public int getCount() {
        // The count is the size of files.files, while getItem and getView fetch entries by
        // position through getFile.
        return files.files.size();
    }
    @Override
    public Object getItem(int position) {
    	return files.getFile(position);
    }
    @Override
    public long getItemId(int position) {
        return position;
    }
    @Override
    public int getViewTypeCount()
    {
    	return 1;
    }
    @Override
    public int getItemViewType(int position)
    {
    		return 0;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ReportItemHolder holder;
        // Views are looked up and typefaces applied only when a row is first inflated; a recycled
        // row keeps them.
        if (convertView == null) {
        	holder=new ReportItemHolder();
            convertView = mInflater.inflate(R.layout.file_item, null);
            
        holder.llDateTime= (LinearLayout) convertView.findViewById(R.id.date_time);
        
        holder.txtName = (TextView) convertView.findViewById(R.id.name);
        holder.txtName.setTypeface(Typefaces.get(context, "BYekan"));

        
        holder.txtDate = (TextView) convertView.findViewById(R.id.date);
        holder.txtDate.setTypeface(Typefaces.get(context, "BKoodkBd"));
        
        holder.txtDash = (TextView) convertView.findViewById(R.id.dash);
        holder.txtDash.setTypeface(Typefaces.get(context, "BKoodkBd"));

        holder.txtTime = (TextView) convertView.findViewById(R.id.time);
        holder.txtTime.setTypeface(Typefaces.get(context, "BKoodkBd"));

        
        holder.icon= (ImageView) convertView.findViewById(R.id.icon);
            
            convertView.setTag(holder);
        } else {
        	holder = (ReportItemHolder)convertView.getTag();
        }

    	// The background is reset on every bind, because a recycled row may still carry the
    	// selected background.
    	if(editingItem!=null && editingItem.position==position)
    	{
    		convertView.setBackgroundResource(R.drawable.item_simple_selected_selector);
    	}
    	else
    	{
    		convertView.setBackgroundResource(R.drawable.item_simple_selector);
    	}
        
        holder.txtName.setText(Locale.getString(files.getFile(position).getNoExtName()));
        // A directory hides the date/time line and uses file_name_text_size, and other entries use
        // file_name_with_sub_text_size. getDimension returns pixels, so the size is applied with
        // COMPLEX_UNIT_PX to avoid scaling it twice.
        if(files.getFile(position).isDir())
        {
        	float size=context.getResources().getDimension(R.dimen.file_name_text_size);
        	holder.txtName.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            holder.llDateTime.setVisibility(View.GONE);
        }
        else
        {
        	float size=context.getResources().getDimension(R.dimen.file_name_with_sub_text_size);
        	holder.txtName.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        	
        	// Date and time are each hidden when missing, but their container and the dash between
        	// them stay visible.
        	if(files.getFile(position).getDate()!=null)
        	{
                holder.txtDate.setText(files.getFile(position).getDate().toFullString());
                holder.txtDate.setVisibility(View.VISIBLE);
        	}
        	else
                holder.txtDate.setVisibility(View.GONE);
        	
        	if(files.getFile(position).getTime()!=null)
        	{
                holder.txtTime.setText(files.getFile(position).getTime());
                holder.txtTime.setVisibility(View.VISIBLE);
        	}
        	else
                holder.txtTime.setVisibility(View.GONE);
                
            holder.llDateTime.setVisibility(View.VISIBLE);
        }
        
        holder.icon.setBackgroundResource(files.getFile(position).getIconRes());
        
        holder.pos.position=position;
        return convertView;
    }
    
    public class positionHolder{
    	public int position;
    }
    class ReportItemHolder
    {
        LinearLayout llDateTime;
        TextView txtName;
        TextView txtDate;
        TextView txtDash;
        TextView txtTime;
        ImageView icon;
        positionHolder pos=new positionHolder();
    }

    /**
     * Stores the item and redraws the list so the selected background shows on its row.
     */
    public void setEditingItem(positionHolder item)
    {
    	editingItem=item;
    	this.notifyDataSetChanged();
    }
    
    public int getEditingItem()
    {
    	return editingItem.position;
    }
	public Files getFiles() {
		return files;
	}
}
