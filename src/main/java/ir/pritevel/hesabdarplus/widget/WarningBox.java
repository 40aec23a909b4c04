/*
 * Confirmation dialog for deleting all data that reacts only to a long click on its delete button.
 * The long click goes to the caller's listener, if there is one, and then the dialog closes. A
 * short tap does nothing, and whether other closing is allowed depends on the cancelable flag.
 */
package ir.pritevel.hesabdarplus.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import ir.pritevel.hesabdarplus.Locale;
import ir.pritevel.hesabdarplus.R;
import ir.pritevel.hesabdarplus.Typefaces;

public class WarningBox extends Dialog {
	TextView txtTitle;
	TextView txtMsg;
	TextView btnDel;
	Context context;
	View.OnLongClickListener listener;
	
	public WarningBox(Context context, View.OnLongClickListener listener, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		this.context = context;
		this.listener = listener;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(context.getResources().getDrawable(R.drawable.chart_popup_shape));
		setContentView(R.layout.delete_all_data_popup);
		DisplayMetrics displaymetrics = new DisplayMetrics();
		this.getWindow().getWindowManager().getDefaultDisplay()
				.getMetrics(displaymetrics);

		// Width is the resource percentage of the screen width, as in TimePicker, and the height
		// wraps the content.
		int percent = context.getResources().getInteger(
				R.integer.dialog_size_percent);
		float per = percent / 100.0f;
		
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(getWindow().getAttributes());
		lp.width = (int) (displaymetrics.widthPixels * per);
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

		getWindow().setAttributes(lp);
		
		init();
	}
	private void init(){
		txtTitle = (TextView) this.findViewById(R.id.title);
		txtTitle.setTypeface(Typefaces.get(context, "BYekan"));
		
		txtMsg = (TextView) this.findViewById(R.id.txt_message);
		txtMsg.setTypeface(Typefaces.get(context, "BYekan"));
		
		btnDel = (TextView) this.findViewById(R.id.btn1);
		btnDel.setTypeface(Typefaces.get(context, "BYekan"));
		
		txtTitle.setText(Locale.getString(context, R.string.delete_data));
		txtMsg.setText(Locale.getString(context, R.string.delete_all_data));
		btnDel.setText(Locale.getString(context, R.string.delete));
		
		// Only a long click deletes, so a stray tap cannot. The dialog closes even when there is
		// no listener, and returning true consumes the event so it is not also handled as a click.
		btnDel.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
			    if(listener != null)
					listener.onLongClick(v);
				dismiss();
				return true;
			}
		});
	}
	
}
