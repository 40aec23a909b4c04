/*
 * Shows each Message of a Messages collection as one row with up to three text lines and a fixed
 * cheque icon, all in a single row layout. A line is shown only when its slot in the message's
 * content array is non-null, and since visibility is set on every bind, a recycled row never keeps
 * a stale line.
 */
package ir.pritevel.hesabdarplus.internal.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ir.pritevel.hesabdarplus.Locale;
import ir.pritevel.hesabdarplus.R;
import ir.pritevel.hesabdarplus.Typefaces;
import ir.pritevel.hesabdarplus.content.Message;
import ir.pritevel.hesabdarplus.content.Messages;

public class MessagesListAdapter extends BaseAdapter {

	private Context context;
	private Messages msgs;
    private LayoutInflater mInflater;

	
	public MessagesListAdapter(Context context,Messages msgs)
	{
		this.context = context;
        this.msgs = msgs;
        mInflater = LayoutInflater.from(context);
	}

    @Override
    public int getCount() {
        // Reads the messages list on every call, so changes to the list appear after
        // notifyDataSetChanged.
        return msgs.messages.size();
    }

    @Override
    public Object getItem(int position) {
        return msgs.messages.get(position);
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
    	MessageItemHolder holder;
        if (convertView == null) {
            holder = new MessageItemHolder();
            
            // Typefaces are applied only when a row is inflated. Recycled rows keep them, so
            // binding only sets text and visibility.
            convertView = mInflater.inflate(R.layout.message_item, null);
            holder.txtValue1 = (TextView) convertView.findViewById(R.id.txt_value1);
            holder.txtValue1.setTypeface(Typefaces.get(context, "BYekan"));
            holder.txtValue2 = (TextView) convertView.findViewById(R.id.txt_value2);
            holder.txtValue2.setTypeface(Typefaces.get(context, "BYekan"));
            holder.txtValue3 = (TextView) convertView.findViewById(R.id.txt_value3);
            holder.txtValue3.setTypeface(Typefaces.get(context, "BYekan"));
            holder.icon = (ImageView)convertView.findViewById(R.id.icon);
            convertView.setTag(holder);
        } else {
            holder = (MessageItemHolder) convertView.getTag();
        }

        convertView.setBackgroundResource(R.drawable.item_simple_selector);
    	
    	Message msg = msgs.messages.get(position);
        // content must have at least three entries. A null entry makes its line GONE and removes
        // its space, and only the third entry goes through Locale.getString before it is shown.
        if(msg.content[0]!=null) {
            holder.txtValue1.setText(msg.content[0]);
            holder.txtValue1.setVisibility(View.VISIBLE);
        }
        else
            holder.txtValue1.setVisibility(View.GONE);
        if(msg.content[1]!=null) {
            holder.txtValue2.setText(msg.content[1]);
            holder.txtValue2.setVisibility(View.VISIBLE);
        }
        else
            holder.txtValue2.setVisibility(View.GONE);
        if(msg.content[2]!=null) {
            holder.txtValue3.setText(Locale.getString(msg.content[2]));
            holder.txtValue3.setVisibility(View.VISIBLE);
        }
        else
            holder.txtValue3.setVisibility(View.GONE);

        // Every row gets the same icon whatever the message holds.
        holder.icon.setBackgroundResource(R.drawable.ic_action_cheque);
    	holder.pos.position = position;
    	return convertView;
    }
    
    /**
     * Holds the row's child views found at inflation. pos is created once and overwritten with the
     * position on each bind.
     */
    class MessageItemHolder {
    	TextView txtValue1,txtValue2,txtValue3;
    	ImageView icon; 
    	positionHolder pos;
        public MessageItemHolder()
        {
        	pos = new positionHolder();
        }
        
    }
    
    public class positionHolder
    {
    	public int position;
    }
}
