/*
 * Shows a rounded dialog with an optional icon, a title, a message and up to three text buttons,
 * with its width set to a percentage of the screen width read from resources. The constructor sets
 * up the window and calls init, which binds the views and gives each button a click listener. The
 * listener turns the button's position and the current button set into a DialogResult, passes it
 * to the result listener if one is set, and dismisses the dialog. Button labels and visibility are
 * applied only in refresh, which show runs first. So setCustomButtons takes effect only if it is
 * called before show. setCritical and setRecommend recolor buttons by their position.
 */
package ir.pritevel.hesabdarplus.widget;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import ir.pritevel.hesabdarplus.Locale;
import ir.pritevel.hesabdarplus.R;
import ir.pritevel.hesabdarplus.Typefaces;

public class MessageBox extends Dialog {

	/**
	 * Each set maps to positions btn1..btn3 in refresh and in the click listeners, with the
	 * cancelling or negative choice on btn1. For example, OKCancel puts Cancel on btn1 and OK on
	 * btn2.
	 */
	public static enum MessageBoxButtons {
		OK, OKCancel, AbortRetryIgnore, YesNoCancel, YesNo,Custom
	}
	/**
	 * None is reported when the tapped position has no meaning for the current button set.
	 */
	public static enum DialogResult{
		None,OK,Cancel,Abort,Retry,Ignore,Yes,No,Custom1,Custom2,Custom3
	}
	private Context context;
	private int iconRes;
	private MessageBoxButtons buttons;
	private String message;
	private String title;
	private OnMessageBoxResultListener messageBoxResult;
	/**
	 * Positions 1, 2 and 3 here are the numbers that setCritical and setRecommend take.
	 */
	TextView btn1,btn2,btn3;
	View separator1,separator2;
	
	/**
	 * Read only when buttons is Custom. If it is null there, refresh falls back to a single OK
	 * button.
	 */
	private String[] customButtons;

	public interface OnMessageBoxResultListener {
		void onMessageBoxResult(DialogResult result);
	}
	
	public void setOnMessageBoxResultListener(OnMessageBoxResultListener l){
		messageBoxResult=l;
	}
	
	
	
	/**
	 * The width is the screen width times the resource percentage. For example, 90 on a screen
	 * 1080 px wide gives (int)(1080 * 0.9) = 972 px. The height wraps the content.
	 */
	public MessageBox(Context ctx, int iconRes, String title,
			String msg, MessageBoxButtons btns, boolean cancelable,
			OnCancelListener cancelListener) {
		super(ctx, cancelable, cancelListener);
		this.iconRes = iconRes;
		context = ctx;
		message = msg;
		this.title=title;
		buttons = btns;
		// The no-title feature is requested before setContentView, because Android does not accept
		// window features once content has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(
				context.getResources().getDrawable(
						R.drawable.white_box_rounded_shape));
		setContentView(R.layout.messagebox_dialog);
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay()
				.getMetrics(displaymetrics);
		int percent = context.getResources().getInteger(R.integer.dialog_size_percent);
		float per = percent/100.0f;
		int width = (int) (displaymetrics.widthPixels * per);

		LayoutParams lp = new WindowManager.LayoutParams();
		// Copying the current attributes first keeps every other window setting and overrides only
		// width and height.
		lp.copyFrom(getWindow().getAttributes());
		lp.width = width;
		lp.height = LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(lp);

		init();
	}

	
	@Override
	public void show() {
		refresh();
		super.show();
	}

	private void init() {
		ImageView icon = (ImageView) findViewById(R.id.icon);
		// A resource id of 0 means no icon, so the image view is removed from the layout.
		if (iconRes == 0) {
			icon.setVisibility(View.GONE);
		} else {
			icon.setImageResource(iconRes);
		}
		
		TextView txtTitle = (TextView) findViewById(R.id.title);
		txtTitle.setTypeface(Typefaces.get(context, "BYekan"));
		txtTitle.setText(title);
		
		TextView txtMessage = (TextView) findViewById(R.id.txt_message);
		txtMessage.setTypeface(Typefaces.get(context, "BYekan"));
		txtMessage.setText(message);
		
		separator1=findViewById(R.id.buttons_first_separator);
		separator2=findViewById(R.id.buttons_second_separator);
		

		btn1 = (TextView) findViewById(R.id.btn1);
		btn1.setTypeface(Typefaces.get(context, "BYekan"));
		btn1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// For btn1: OK gives OK; OKCancel and YesNoCancel give Cancel; AbortRetryIgnore
				// gives Ignore; YesNo gives No; Custom gives Custom1.
				DialogResult result = DialogResult.None;

				if (buttons == MessageBoxButtons.OK) {
					result = DialogResult.OK;
				} else if (buttons == MessageBoxButtons.OKCancel) {
					result = DialogResult.Cancel;
				} else if (buttons == MessageBoxButtons.AbortRetryIgnore) {
					result = DialogResult.Ignore;
				}else if (buttons == MessageBoxButtons.YesNoCancel) {
					result = DialogResult.Cancel;
				}else if (buttons == MessageBoxButtons.YesNo) {
					result = DialogResult.No;
				}else if (buttons == MessageBoxButtons.Custom) {
					result = DialogResult.Custom1;
				}

				// The result listener is optional. The dialog is dismissed whether or not one is
				// set.
				if (messageBoxResult != null) {
					messageBoxResult.onMessageBoxResult(result);
				}
				dismiss();
			}
		});

		btn2 = (TextView) findViewById(R.id.btn2);
		btn2.setTypeface(Typefaces.get(context, "BYekan"));
		btn2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// For btn2, OK leaves None, because refresh hides this button for that set.
				DialogResult result = DialogResult.None;

				if (buttons == MessageBoxButtons.OK) {
					
				} else if (buttons == MessageBoxButtons.OKCancel) {
					result = DialogResult.OK;
				} else if (buttons == MessageBoxButtons.AbortRetryIgnore) {
					result = DialogResult.Retry;
				}else if (buttons == MessageBoxButtons.YesNoCancel) {
					result = DialogResult.No;
				}else if (buttons == MessageBoxButtons.YesNo) {
					result = DialogResult.Yes;
				}else if (buttons == MessageBoxButtons.Custom) {
					result = DialogResult.Custom2;
				}

				if (messageBoxResult != null) {
					messageBoxResult.onMessageBoxResult(result);
				}
				dismiss();
			}
		});

		btn3 = (TextView) findViewById(R.id.btn3);
		btn3.setTypeface(Typefaces.get(context, "BYekan"));
		btn3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// For btn3, only AbortRetryIgnore, YesNoCancel and Custom produce a result. The
				// other sets hide this button and leave None.
				DialogResult result = DialogResult.None;

				if (buttons == MessageBoxButtons.OK) {

				} else if (buttons == MessageBoxButtons.OKCancel) {
				} else if (buttons == MessageBoxButtons.AbortRetryIgnore) {
					result = DialogResult.Abort;
				}else if (buttons == MessageBoxButtons.YesNoCancel) {
					result = DialogResult.Yes;
				}else if (buttons == MessageBoxButtons.YesNo) {
				}else if (buttons == MessageBoxButtons.Custom) {
					result = DialogResult.Custom3;
				}
				
				if (messageBoxResult != null) {
					messageBoxResult.onMessageBoxResult(result);
				}
				dismiss();
			}
		});

		
	}
	
	
	/**
	 * Only hides views and never makes them visible again. A button or separator hidden by one
	 * call stays hidden on later shows.
	 */
	private void refresh() {
		if (buttons == MessageBoxButtons.OK) {
			btn1.setText(Locale.getString(context, R.string.ok));
			btn2.setVisibility(View.GONE);
			btn3.setVisibility(View.GONE);
			separator1.setVisibility(View.GONE);
			separator2.setVisibility(View.GONE);
		} else if (buttons == MessageBoxButtons.OKCancel) {
			btn1.setText(Locale.getString(context, R.string.cancel));
			btn2.setText(Locale.getString(context, R.string.ok));
			btn3.setVisibility(View.GONE);
			separator2.setVisibility(View.GONE);
		} else if (buttons == MessageBoxButtons.AbortRetryIgnore) {
			btn1.setText(Locale.getString(context, R.string.ignore));
			btn2.setText(Locale.getString(context, R.string.retry));
			btn3.setText(Locale.getString(context, R.string.abort));
		}else if (buttons == MessageBoxButtons.YesNoCancel) {
			btn1.setText(Locale.getString(context, R.string.cancel));
			btn2.setText(Locale.getString(context, R.string.no));
			btn3.setText(Locale.getString(context, R.string.yes));
		}else if (buttons == MessageBoxButtons.YesNo) {
			btn1.setText(Locale.getString(context, R.string.no));
			btn2.setText(Locale.getString(context, R.string.yes));
			btn3.setVisibility(View.GONE);
			separator2.setVisibility(View.GONE);
		}else if (buttons == MessageBoxButtons.Custom) {
			if(customButtons==null){
				btn1.setText(Locale.getString(context, R.string.ok));
				btn2.setVisibility(View.GONE);
				btn3.setVisibility(View.GONE);
				separator1.setVisibility(View.GONE);
				separator2.setVisibility(View.GONE);
			}else{
				int btnCount=customButtons.length;
				if(btnCount==1){
					btn1.setText(customButtons[0]);
					// A label longer than 9 characters is shrunk to 20 raw pixels (COMPLEX_UNIT_PX
					// is not scaled for density). For example, a 10-character name gets the
					// smaller size, while a 9-character one keeps the layout size.
					if(customButtons[0].length()>9) btn1.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20);
					btn2.setVisibility(View.GONE);
					btn3.setVisibility(View.GONE);
					separator1.setVisibility(View.GONE);
					separator2.setVisibility(View.GONE);
				}else if(btnCount==2){
					btn1.setText(customButtons[0]);
					btn2.setText(customButtons[1]);
					if(customButtons[0].length()>9) btn1.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20);
					if(customButtons[1].length()>9) btn2.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20);
					btn3.setVisibility(View.GONE);
					separator2.setVisibility(View.GONE);
				}else if(btnCount==3){
					btn1.setText(customButtons[0]);
					btn2.setText(customButtons[1]);
					btn3.setText(customButtons[2]);
					if(customButtons[0].length()>9) btn1.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20);
					if(customButtons[1].length()>9) btn2.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20);
					if(customButtons[2].length()>9) btn3.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20);
				}
			}
		}
	}

	/**
	 * Has an effect only for YesNo, where btn2 carries the Yes label. It colors that button with
	 * the expense color; for any other set it does nothing.
	 */
	public void setCritical() {
		if (buttons == MessageBoxButtons.YesNo) {
			btn2.setTextColor(context.getResources().getColor(R.color.expense));
		}
	}

	/**
	 * Takes a position from 1 to 3 and applies the expense color. Any other number is ignored.
	 */
	public void setCritical(int btnNum) {
		switch (btnNum) {
		case 1:
			btn1.setTextColor(context.getResources().getColor(R.color.expense));
			break;
		case 2:
			btn2.setTextColor(context.getResources().getColor(R.color.expense));
			break;
		case 3:
			btn3.setTextColor(context.getResources().getColor(R.color.expense));
			break;
		}
	}
	
	/**
	 * Same positions as setCritical, using the income color instead.
	 */
	public void setRecommend(int btnNum) {
		switch (btnNum) {
		case 1:
			btn1.setTextColor(context.getResources().getColor(R.color.income));
			break;
		case 2:
			btn2.setTextColor(context.getResources().getColor(R.color.income));
			break;
		case 3:
			btn3.setTextColor(context.getResources().getColor(R.color.income));
			break;
		}
	}
	
	/**
	 * Accepts 1 to 3 names and throws otherwise. The array is stored as given and is read on the
	 * next show, and only when buttons is Custom.
	 */
	public void setCustomButtons(String[] names){
		if(names==null || names.length==0 || names.length>3){
			throw new IllegalArgumentException();
		}
		customButtons=names;
	}

}
