/*
 * Shows a dialog for picking an hour and minute on the date picker layout: the year slot shows the
 * hour, the day slot shows the minute and the month slot shows a fixed separator. Tapping the hour
 * or the minute opens a popup with a seek bar and plus and minus buttons, all of which edit a
 * working clone of the time. Holding a button repeats its step every 100 ms through a shared
 * Timer, whose ticks are posted back through the Handler. Set passes the working time to the
 * OnTimeSetListener and closes the dialog; Cancel closes it without reporting.
 */
package ir.pritevel.hesabdarplus.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import ir.pritevel.hesabdarplus.Locale;
import ir.pritevel.hesabdarplus.R;
import ir.pritevel.hesabdarplus.Time;
import ir.pritevel.hesabdarplus.Typefaces;

import java.util.Timer;
import java.util.TimerTask;

public class TimePicker extends Dialog implements View.OnClickListener{
	public void setOnTimeSetListener(OnTimeSetListener l) {
		onTimeSetListener = l;
	}

	/**
	 * The callback interface used to indicate the user is done filling in
	 * the time (they clicked on the 'Set' button).
	 */
	public interface OnTimeSetListener {

	    /**
	     * @param time The time that was set.
	     */
	    void onTimeSet(Time time);
	}
	TextView txtTitle;
	TextView txtYear;
	TextView txtMonth;
	TextView txtDay;
	TextView btnCancel;
	TextView btnSet;
	/**
	 * Working time edited by every control; the constructor stores a clone, so edits go to that
	 * clone, and callers see them through onTimeSet or getContent.
	 */
	Time time; 
	Context context;
	/**
	 * Popup that is open, or null once it has been dismissed; onBackPressed checks it to close the
	 * popup before the dialog.
	 */
	PopupWindow mPopupWindow;
	/**
	 * Seek bar of the most recently opened popup, kept so updateSeekBar can move it after each
	 * plus or minus step.
	 */
	SeekBar seekBar;
	/**
	 * Created on the thread that builds the dialog, so Runnables posted from Timer threads run
	 * there and can touch the views.
	 */
	private Handler handler;
	/**
	 * Shared by both buttons for repeating steps; a long click sets it, and a touch release
	 * cancels and clears it.
	 */
	private Timer timer;
	private OnTimeSetListener onTimeSetListener;

	public TimePicker(Context context, Time time, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		this.time = time.clone();
		this.context = context;
		handler = new Handler();
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		Drawable dr = context.getResources().getDrawable(R.drawable.white_box_rounded_shape);
		getWindow().setBackgroundDrawable(dr);
		setContentView(R.layout.date_picker_dialog);
		ImageView icon = (ImageView) this.findViewById(R.id.icon);
		icon.setImageResource(R.drawable.ic_action_time);
		
		DisplayMetrics displaymetrics = new DisplayMetrics();
		this.getWindow().getWindowManager().getDefaultDisplay()
				.getMetrics(displaymetrics);

		// Dialog width is a resource percentage of the screen width. For example, 80 on a
		// 1080-pixel screen gives 0.8 and 864 pixels; the height follows the content.
		int percent = context.getResources().getInteger(
				R.integer.dialog_size_percent);
		float per = percent / 100.0f;
		
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		// Starting from the window's current attributes means only the width and height change.
		lp.copyFrom(getWindow().getAttributes());
		lp.width = (int) (displaymetrics.widthPixels * per);
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

		getWindow().setAttributes(lp);
		
		init();
	}
	
	private void init(){
		if(time == null){
			time = Time.getNow();
		}
		txtTitle = (TextView) this.findViewById(R.id.title);
		txtTitle.setTypeface(Typefaces.get(context, "BYekan"));
		txtTitle.setText(Locale.getString(context, R.string.time));
		
		txtYear = (TextView) this.findViewById(R.id.year);
		txtYear.setTypeface(Typefaces.get(context, "BYekan"));
		txtYear.setOnClickListener(this);
		
		txtMonth = (TextView) this.findViewById(R.id.month);
		txtMonth.setTypeface(Typefaces.get(context, "BYekan"));
		// The middle slot only shows the separator, so it takes no clicks.
		txtMonth.setClickable(false);
		
		txtDay = (TextView) this.findViewById(R.id.day);
		txtDay.setTypeface(Typefaces.get(context, "BYekan"));
		txtDay.setOnClickListener(this);
		
		btnCancel = (TextView) this.findViewById(R.id.btn1);
		btnCancel.setTypeface(Typefaces.get(context, "BYekan"));
		btnCancel.setText(Locale.getString(context, R.string.cancel));
		btnCancel.setOnClickListener(this);
		
		btnSet = (TextView) this.findViewById(R.id.btn2);
		btnSet.setTypeface(Typefaces.get(context, "BYekan"));
		btnSet.setText(Locale.getString(context, R.string.ok));
		btnSet.setOnClickListener(this);
		
		updateTexts();
	}
	
	private void updateTexts(){
		// The year slot holds the hour and the day slot holds the minute.
		txtYear.setText(time.getShowingHour());
		txtMonth.setText(" : ");
		txtDay.setText(time.getShowingMinute());
	}
	
	private void updateSeekBar(View v){
		if(v == txtDay){
			// This setProgress is not from the user, so the listener in showPopup ignores it and
			// does not write the value back.
			seekBar.setProgress(time.getMinute());
		}else if(v == txtYear){
			seekBar.setProgress(time.getHour());
		}
	}

	@Override
	public void onClick(View v) {
		if(v == btnCancel){
			dismiss();
		}else if(v == btnSet){
			onTimeSetListener.onTimeSet(time);
			dismiss();
		}else if(v == txtYear){
			showPopup(v);
		}else if(v == txtDay){
			showPopup(v);
		}
	}
	
	/**
	 * Steps the field shown by the given view by one, then brings the seek bar and the labels in
	 * line with the new value.
	 */
	private void onAddClick(final View view){
		if(view == txtDay){
			time.addMinute(1);
		}else if(view == txtYear){
			time.addHour(1);
		}
		updateSeekBar(view);
		updateTexts();
	}
	
	private void onSubtractClick(final View view){
		if(view == txtDay){
			time.subtractMinute(1);
		}else if(view == txtYear){
			time.subtractHour(1);
		}
		updateSeekBar(view);
		updateTexts();
	}
	
	private void showPopup(final View view){
		// The highlight stays until the popup's dismiss listener restores the normal background.
		view.setBackgroundResource(R.drawable.item_simple_selected_shape);
		View mView = LayoutInflater.from(context).inflate(R.layout.date_picker_popup, null);
		seekBar = (SeekBar) mView.findViewById(R.id.seekBar1);
		LinearLayout btnAdd = (LinearLayout) mView.findViewById(R.id.btn_add);
		LinearLayout btnSubtract = (LinearLayout) mView.findViewById(R.id.btn_subtract);
		btnAdd.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A press applies one step at once, and a release stops any repeat started by a
				// long click. Returning false leaves the event to the view, so the long click can
				// still be detected.
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					onAddClick(view);
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					if(timer != null){
						timer.cancel();
						timer = null;
					}
				}
				return false;
			}
		});
		btnSubtract.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					onSubtractClick(view);
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					if(timer != null){
						timer.cancel();
						timer = null;
					}
				}
				return false;
			}
		});
		btnAdd.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// A long click reuses the shared Timer if one exists and adds a task that fires at
				// once and then every 100 ms. Each tick is posted to the handler because Timer
				// tasks run on a background thread.
				if(timer == null){
					timer = new Timer();
				}
				timer.scheduleAtFixedRate(new TimerTask() {
					@Override
					public void run() {
			            handler.post(new Runnable(){
							@Override
							public void run() {
								onAddClick(view);
							}
			            });
					}
				}, 0, 100);
				return true;
			}
		});
		btnSubtract.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if(timer == null){
					timer = new Timer();
				}
				timer.scheduleAtFixedRate(new TimerTask() {
					@Override
					public void run() {
			            handler.post(new Runnable(){
							@Override
							public void run() {
								onSubtractClick(view);
							}
			            });
					}
				}, 0, 100);
				return true;
			}
		});
		if(view == txtDay){
			seekBar.setVisibility(View.VISIBLE);
		}else if(view == txtMonth){
			seekBar.setVisibility(View.VISIBLE);
		}else if(view == txtYear){
			seekBar.setVisibility(View.VISIBLE);
		}
		// The range matches the field, 0 to 59 for minutes and 0 to 23 for hours, and the bar
		// starts at the current value.
		if(view == txtDay){
    		int max = 59;
    		seekBar.setMax(max);
    		seekBar.setProgress(time.getMinute());
    	}else if(view == txtYear){
    		int max = 23;
    		seekBar.setMax(max);
    		seekBar.setProgress(time.getHour());
    	}
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only drags by the user change the time; moves made by updateSeekBar are ignored
				// here.
				if(fromUser){
					if(view == txtDay){
						time.setMinute(progress);
					}else if(view == txtYear){
						time.setHour(progress);
					}
					updateTexts();
				}
			}
		});
		mPopupWindow = new PopupWindow(context);
		
		Drawable dr = context.getResources().getDrawable(R.drawable.chart_popup_shape);
		mPopupWindow.setBackgroundDrawable(dr);
		
		mPopupWindow.setContentView(mView);
		mPopupWindow.setWidth(LayoutParams.WRAP_CONTENT);
		mPopupWindow.setHeight(LayoutParams.WRAP_CONTENT);
		// The popup is not focusable, so the back key reaches the dialog, which is why
		// onBackPressed closes the popup itself. Touches outside the popup close it.
		mPopupWindow.setFocusable(false);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				view.setBackgroundResource(R.drawable.item_simple_rounded_selector);
				// Clearing the field lets the next back press close the dialog.
				mPopupWindow = null;
			}
		});
		if (!mPopupWindow.isShowing()) {
			// The popup appears just below the tapped label, shifted 10 pixels down.
			mPopupWindow.showAsDropDown(view, 0, 10);
		}
	}
	
	@Override
    public void onBackPressed() {
		// Back first closes an open popup, and it closes the dialog only when no popup is showing.
		if(mPopupWindow != null && mPopupWindow.isShowing()){
			mPopupWindow.dismiss();
		}else{
			super.onBackPressed();
		}
    }
	
	/**
	 * Returns the working time, including edits made without pressing Set.
	 */
	public Time getContent(){
		return time;
	}
}
