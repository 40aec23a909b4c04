/*
 * Binds each Check in a Checks collection to a check_item row for an Android list, reusing
 * inflated rows through a CheckItemHolder kept as the row's tag. When checks.checksViewFull is
 * set, getView picks the status icon and two action slots from the check's type and settled
 * transaction, and makes the icon of overdue unsettled checks blink. Each row's tappable views
 * share the holder's positionHolder as their tag, so the click listeners hand the row's current
 * position to the registered OnCheckButtonsClickListener. Started animators are kept in a list for
 * cancelAllAnim, and setEditingItem marks one row with a selected background.
 */
package ir.pritevel.hesabdarplus.internal.view;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

import ir.pritevel.hesabdarplus.Locale;
import ir.pritevel.hesabdarplus.PersianCalendar;
import ir.pritevel.hesabdarplus.R;
import ir.pritevel.hesabdarplus.Typefaces;
import ir.pritevel.hesabdarplus.content.Check;
import ir.pritevel.hesabdarplus.content.Checks;

import java.util.ArrayList;

public class ChecksListAdapter extends BaseAdapter {
	
	private LayoutInflater mInflater;
	private Context context;
	private Checks checks;
	/**
	 * Row drawn with the selected background. It is set only through setEditingItem, and
	 * getEditingItem reads it without a null check, so it must be set first.
	 */
	private positionHolder editingItem;
	/**
	 * Every animator getView has started for an overdue row, less those replaced on the same
	 * holder. cancelAllAnim cancels them but leaves them in the list.
	 */
	private ArrayList<ObjectAnimator> anim;
	/**
	 * Receives button and undo taps. The click listeners call it without a null check, so it has
	 * to be set before any row can be tapped.
	 */
	private OnCheckButtonsClickListener onCheckButtonsClickListener;
	
	public void setOnCheckButtonsClickListener(OnCheckButtonsClickListener l)
	{
		onCheckButtonsClickListener=l;
	}
	
    /**
     * Keeps the Checks collection by reference. getCount and getItem read it live, so after it
     * changes the owner calls notifyDataSetChanged to redraw.
     */
    public ChecksListAdapter(Context context, Checks checks) {
        this.context = context;
        this.checks = checks;
        this.mInflater = LayoutInflater.from(context);
        anim=new ArrayList<ObjectAnimator>();
        ObjectAnimator objectAnimator = new ObjectAnimator();
        objectAnimator.setPropertyName("alpha");
        objectAnimator.setFloatValues(1.0f, 0.0f);
        objectAnimator.setDuration(800);
        objectAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        
    }
    @Override
    public int getCount() {
    	return checks.getCount();
    }
    @Override
    public Object getItem(int position) {
    	return checks.get(position);
    }
    @Override
    public long getItemId(int position) {
        // The id is just the position, so it shifts when items are inserted or removed before it.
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
    	return 1;
    }
    /**
     * Looks up every child view once per inflated row and caches it in the holder, so recycled
     * rows skip findViewById. The four tappable views get the holder's own positionHolder object
     * as their tag rather than a number. getView can then update the position in one place, and
     * the listeners read the row's current position at tap time. Typefaces are applied only here,
     * because a recycled row keeps them.
     */
    private void setViews(CheckItemHolder holder,View convertView,int position)
    {
        holder.mTitle = (TextView) convertView.findViewById(R.id.title);
        
        holder.mDate = (TextView) convertView.findViewById(R.id.date);
        
        holder.mAmount = (TextView) convertView.findViewById(R.id.amount);
        
        holder.mAccount = (TextView) convertView.findViewById(R.id.account);
        
        holder.mPerson = (TextView) convertView.findViewById(R.id.person);
        
        holder.doneDate1 = (TextView) convertView.findViewById(R.id.done_date_1);
        
        holder.doneDate2 = (TextView) convertView.findViewById(R.id.done_date_2);
        
        holder.btn1 = (TextView) convertView.findViewById(R.id.btn_1);
        holder.btn1.setOnClickListener(clickListener);
        holder.btn1.setTag(holder.pos);
        
        holder.btn2 = (TextView) convertView.findViewById(R.id.btn_2);
        holder.btn2.setOnClickListener(clickListener);
        holder.btn2.setTag(holder.pos);
        
        holder.undo1=(ImageView)convertView.findViewById(R.id.undo_1);
        holder.undo1.setOnClickListener(onUndo1ClickListener);
        holder.undo1.setTag(holder.pos);
        
        holder.undo2=(ImageView)convertView.findViewById(R.id.undo_2);
        holder.undo2.setOnClickListener(onUndo2ClickListener);
        holder.undo2.setTag(holder.pos);
        
        holder.mIcon=(ImageView) convertView.findViewById(R.id.icon);
        
		holder.separator0 = convertView.findViewById(R.id.separator0);
		holder.separator1 = convertView.findViewById(R.id.separator1);
		holder.separator2 = convertView.findViewById(R.id.separator2);
        
        holder.mDescription = (TextView) convertView.findViewById(R.id.description);
        
        holder.mTitle.setTypeface(Typefaces.get(context, "BYekan"));
        holder.mDate.setTypeface(Typefaces.get(context, "BTitrBd"));
        holder.mAmount.setTypeface(Typefaces.get(context, "BTitrBd"));
        holder.mAccount.setTypeface(Typefaces.get(context, "BKoodkBd"));
        holder.mPerson.setTypeface(Typefaces.get(context, "BKoodkBd"));
        holder.doneDate1.setTypeface(Typefaces.get(context, "BKoodkBd"));
        holder.doneDate2.setTypeface(Typefaces.get(context, "BKoodkBd"));
        holder.btn1.setTypeface(Typefaces.get(context, "BKoodkBd"));
        holder.btn2.setTypeface(Typefaces.get(context, "BKoodkBd"));
        holder.mDescription.setTypeface(Typefaces.get(context, "BKoodkBd"));
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final int viewType=getItemViewType(position);
        CheckItemHolder holder;
        final Check check=checks.get(position);
        if (convertView == null) {
        	holder=new CheckItemHolder();
            convertView = mInflater.inflate(R.layout.check_item, null);
            
            setViews(holder,convertView,position);
            
            convertView.setTag(holder);
        } else {
        	holder = (CheckItemHolder)convertView.getTag();
        }
        if(viewType==0)
        {
            holder.mTitle.setVisibility(View.VISIBLE);
            holder.separator0.setVisibility(View.VISIBLE);
            {
	                holder.mDate.setVisibility(View.GONE);
	              holder.mAmount.setVisibility(View.GONE);
	              holder.mAccount.setVisibility(View.GONE);
	              holder.mPerson.setVisibility(View.GONE);
	              holder.doneDate1.setVisibility(View.GONE);
	              holder.doneDate2.setVisibility(View.GONE);
	              holder.btn1.setVisibility(View.GONE);
	              holder.btn2.setVisibility(View.GONE);
	              holder.mIcon.setVisibility(View.GONE);
	              holder.undo1.setVisibility(View.GONE);
	              holder.undo2.setVisibility(View.GONE);
	              
	              holder.separator1.setVisibility(View.GONE);
	              holder.separator2.setVisibility(View.GONE);
	              holder.mDescription.setVisibility(View.GONE);
            }
            convertView.setBackgroundResource(0);
            holder.mTitle.setText(check.getDate().toFullString());
        }
        else if(viewType==1)
        {
            // Detail layout: the title and first separator are hidden and every detail view is
            // made visible. Later steps hide the ones this check does not need.
            holder.mTitle.setVisibility(View.GONE);
            holder.separator0.setVisibility(View.GONE);
            holder.mDate.setVisibility(View.VISIBLE);
            holder.mAmount.setVisibility(View.VISIBLE);
            holder.mAccount.setVisibility(View.VISIBLE);
            holder.mPerson.setVisibility(View.VISIBLE);
            holder.doneDate1.setVisibility(View.VISIBLE);
            holder.doneDate2.setVisibility(View.VISIBLE);
            holder.btn1.setVisibility(View.VISIBLE);
            holder.btn2.setVisibility(View.VISIBLE);
            holder.mIcon.setVisibility(View.VISIBLE);
            holder.undo1.setVisibility(View.VISIBLE);
            holder.undo2.setVisibility(View.VISIBLE);
            holder.separator1.setVisibility(View.VISIBLE);
            holder.separator2.setVisibility(View.VISIBLE);
            holder.mDescription.setVisibility(View.VISIBLE);
            convertView.setBackgroundResource(R.drawable.item_sticky_note_simple_selector);
            
            holder.mAmount.setText(check.getAmount().getAmount());
            holder.mDate.setText(check.getDate().toFullString());
            
          // A pay check shows its amount in the expense color and a receive check in the income
          // color.
          if(check.getType()==Check.CHECK_PAY)
          {
        	  holder.mAmount.setTextColor(context.getResources().getColor(R.color.expense));
          }
          else if(check.getType()==Check.CHECK_RECEIVE)
          {
        	  holder.mAmount.setTextColor(context.getResources().getColor(R.color.income));
          }
            // A missing person or account hides its row. Their visibility is read again further
            // down to decide separator2.
            if(check.getPerson()!=null)
            {
                holder.mPerson.setText(Locale.getString(check.getPerson().getName()));
                holder.mPerson.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.mPerson.setVisibility(View.GONE);
            }
            if(check.getAccount()!=null)
            {
                holder.mAccount.setText(Locale.getString(check.getAccount().getName()));
                holder.mAccount.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.mAccount.setVisibility(View.GONE);
            }
            // The status icon, action buttons and done dates appear only in the full view.
            // Otherwise they are all hidden in the last branch.
            if(checks.checksViewFull)
            {
            	// overdue and not yet settled: highlight the date and blink the icon
            	if(check.getDate().compareTo(PersianCalendar.getNow())==-1 && check.getTransactionDoneId()==0)
            	{
                	// The date turns the expense color, and a new animator fades the icon from
                	// alpha 1 to 0 over 800 ms, repeating until cancelled.
                	holder.mDate.setTextColor(context.getResources().getColor(R.color.expense));
                	
                    ObjectAnimator objectAnimator = new ObjectAnimator();
                    objectAnimator.setPropertyName("alpha");
                    objectAnimator.setFloatValues(1.0f, 0.0f);
                    objectAnimator.setDuration(800);
                    objectAnimator.setRepeatCount(ObjectAnimator.INFINITE);
                    objectAnimator.setTarget(holder.mIcon);
                    objectAnimator.addListener(new Animator.AnimatorListener(){
	
						@Override
						public void onAnimationStart(Animator animation) {
							
						}
	
						@Override
						public void onAnimationEnd(Animator animation) {
							
						}
	
						@Override
						public void onAnimationCancel(Animator animation) {
							
						}
	
						@Override
						public void onAnimationRepeat(Animator animation) {
		                	// Only logs each repeat; the other callbacks do nothing.
		                	Log.i("CheckAnimation","OnCheckAnimationRepeat");
	
						}
                    	
                    });
                    // A holder's previous animator is cancelled and replaced in the adapter-wide
                    // list, so cancelAllAnim reaches the one that runs now.
                    if(holder.anim!=null)
                    {
                    	holder.anim.cancel();
                    	anim.remove(holder.anim);
                    }
                    anim.add(objectAnimator);
                	holder.anim=objectAnimator;
                	objectAnimator.start();
            	}
            	else
            	{
                	// Stops the blink when a recycled row is reused for a check that is not
                	// overdue, and shows the icon whole again.
                	if(holder.anim!=null)
                		holder.anim.cancel();
                	ViewHelper.setAlpha(holder.mIcon, 1f);
                	// Resets the date color that an earlier overdue check may have left on this
                	// recycled row.
                	holder.mDate.setTextColor(context.getResources().getColor(R.color.black));
            	}
            // Slot 1 is btn1, doneDate1 and undo1. An unsettled check shows btn1 labelled
            // check_collection for pay and check_dishonor for receive. btn2 below gets the
            // opposite labels, so each unsettled check offers both outcomes.
            if(check.getTransactionDoneId()==0)
            {
            	holder.mIcon.setBackgroundResource(R.drawable.ic_action_time);
            	if(check.getType()==Check.CHECK_PAY)
            	{
            		holder.btn1.setText(Locale.getString(context,R.string.check_collection));
            	}
            	else if(check.getType()==Check.CHECK_RECEIVE)
            	{
            		holder.btn1.setText(Locale.getString(context,R.string.check_dishonor));
            	} 
            	holder.btn1.setVisibility(View.VISIBLE);
            	holder.doneDate1.setVisibility(View.GONE);
            	holder.undo1.setVisibility(View.GONE);
            }
            else if(check.getTransactionDoneType()==10 || check.getTransactionDoneType()==11)
            {
            	holder.mIcon.setBackgroundResource(R.drawable.ic_accept);
            	holder.btn1.setVisibility(View.GONE);
            	if(check.getTransactionDoneDate()!=null)
            		holder.doneDate1.setText(check.getTransactionDoneDate().toFullString());
            	if(check.getType()==Check.CHECK_PAY)
            	{
                	holder.undo1.setVisibility(View.VISIBLE);
                	holder.doneDate1.setVisibility(View.VISIBLE);
            	}
            	else
            	{
                	holder.undo1.setVisibility(View.GONE);
                	holder.doneDate1.setVisibility(View.GONE);
            	}
            }
            else if(check.getTransactionDoneType()==13 || check.getTransactionDoneType()==12)
            {
            	holder.mIcon.setBackgroundResource(R.drawable.ic_cancel);
            	holder.btn1.setVisibility(View.GONE);
            	if(check.getTransactionDoneDate()!=null)
            		holder.doneDate1.setText(check.getTransactionDoneDate().toFullString());
            	if(check.getType()==Check.CHECK_RECEIVE)
            	{
                	holder.undo1.setVisibility(View.VISIBLE);
                	holder.doneDate1.setVisibility(View.VISIBLE);
            	}
            	else
            	{
                	holder.undo1.setVisibility(View.GONE);
                	holder.doneDate1.setVisibility(View.GONE);
            	}
            }
            else
            {
            	holder.btn1.setVisibility(View.GONE);
            	holder.undo1.setVisibility(View.GONE);
            }
            // Slot 2 makes the same decision for btn2, doneDate2 and undo2, with the check types
            // swapped, and sets the same icon as slot 1.
            if(check.getTransactionDoneId()==0)
            {
            	holder.mIcon.setBackgroundResource(R.drawable.ic_action_time);
            	if(check.getType()==Check.CHECK_PAY)
            	{
            		holder.btn2.setText(Locale.getString(context,R.string.check_dishonor));
            	}
            	else if(check.getType()==Check.CHECK_RECEIVE)
            	{
            		holder.btn2.setText(Locale.getString(context,R.string.check_collection));
            	} 
            	holder.btn2.setVisibility(View.VISIBLE);
            	holder.doneDate2.setVisibility(View.GONE);
            	holder.undo2.setVisibility(View.GONE);
            }
            else if(check.getTransactionDoneType()==10 || check.getTransactionDoneType()==11)
            {
            	holder.mIcon.setBackgroundResource(R.drawable.ic_accept);
            	holder.btn2.setVisibility(View.GONE);
            	if(check.getTransactionDoneDate()!=null)
            		holder.doneDate2.setText(check.getTransactionDoneDate().toFullString());
            	if(check.getType()==Check.CHECK_PAY)
            	{
                	holder.undo2.setVisibility(View.GONE);
                	holder.doneDate2.setVisibility(View.GONE);
            	}
            	else if(check.getType()==Check.CHECK_RECEIVE)
            	{
                	holder.undo2.setVisibility(View.VISIBLE);
                	holder.doneDate2.setVisibility(View.VISIBLE);
            	}
            }
            else if(check.getTransactionDoneType()==13 || check.getTransactionDoneType()==12)
            {
            	holder.mIcon.setBackgroundResource(R.drawable.ic_cancel);
            	holder.btn2.setVisibility(View.GONE);
            	if(check.getTransactionDoneDate()!=null)
            		holder.doneDate2.setText(check.getTransactionDoneDate().toFullString());
            	if(check.getType()==Check.CHECK_PAY)
            	{
                	holder.undo2.setVisibility(View.VISIBLE);
                	holder.doneDate2.setVisibility(View.VISIBLE);
            	}
            	else if(check.getType()==Check.CHECK_RECEIVE)
            	{
                	holder.undo2.setVisibility(View.GONE);
                	holder.doneDate2.setVisibility(View.GONE);
            	}
            }
            else
            {
            	holder.btn2.setVisibility(View.GONE);
            	holder.undo2.setVisibility(View.GONE);
            }

            }
            else
            {
            	// Compact view: the date goes back to black and every status and action view is
            	// hidden.
            	holder.mDate.setTextColor(context.getResources().getColor(R.color.black));
            	holder.mIcon.setVisibility(View.GONE);
	        	holder.btn1.setVisibility(View.GONE);
	        	holder.btn2.setVisibility(View.GONE);
            	holder.undo1.setVisibility(View.GONE);
            	holder.undo2.setVisibility(View.GONE);
            	holder.doneDate1.setVisibility(View.GONE);
            	holder.doneDate2.setVisibility(View.GONE);
            }
            
            // separator2 shows only when there is a description and at least one of account or
            // person is visible. For example, a check with a description but no person and no
            // account gets no separator2.
            if(check.getDescription()!=null)
            {
            	holder.mDescription.setText(Locale.getString(check.getDescription()));
            	holder.mDescription.setVisibility(View.VISIBLE);
            	
                if(holder.mAccount.getVisibility()!=View.VISIBLE && holder.mPerson.getVisibility()!=View.VISIBLE)
                	holder.separator2.setVisibility(View.GONE);
                else
                	holder.separator2.setVisibility(View.VISIBLE);
            }
            else
            {
            	holder.mDescription.setVisibility(View.GONE);
            	holder.separator2.setVisibility(View.GONE);
            }
            
        	// The row at editingItem's position gets the selected background and every other row
        	// the plain one. This replaces the background set at the start of this branch.
        	if(editingItem!=null && editingItem.position==position)
        	{
        		convertView.setBackgroundResource(R.drawable.item_sticky_note_selected_selector);
        	}
        	else
        	{
        		convertView.setBackgroundResource(R.drawable.item_sticky_note_simple_selector);
        	}
        }
        // Written after binding, on both new and recycled rows. The tappable views' tags are this
        // same object, so a tap after recycling reports the new position.
        holder.pos.position=position;
        return convertView;
    }

    /**
     * Mutable position box shared as the tag of a row's tappable views, so one write in getView
     * updates all of them.
     */
    public class positionHolder{
    	public int position;
    }

    /**
     * Stores the item by reference and redraws the list so the selected background moves to its
     * position.
     */
    public void setEditingItem(positionHolder item)
    {
    	editingItem=item;
    	this.notifyDataSetChanged();
    }
    
    public int getEditingItem()
    {
    	// Throws NullPointerException if setEditingItem has not been given an item.
    	return editingItem.position;
    }
    
    /**
     * Cancels every recorded animator, including those on rows since recycled. The list is not
     * cleared, so a later call visits them again.
     */
    public void cancelAllAnim() {
    	int count=anim.size();
    	for(int i=0;i<count;i++)
    	{
    		anim.get(i).cancel();
    	}
	}
    
    /**
     * Per-row cache of child views, kept as the row's tag. anim is the animator last assigned to
     * this row's icon, if any.
     */
    class CheckItemHolder
    {
    	
        TextView mTitle;
        TextView mDate;
        TextView mAmount;
        TextView mAccount;
        TextView mPerson;
        TextView doneDate1;
        TextView doneDate2;
        TextView btn1;
        TextView btn2;
        ImageView undo1;
        ImageView undo2;
        ImageView mIcon;
        
		View separator0;
		View separator1;
		View separator2;
        
        TextView mDescription;
        positionHolder pos=new positionHolder();
        public ObjectAnimator anim;
    }
  /**
   * Shared by btn1 and btn2. It passes the tapped view as well, so the receiver can tell by its id
   * which of the two was pressed.
   */
  private View.OnClickListener clickListener = new View.OnClickListener() {
    	@Override
    	public void onClick(View v){
    		positionHolder pos=(positionHolder)v.getTag();
    		int position=pos.position;
    		onCheckButtonsClickListener.OnCheckButtonsClick(position,v);
    	}
    };
  /**
   * Reports only the position. onUndo2ClickListener makes the same call, so the arguments do not
   * tell slot 1's undo from slot 2's.
   */
  private View.OnClickListener onUndo1ClickListener = new View.OnClickListener() {
    	@Override
    	public void onClick(View v){
    		positionHolder pos=(positionHolder)v.getTag();
    		int position=pos.position;
    		onCheckButtonsClickListener.OnCheckUndoClick(position);
    	}
    };
  private View.OnClickListener onUndo2ClickListener = new View.OnClickListener() {
    	@Override
    	public void onClick(View v){
    		positionHolder pos=(positionHolder)v.getTag();
    		int position=pos.position;
    		onCheckButtonsClickListener.OnCheckUndoClick(position);
    	}
    };
	/**
	 * Implemented by the host to act on row taps. Positions are adapter positions into the Checks
	 * collection.
	 */
	public interface OnCheckButtonsClickListener
	{
		public void OnCheckButtonsClick(int position,View v);
		public void OnCheckUndoClick(int position);
	}
}
