/*
 * Shows a dialog for editing a PersianCalendar date. Tapping the year, month or day label opens a
 * drop-down popup with add and subtract buttons, and for month and day also a seek bar. Each
 * change mutates currentDate and then updateTexts redraws the labels; button steps also call
 * updateSeekBar to move the bar to match. Touch-down steps once, a long press starts a Timer that
 * posts a step every 100 ms through the Handler, and touch-up or cancel stops it. OK passes
 * currentDate to the listener.
 */
package ir.pritevel.hesabdarplus.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import ir.pritevel.hesabdarplus.Locale;
import ir.pritevel.hesabdarplus.PersianCalendar;
import ir.pritevel.hesabdarplus.R;
import ir.pritevel.hesabdarplus.Typefaces;

import java.util.Timer;
import java.util.TimerTask;

public class DatePicker extends Dialog implements View.OnClickListener{
	
	/**
	 * The popup now open, or null after it has been dismissed; onBackPressed checks it to close
	 * the popup before the dialog.
	 */
	PopupWindow mPopupWindow;
	
	/**
	 * Created on the constructing thread so that Timer tasks, which run on a background thread,
	 * can post label updates back to it.
	 */
	private Handler handler;
	/**
	 * Shared by the add and subtract long presses; it is non-null only while an auto-repeat runs.
	 */
	private Timer timer;
	
	TextView txtTitle;
	
	TextView txtYear;
	TextView txtMonth;
	TextView txtDay;
	
	/**
	 * Points at the bar of the most recently opened popup and is replaced each time showPopup
	 * runs.
	 */
	SeekBar seekBar;
	
	TextView btnCancel;
	TextView btnSet;
	
	/**
	 * Built from date.Clone() in the constructor; every edit changes this object, which OK hands
	 * to the listener.
	 */
	PersianCalendar currentDate;
	/**
	 * 0 shows year, month and day; 1 hides the day label; 2 hides day and month; updateTitle
	 * follows the same values.
	 */
	int calendarType;
	
	Context context;
	
	private OnDateSetListener onDateSetListener;
	
	public interface OnDateSetListener{
		public void onDateSet(PersianCalendar date);
	}
	
	public void setOnDateSetListener(OnDateSetListener l){
		onDateSetListener = l;
	}
	
	public DatePicker(Context context, PersianCalendar date, int calendarType, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		
		this.calendarType = calendarType;
		currentDate = date.Clone();
		this.context = context;
		handler = new Handler();
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(context.getResources().getDrawable(R.drawable.white_box_rounded_shape));
		setContentView(R.layout.date_picker_dialog);
		
		DisplayMetrics displaymetrics = new DisplayMetrics();
	    getWindow().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
	    
	    // The dialog width is a resource percentage of the screen width; for example, 90 on a
	    // 1080-pixel screen gives (int)(1080 * 0.9) = 972 pixels, with the height wrapping its
	    // content.
	    int percent = context.getResources().getInteger(R.integer.dialog_size_percent);
	    float per = (float)percent / 100f;
	    
	    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
	    lp.copyFrom(getWindow().getAttributes());
	    lp.width = (int)(displaymetrics.widthPixels * per);
	    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
	    getWindow().setAttributes(lp);
		
		init();
	}
	
	private void init(){
		if(currentDate == null)
			currentDate = PersianCalendar.getNow();
		txtTitle = (TextView) findViewById(R.id.title);
		txtTitle.setTypeface(Typefaces.get(context, "BYekan"));
		
		txtYear = (TextView) findViewById(R.id.year);
		txtYear.setTypeface(Typefaces.get(context, "BYekan"));
		txtYear.setOnClickListener(this);
		
		txtMonth = (TextView) findViewById(R.id.month);
		txtMonth.setTypeface(Typefaces.get(context, "BYekan"));
		txtMonth.setOnClickListener(this);
		
		txtDay = (TextView) findViewById(R.id.day);
		txtDay.setTypeface(Typefaces.get(context, "BYekan"));
		txtDay.setOnClickListener(this);
		
		btnCancel = (TextView) findViewById(R.id.btn1);
		btnCancel.setTypeface(Typefaces.get(context, "BYekan"));
		btnCancel.setText(Locale.getString(context, R.string.cancel));
		btnCancel.setOnClickListener(this);
		
		btnSet = (TextView) findViewById(R.id.btn2);
		btnSet.setTypeface(Typefaces.get(context, "BYekan"));
		btnSet.setText(Locale.getString(context, R.string.ok));
		btnSet.setOnClickListener(this);
		
		switch (calendarType) {
			case 0:{
				break;
			}
			case 1:{
				txtDay.setVisibility(View.GONE);
				break;
			}
			case 2:{
				txtDay.setVisibility(View.GONE);
				txtMonth.setVisibility(View.GONE);
				break;
			}
			default:
				break;
		}
		
		updateTexts();
	}
	
	private void updateTitle(){
		switch (calendarType) {
			case 0:{
				// Day mode titles the dialog with the weekday name and the full date; month and
				// year modes show a fixed label instead.
				txtTitle.setText(currentDate.getDayOfWeekName(context) + " " + currentDate.toFullString());
				break;
			}
			case 1:{
				txtTitle.setText(Locale.getString(context, R.string.monthly_calendar));
				break;
			}
			case 2:{
				txtTitle.setText(Locale.getString(context, R.string.yearly_calendar));
				break;
			}
			default:
				txtTitle.setText(currentDate.getDayOfWeekName(context) + " " + currentDate.toFullString());
				break;
		}
	}
	
	private void updateTexts(){
		updateTitle();
		txtYear.setText(String.valueOf(currentDate.getYear()));
		txtMonth.setText(currentDate.getMonthName(context));
		txtDay.setText(String.valueOf(currentDate.getDayOfMonth()));
	}
	
	/**
	 * Keeps the open popup's bar in step after a button step. Progress is zero-based, so day 15
	 * becomes 14 and year 1365 becomes 5.
	 */
	private void updateSeekBar(View v){
		if(v == txtDay){
			seekBar.setProgress(currentDate.getDayOfMonth() - 1);
		}else if(v == txtMonth){
			seekBar.setProgress(currentDate.getMonth() - 1);
		}else if(v == txtYear){
			seekBar.setProgress(currentDate.getYear() - 1360);
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v == btnCancel){
			dismiss();
		}else if(v == btnSet){
			onDateSetListener.onDateSet(currentDate);
			dismiss();
		}else if(v == txtYear){
			showPopup(v);
		}else if(v == txtMonth){
			showPopup(v);
		}else if(v == txtDay){
			showPopup(v);
		}
	}

	/**
	 * Steps the field of the tapped label by one through the matching PersianCalendar method, then
	 * resyncs the bar and the labels.
	 */
	private void onAddClick(final View view){
		if(view == txtDay){
			currentDate.justAddDay();
		}else if(view == txtMonth){
			currentDate.justAddMonth();
		}else if(view == txtYear){
			currentDate.addYear();
		}
		updateSeekBar(view);
		updateTexts();
	}
	
	private void onSubtractClick(final View view){
		if(view == txtDay){
			currentDate.justSubtractDay();
		}else if(view == txtMonth){
			currentDate.justSubtractMonth();
		}else if(view == txtYear){
			currentDate.subtractYear();
		}
		updateSeekBar(view);
		updateTexts();
	}
	
	private void showPopup(final View view){	
		// Marks the tapped label while its popup is open; the dismiss listener below restores the
		// normal background.
		view.setBackgroundResource(R.drawable.item_simple_selected_shape);
		
		// A fresh popup view is inflated on every tap, so the listeners below capture this call's
		// label and the seekBar field is repointed.
		View mView = LayoutInflater.from(context).inflate(R.layout.date_picker_popup, null);
		
		seekBar = (SeekBar) mView.findViewById(R.id.seekBar1);
		
		LinearLayout btnAdd = (LinearLayout) mView.findViewById(R.id.btn_add);
		LinearLayout btnSubtract = (LinearLayout) mView.findViewById(R.id.btn_subtract);
		
		btnAdd.setOnTouchListener(new View.OnTouchListener() {
			
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// ACTION_DOWN steps once right away; ACTION_UP or ACTION_CANCEL stops any
				// auto-repeat begun by the long press.
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					onAddClick(view);
				}else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
					if(timer != null){
						timer.cancel();
						timer = null;
					}
				}
				return false;
			}
		});
		
		btnSubtract.setOnTouchListener(new View.OnTouchListener() {
			
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					onSubtractClick(view);
				}else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
					if(timer != null){
						timer.cancel();
						timer = null;
					}
				}
				return false;
			}
		});
		
		// A long press fires while the finger is still down, after ACTION_DOWN has already stepped
		// once. Returning true consumes it.
		btnAdd.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {				
				if(timer == null)
					timer = new Timer();
				// Delay 0 means the first repeat is immediate, and then one follows every 100 ms
				// until touch-up cancels the timer.
				timer.scheduleAtFixedRate(new TimerTask() {
					
					@Override
					public void run() {
						// TimerTask runs off the main thread, so each step is posted to the
						// Handler to run on the thread that owns the dialog's views.
						handler.post(new Runnable() {
							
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
				if(timer == null)
					timer = new Timer();
				timer.scheduleAtFixedRate(new TimerTask() {
					
					@Override
					public void run() {
						handler.post(new Runnable() {
							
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
			// Years get no bar here and change only through the buttons, though updateSeekBar
			// still sets the hidden bar's progress.
			seekBar.setVisibility(View.GONE);
		}
		
		if(view == txtDay){
			int max = currentDate.getCurrentMonthLength();
			// The bar range is zero-based: a 31-day month gives max 30, and progress p maps back
			// to day p + 1.
			seekBar.setMax(--max);
			seekBar.setProgress(currentDate.getDayOfMonth() - 1);
		}else if(view == txtMonth){
			int max = 11;
			seekBar.setMax(max);
			seekBar.setProgress(currentDate.getMonth() - 1);
		}else if(view == txtYear){
			// The year bar spans 61 values, progress 0 to 60 for years 1360 to 1420.
			int max = 60;
			seekBar.setMax(max);
			seekBar.setProgress(currentDate.getYear() - 1360);
		}
		
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags write the date; setProgress calls from updateSeekBar also fire
				// this callback and must not feed back into the date.
				if(fromUser){
					if(view == txtDay){
						currentDate.setDayOfMonth(progress + 1);
					}else if(view == txtMonth){
						currentDate.setMonth(progress + 1);
					}else if(view == txtYear){
						currentDate.setYear(progress + 1360);
					}
					updateTexts();
				}
			}
		});

		mPopupWindow = new PopupWindow(context);
		
		mPopupWindow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.chart_popup_shape));
		mPopupWindow.setContentView(mView);
		mPopupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		mPopupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		// Not focusable, so the dialog keeps key events and onBackPressed can close the popup
		// first; touches outside also close it.
		mPopupWindow.setFocusable(false);
		mPopupWindow.setOutsideTouchable(true);
		
		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				view.setBackgroundResource(R.drawable.item_simple_rounded_selector);
				// Cleared so that the next back press falls through to the dialog.
				mPopupWindow = null;
			}
		});
		
		// A newly created popup is never showing, so this check always passes and the popup opens
		// 10 pixels below the label.
		if(!mPopupWindow.isShowing()){
			mPopupWindow.showAsDropDown(view, 0, 10);
		}
	}
	
	@Override
	public void onBackPressed() {
		if (mPopupWindow != null && mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
		}else super.onBackPressed();
	}
	
	/**
	 * Returns the object being edited, including changes made without pressing OK.
	 */
	public PersianCalendar getContent() {
		return currentDate;
	}
}
