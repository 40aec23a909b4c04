/*
 * Renders an integer as a small badge image by laying out an off-screen TextView at its natural
 * size and copying its drawing cache into a bitmap-backed Drawable.
 */
package ir.pritevel.hesabdarplus.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.pritevel.hesabdarplus.R;
import ir.pritevel.hesabdarplus.Typefaces;
import ir.pritevel.hesabdarplus.Utils;

public class CounterIcon {
	
	/**
	 * Color codes for getCounterIcon; any other value leaves the badge with no background shape.
	 */
	public static final int COUNTER_ICON_RED = 0;
	public static final int COUNTER_ICON_GREEN = 1;
	
	/**
	 * Make a drawable icon from a number Yes it's a hack :))
	 */
	@SuppressWarnings("deprecation")
	public static Drawable getCounterIcon(Context context, int number, int counterIconColor) {
		TextView txtCounter = new TextView(context);
		txtCounter.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		txtCounter.setPadding((int) Utils.getPx(5, context), 0, (int) Utils.getPx(5, context), 0);
		txtCounter.setTypeface(Typefaces.get(context, "BTitrBd"));
		txtCounter.setText(String.valueOf(number));
		txtCounter.setTextSize(14);
		txtCounter.setTextColor(context.getResources().getColor(R.color.white));
		if (counterIconColor == COUNTER_ICON_RED) {
			txtCounter.setBackgroundResource(R.drawable.counter_icon_red_shape);
		} else if (counterIconColor == COUNTER_ICON_GREEN) {
			txtCounter.setBackgroundResource(R.drawable.counter_icon_green_shape);
		}

		txtCounter.setDrawingCacheEnabled(true);
		// The view is never attached to a window, so it is measured with UNSPECIFIED specs and
		// laid out by hand; without this its size stays zero and the cache is empty.
		txtCounter.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
						   View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		txtCounter.layout(0, 0, txtCounter.getMeasuredWidth(), txtCounter.getMeasuredHeight());
		txtCounter.buildDrawingCache(true);
		// The cache is copied before caching is switched off below, because disabling the cache
		// destroys the cached bitmap the icon still needs.
		Bitmap b = Bitmap.createBitmap(txtCounter.getDrawingCache());
		Drawable icon = new BitmapDrawable(context.getResources(), b);
		txtCounter.setDrawingCacheEnabled(false);

		return icon;
	}
}
