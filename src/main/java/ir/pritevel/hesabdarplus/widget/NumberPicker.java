/*
 * Picks a signed integer in a dialog that reuses the date picker layout. The middle text shows the
 * magnitude, the left text shows one of three postfix words chosen by the sign, and the right text
 * shows an optional prefix. Tapping the value or the sign text opens a popup under it. For the
 * value, add and subtract buttons step the magnitude within range and repeat through a Timer while
 * held. For the sign, a three-step seek bar sets the number to -1, 0 or 1. Set reports number to
 * the listener and cancel drops it. The prefix, postfix and title setters redraw at once, so they
 * work at any time after construction.
 */
package ir.pritevel.hesabdarplus.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import ir.pritevel.hesabdarplus.Locale;
import ir.pritevel.hesabdarplus.R;
import ir.pritevel.hesabdarplus.Typefaces;

import java.util.Timer;
import java.util.TimerTask;

/**
 * One onClick serves the two buttons and the two tappable texts, told apart by identity.
 */
public class NumberPicker extends Dialog implements View.OnClickListener {

	Context context;
	TextView txtYear, txtMonth, txtDay;
	PopupWindow mPopupWindow;
	SeekBar seekBar;
	TextView btnCancel, btnSet;
	TextView txtTitle;
	String title;
	private OnNumberSetListener onNumberSetListener;
	/**
	 * The sign carries meaning: negative, zero and positive select different postfix words, and
	 * zero hides the value text.
	 */
	int number = 1;
	String[] postfix;
	String prefix;
	int[] range; // range of the selected number [min, max]
	/**
	 * Shared by the add and subtract long presses. The ACTION_UP and ACTION_CANCEL handlers cancel
	 * it and clear it to null.
	 */
	private Timer timer;
	private Handler handler;

	public interface OnNumberSetListener {
		void onNumberSet(int number);
	}

	public void setOnNumberSetListener(OnNumberSetListener l) {
		onNumberSetListener = l;
	}

	public NumberPicker(Context context, int number, boolean cancelable,
			OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		this.number = number;
		this.context = context;
		range = new int[2];
		// Created on the constructing thread, so the runnables the timer posts run there.
		handler = new Handler();
		range[0] = 1;
		range[1] = Integer.MAX_VALUE;

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(
				context.getResources().getDrawable(
						R.drawable.white_box_rounded_shape));
		setContentView(R.layout.date_picker_dialog);
		
		// The layout's year, month and day views are used as sign label, value and prefix label.
		ImageView icon = (ImageView) findViewById(R.id.icon);
		icon.setImageResource(R.drawable.ic_action_date);
		
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay()
				.getMetrics(displaymetrics);
		int percent = context.getResources().getInteger(R.integer.dialog_size_percent);
		float per = percent/100.0f;
		int width = (int) (displaymetrics.widthPixels * per);

		LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(getWindow().getAttributes());
		lp.width = width;
		lp.height = LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(lp);

		init();
	}

	private void init() {
		// title is still null when the constructor calls init, so the date string is shown until
		// setTitle replaces it.
		if (title == null)
			title = Locale.getString(context, R.string.date);

		txtTitle = (TextView) findViewById(R.id.title);
		txtTitle.setTypeface(Typefaces.get(context, "BYekan"));
		txtTitle.setText(title);

		txtYear = (TextView) findViewById(R.id.year);
		txtYear.setTypeface(Typefaces.get(context, "BYekan"));
		txtYear.setClickable(false);
		txtYear.setOnClickListener(this);

		txtMonth = (TextView) findViewById(R.id.month);
		txtMonth.setTypeface(Typefaces.get(context, "BYekan"));
		txtMonth.setClickable(true);
		txtMonth.setOnClickListener(this);

		txtDay = (TextView) findViewById(R.id.day);
		txtDay.setTypeface(Typefaces.get(context, "BYekan"));
		// The prefix label has no click listener and only displays text.
		txtDay.setClickable(false);

		btnCancel = (TextView) findViewById(R.id.btn1);
		btnCancel.setTypeface(Typefaces.get(context, "BYekan"));
		btnCancel.setText(Locale.getString(context, R.string.cancel));
		btnCancel.setOnClickListener(this);

		btnSet = (TextView) findViewById(R.id.btn2);
		btnSet.setTypeface(Typefaces.get(context, "BYekan"));
		btnSet.setText(Locale.getString(context, R.string.ok));
		btnSet.setOnClickListener(this);

		updateTexts();
	}

	/**
	 * With postfix null the sign label is hidden. With fewer than 3 entries its text and
	 * visibility are left as they were. For example, number -3 shows postfix[0] and "3", while 0
	 * shows postfix[1] and hides the value.
	 */
	private void updateTexts() {
		if (postfix != null) {
			if (postfix.length >= 3) {
				txtYear.setVisibility(View.VISIBLE);
				if (number < 0) {
					txtYear.setText(postfix[0]);
					txtMonth.setVisibility(View.VISIBLE);
				} else if (number == 0) {
					txtYear.setText(postfix[1]);
					txtMonth.setVisibility(View.GONE);
				} else {
					txtYear.setText(postfix[2]);
					txtMonth.setVisibility(View.VISIBLE);
				}
			}
		} else {
			txtYear.setVisibility(View.GONE);
		}

		// Only the magnitude is shown. The sign appears through the postfix word.
		txtMonth.setText(String.valueOf(Math.abs(number)));

		if (prefix != null) {
			txtDay.setVisibility(View.VISIBLE);
			txtDay.setText(prefix);
		} else {
			txtDay.setVisibility(View.GONE);
		}
	}

	/**
	 * Acts only for the sign view, mapping negative, zero and positive to progress 0, 1 and 2.
	 * Calls with the value view do nothing.
	 */
	private void updateSeekBar(View v) {
		if (v == txtYear) {
			if (number < 0) {
				seekBar.setProgress(0);
			} else if (number == 0) {
				seekBar.setProgress(1);
			} else {
				seekBar.setProgress(2);
			}
		}
	}

	@Override
	public void onClick(View v) {

		if (v == btnCancel) {
			dismiss();
		} else if (v == btnSet) {
			onNumberSetListener.onNumberSet(number);
			dismiss();
		} else if (v == txtYear) {
			showPopup(v);
		} else if (v == txtMonth) {
			showPopup(v);
		}

	}

	/**
	 * Moves the number away from zero and keeps its sign, but only while the magnitude is below
	 * range[1]. With range [1, 5], 3 becomes 4 and -5 stays -5. Zero never changes here.
	 */
	private void onAddClick(View view) {
		if (view == txtMonth) {
			if (Math.abs(number) < range[1]) {
				if (number < 0)
					number--;
				else if (number > 0)
					number++;
			}
		}

		updateSeekBar(view);
		updateTexts();
	}

	/**
	 * Moves the number toward zero only while the magnitude is above range[0], so it never crosses
	 * zero. With min 1, 2 becomes 1 and 1 stays 1.
	 */
	private void onSubtractClick(View view) {
		if (view == txtMonth) {
			if (Math.abs(number) > range[0]) {
				if (number < 0)
					number++;
				else if (number > 0)
					number--;
			}
		}

		updateSeekBar(view);
		updateTexts();
	}

	/**
	 * Builds a new popup each time and highlights the anchor. Dismissing the popup restores the
	 * anchor's background and clears mPopupWindow.
	 */
	private void showPopup(final View view) {
		view.setBackgroundResource(R.drawable.item_simple_selected_shape);

		View mView = LayoutInflater.from(context).inflate(
				R.layout.date_picker_popup, null);

		seekBar = (SeekBar) mView.findViewById(R.id.seekBar1);
		LinearLayout btnAdd = (LinearLayout) mView.findViewById(R.id.btn_add);
		LinearLayout btnSubtract = (LinearLayout) mView
				.findViewById(R.id.btn_subtract);

		btnAdd.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					onAddClick(view);
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					if (timer != null) {
						timer.cancel();
						timer = null;
					}
				}
				// Returning false leaves the event to the view's own handling, which is what
				// detects the long press. A long press therefore first steps once on ACTION_DOWN
				// and then starts repeating.
				return false;
			}
		});
		btnSubtract.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					onSubtractClick(view);
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					if (timer != null) {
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
				// The timer is reused if it already exists, and each long press schedules another
				// repeating task on it.
				if (timer == null) {
					timer = new Timer();
				}
				// Repeats every 100 ms, starting at once, until ACTION_UP or ACTION_CANCEL stops it.
				// The Handler posts each step back to the thread that created the dialog, because
				// the views must not be touched from the Timer thread.
				timer.scheduleAtFixedRate(new TimerTask() {
					@Override
					public void run() {   
						handler.post(new Runnable() {
							public void run() {   
								onAddClick(view);
							}
						});
					}
				}, 0, 100);
				// Returning true consumes the long press.
				return true;
			}
		});
		btnSubtract.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				if (timer == null) {
					timer = new Timer();
				}
				// Works like the add long press, repeating onSubtractClick every 100 ms until
				// release.
				timer.scheduleAtFixedRate(new TimerTask() {
					@Override
					public void run() {
						handler.post(new Runnable() {
							public void run() {
								onSubtractClick(view);
							}
						});

					}
				}, 0, 100);
				return true;
			}
		});

		// The value popup hides the seek bar, and the sign popup hides the step buttons.
		if (view == txtMonth) {
			seekBar.setVisibility(View.GONE);
		} else if (view == txtYear) {
			btnAdd.setVisibility(View.GONE);
			btnSubtract.setVisibility(View.GONE);
		}

		if (view == txtYear) {
			seekBar.setMax(2); // 0->-, 1->0, 2->+
			updateSeekBar(view);
		}

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Changes made through setProgress in updateSeekBar are ignored. Only drags by the
				// user change number.
				if (fromUser == false)
					return;

				if (view == txtYear) {
					switch (progress) {
					case 0:
						// Picking a sign also resets the magnitude. For example, 7 becomes -1 when
						// minus is chosen.
						number = -1;
						break;
					case 1:
						number = 0;
						break;
					case 2:
						number = 1;
						break;
					}
				}

				updateTexts();
			}
		});

		mPopupWindow = new PopupWindow(context);

		mPopupWindow.setBackgroundDrawable(context.getResources().getDrawable(
				R.drawable.chart_popup_shape));
		mPopupWindow.setContentView(mView);
		mPopupWindow.setWidth(LayoutParams.WRAP_CONTENT);
		mPopupWindow.setHeight(LayoutParams.WRAP_CONTENT);

		// The popup does not take focus and closes on a touch outside it. The back key is handled
		// by onBackPressed instead.
		mPopupWindow.setFocusable(false);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				view.setBackgroundResource(R.drawable.item_simple_rounded_selector);
				mPopupWindow = null;
			}
		});

		// The popup is always freshly created here, so it is shown 10 px below its anchor.
		if (!mPopupWindow.isShowing()) {
			mPopupWindow.showAsDropDown(view, 0, 10);
		}

	}

	@Override
	public void onBackPressed() {

		if (mPopupWindow != null && mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
		} else {
			super.onBackPressed();
		}
	}

	public int getContent() {
		return number;
	}

	/**
	 * Get range of the selected number.
	 * 
	 * @return Range of the selected number [min, max].
	 */
	public int[] getRange() {
		// Returns the stored array itself, so writing to it changes the limits used by the step
		// buttons.
		return range;
	}

	/**
	 * Set range of the selected number. The range has default value if it
	 * isn't set.
	 * 
	 * @param min
	 *            Minimum value for the selected number.
	 * @param max
	 *            Maximum value for the selected number.
	 */
	public void setRange(int min, int max) {
		// Both limits are compared with the magnitude, not the signed number. The current number
		// is not clamped to the new range.
		range = new int[2];
		range[0] = min;
		range[1] = max;
	}

	public void setPrefixText(String prefix) {
		this.prefix = prefix;
		updateTexts();
	}

	public void setPostfixText(String[] postfix) {
		this.postfix = postfix;
		updateTexts();
	}
	
	/**
	 * Writes to the layout's title view, because the window's own title bar was removed with
	 * FEATURE_NO_TITLE.
	 */
	public void setTitle(String title){
		this.title=title;
		txtTitle.setText(title);
	}

}
