/*
 * Binds the entries of a Form to list rows. Each entry gets either a blank row layout or a full
 * row, chosen from the form's item states, and a full row shows one to three values, an enabled
 * icon and a clear button. A tap on a clear button reaches OnClearClickListener with the row
 * position, read from a holder object that every bind updates. showWarning marks positions whose
 * highlight background fades from opaque to transparent over one second the next time the row is
 * bound.
 */
package ir.pritevel.hesabdarplus.internal.view;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.ObjectAnimator;

import ir.pritevel.hesabdarplus.Locale;
import ir.pritevel.hesabdarplus.R;
import ir.pritevel.hesabdarplus.Typefaces;
import ir.pritevel.hesabdarplus.content.Form;

public class FormListAdapter extends BaseAdapter{

    public static final int VIEW_TYPE_NORMAL = 0;
    public static final int VIEW_TYPE_NULL = 1;

    public interface OnClearClickListener
    {
        public void onClearClick(int position);
    }

    private Context context;
    private Form form;
    private LayoutInflater mInflater;
    private OnClearClickListener onClearClickListener;
    /**
     * Positions whose row flashes on its next bind. Each is set back to 100 once its flash starts,
     * so a later rebind of that row does not repeat the flash.
     */
    private int warningItem=100, warningItem2=100;

    public void setOnClearClickListener(OnClearClickListener l)
    {
        onClearClickListener = l;
    }

    public FormListAdapter(Context context, Form form)
    {
        this.context = context;
        this.form = form;
        mInflater = LayoutInflater.from(context);
    }
    @Override
    public int getCount() {
        return form.getSize();
    }

    @Override
    public Object getItem(int position) {
        return form.getItemTitle(position);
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
        // A true state gives the full form_item row and false gives the blank null_layout row.
        // ListView only hands back a convertView of the same type, so a blank row's holder, whose
        // view fields stay null, is never bound as a full row.
        return form.getItemStates().get(position)?VIEW_TYPE_NORMAL:VIEW_TYPE_NULL;
    }

    @Override
	public boolean isEnabled(int position) {
    	// With no enabled-state list, or an empty one, every row counts as enabled. Otherwise the
    	// list is indexed by position and must be at least as long as the form.
    	return (form.getEnabledItemStates()!=null && form.getEnabledItemStates().size()>0)?form.getEnabledItemStates().get(position):true;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FormItemHolder holder;

        if (convertView == null) {
            holder = new FormItemHolder();
            if(getItemViewType(position)==VIEW_TYPE_NULL)
            {
                convertView = mInflater.inflate(R.layout.null_layout, null);
            }
            else if(getItemViewType(position) == VIEW_TYPE_NORMAL){
                convertView = mInflater.inflate(R.layout.form_item, null);
                convertView.setBackgroundResource(R.drawable.item_simple_rounded_selector);
                holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.item_layout);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.title.setTypeface(Typefaces.get(context, "BYekan"));
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.clear = (ImageView) convertView.findViewById(R.id.clear);
                // The clear button and the background share the holder's single positionHolder as
                // their tag. The click listener therefore sees the position the recycled view was
                // last bound to, not the one it had when inflated.
                holder.clear.setOnClickListener(listener);
                holder.clear.setTag(holder.pos);
                holder.back = convertView.findViewById(R.id.background);
                holder.back.setTag(holder.pos);
                holder.value1 = (TextView) convertView.findViewById(R.id.txt_value1);
                holder.value2 = (TextView) convertView.findViewById(R.id.txt_value2);
                holder.value3 = (TextView) convertView.findViewById(R.id.txt_value3);

                holder.value1.setTypeface(Typefaces.get(context, "BKoodkBd"));
                holder.value2.setTypeface(Typefaces.get(context, "BKoodkBd"));
                holder.value3.setTypeface(Typefaces.get(context, "BKoodkBd"));
            }
            convertView.setTag(holder);
        } else {
            holder = (FormItemHolder) convertView.getTag();
        }
        
        if(getItemViewType(position)==VIEW_TYPE_NULL)
        {
        	holder.pos.position = position;
        }
        else {
	        holder.title.setText(form.getItemTitle(position));
            // The flash makes the background visible and animates its alpha from 1 to 0 over 1000
            // ms. Ending any running animation first leaves the earlier row fully transparent
            // before the new fade starts.
            if (position == warningItem) {
                holder.back.setVisibility(View.VISIBLE);
                if (anim != null) anim.end();
                anim = ObjectAnimator.ofFloat(holder.back, "alpha", 1f, 0f);
                anim.setDuration(1000);
                anim.start();
                warningItem = 100;
            } else if (position == warningItem2) {
                holder.back.setVisibility(View.VISIBLE);
                if (anim2 != null) anim2.end();
                anim2 = ObjectAnimator.ofFloat(holder.back, "alpha", 1f, 0f);
                anim2.setDuration(1000);
                anim2.start();
                warningItem2 = 100;
            }
            else
            holder.back.setVisibility(View.GONE);
          	// INVISIBLE rather than GONE keeps the icon's space, so the row layout does not shift
          	// for disabled items.
          	if(isEnabled(position))
        		holder.icon.setVisibility(View.VISIBLE);
        	else
        		holder.icon.setVisibility(View.INVISIBLE);
        	
        	int valueCount = form.getItemSize(position);
        	// Only the single-value case passes the text through Locale.getString. With two or
        	// three values the form's text is shown as returned, and the unused value views are
        	// set GONE.
        	if(valueCount==1)
        	{
                holder.value1.setText(Locale.getString(form.getValue(position, 0)));
        		holder.value1.setVisibility(View.VISIBLE);
        		holder.value2.setVisibility(View.GONE);
        		holder.value3.setVisibility(View.GONE);
        	}
        	else if(valueCount==2)
        	{
        		holder.value1.setText(form.getValue(position, 0));
        		holder.value2.setText(form.getValue(position, 1));
        		holder.value1.setVisibility(View.VISIBLE);
        		holder.value2.setVisibility(View.VISIBLE);
        		holder.value3.setVisibility(View.GONE);
        	}
        	else if(valueCount==3)
        	{
        		holder.value1.setText(form.getValue(position, 0));
        		holder.value2.setText(form.getValue(position, 1));
        		holder.value3.setText(form.getValue(position, 2));
        		holder.value1.setVisibility(View.VISIBLE);
        		holder.value2.setVisibility(View.VISIBLE);
        		holder.value3.setVisibility(View.VISIBLE);
        		
        	}
	       int type = form.getItemType(position);
	       // item types 4, 7, 0 and 5 never show the clear button
	       if(type == 4 || type == 7 || type == 0 || type == 5 || !isEnabled(position))
	    	   holder.clear.setVisibility(View.GONE);
	       else
	       {
	    	   // A first value of "..." hides the clear button even on an enabled item of a
	    	   // clearable type.
	    	   if(form.getValue(position,0).equals("..."))
	    		   holder.clear.setVisibility(View.GONE);
	    	   else
	    		   holder.clear.setVisibility(View.VISIBLE);
	       }
	       holder.pos.position = position;
    }
        return convertView;
    }
    
    public class positionHolder
    {
    	int position;
    }

    
    /**
     * onClearClickListener must be set before any clear button is tapped, because the callback is
     * called without a null check.
     */
    private View.OnClickListener listener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	positionHolder pos = (positionHolder) v.getTag();
            int position = pos.position;     
            onClearClickListener.onClearClick(position);
        }
    };


    private ObjectAnimator anim;
    private ObjectAnimator anim2;

    /**
     * The first position flashes on the immediate rebind, and each later one i is posted i*500 ms
     * later on a Handler tied to the calling thread's Looper. For showWarning(3, 5, 8), row 3
     * flashes at once, row 5 after 500 ms and row 8 after 1000 ms, each ending the previous fade.
     * At least one position is needed because item[0] is always read.
     */
    public void showWarning(final int ... item)
    {
        warningItem = item[0];
        notifyDataSetChanged();
        if(item.length!=1) {
            int count = item.length;
            for (int i = 1; i < count; i++) {
                final int index = i;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        warningItem = item[index];
                        notifyDataSetChanged();
                    }
                }, i * 500);
            }
        }
    }


    /**
     * Caches a full row's child views so a rebind skips findViewById. pos is created once per
     * holder and overwritten on every bind.
     */
    class FormItemHolder {
        LinearLayout itemLayout;
        TextView title;
        TextView value1, value2, value3;
        ImageView icon, clear;
        View back;
        positionHolder pos;
        public FormItemHolder()
        {
        	pos = new positionHolder();
        }
        
    }
    
    

}
