/*
 * Shows a small tip icon near the bottom-left of the screen, and tapping the icon opens a
 * MessageBox holding the tip text. show() builds the popup, arms a five-second dismiss and
 * displays it. Touches outside the popup also close it, and its dismiss listener removes the
 * pending timeout.
 */
package ir.pritevel.hesabdarplus.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;

import ir.pritevel.hesabdarplus.Locale;
import ir.pritevel.hesabdarplus.R;
import ir.pritevel.hesabdarplus.Utils;

public class TipBox {
	private Context context;
	private PopupWindow mPopupWindow;
	private String text;
	private Runnable r;
	private Handler mHandler;
	public TipBox(Context context, String text){
		this.context = context;
		this.text = text;
		mPopupWindow = new PopupWindow(context);
	}
	
	public void show(){
		View mView = LayoutInflater.from(context).inflate(R.layout.tip_box, null);
		ImageView tip = (ImageView) mView.findViewById(R.id.tip);
		tip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MessageBox msg = new MessageBox(context, 
						R.drawable.ic_action_delete, 
						Locale.getString(context, R.string.description), 
						TipBox.this.text, 
						MessageBox.MessageBoxButtons.OK, 
						true, 
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								
							}
						});
				msg.show();
			}
		});
		// A transparent background lets only the icon show.
		Drawable dr = context.getResources().getDrawable(R.drawable.transparent);
		mPopupWindow.setBackgroundDrawable(dr);
		mPopupWindow.setContentView(mView);
		mPopupWindow.setAnimationStyle(R.style.AnimationPopup);
		mPopupWindow.setWidth(LayoutParams.WRAP_CONTENT);
		mPopupWindow.setHeight(LayoutParams.WRAP_CONTENT);
		mPopupWindow.setFocusable(false);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// Nulling the popup and removing the callback keep the five-second Runnable from
				// dismissing a popup that is already gone.
				mPopupWindow = null;
				if(mHandler != null){
					mHandler.removeCallbacks(r);
				}
			}
		});
		r = new Runnable() {
	        public void run() {
        		if(mPopupWindow != null){
    				mPopupWindow.dismiss();
    			}
	        }
	    };
	    mHandler = new Handler();
	    // The popup closes itself after 5000 ms, on the thread that called show().
	    mHandler.postDelayed(r, 5000);
		if (!mPopupWindow.isShowing()) {
			// Anchored at the bottom-left corner and raised by the value Utils.getPx returns for
			// 10.
			mPopupWindow.showAtLocation(mView, Gravity.BOTTOM | Gravity.LEFT, 0, (int)Utils.getPx(10, context));
		}
	}
}
