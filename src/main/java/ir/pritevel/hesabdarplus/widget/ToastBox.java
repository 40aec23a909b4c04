/*
 * Wraps a Toast with a custom layout whose single text view uses the BKoodkBd typeface; the view
 * is inflated and attached each time show() runs.
 */
package ir.pritevel.hesabdarplus.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import ir.pritevel.hesabdarplus.R;
import ir.pritevel.hesabdarplus.Typefaces;

public class ToastBox {
	/**
	 * Passed unchanged to Toast.setDuration, where 0 and 1 match Toast.LENGTH_SHORT and
	 * Toast.LENGTH_LONG.
	 */
	public static final int SHORT = 0;
	public static final int LONG = 1;
	private Toast mToast;
	private Context context;
	private String text;
	private int duration;
	public ToastBox(Context context, String text, int duration){
		this.context = context;
		this.text = text;
		this.duration = duration;
		mToast = new Toast(context);
	}
	
	public void setGravity(int gravity, int xOffset, int yOffset){
		mToast.setGravity(gravity, xOffset, yOffset);
	}
	
	public void cancel(){
		mToast.cancel();
	}
	
	public void show(){
		View layout = LayoutInflater.from(context).inflate(R.layout.toast_item, null);
		TextView txtExit = (TextView) layout.findViewById(R.id.txt);
		txtExit.setTypeface(Typefaces.get(context, "BKoodkBd"));
		txtExit.setText(text);
		mToast.setDuration(duration);
		mToast.setView(layout);
		mToast.show();
	}
}
