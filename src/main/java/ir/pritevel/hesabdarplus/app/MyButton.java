package ir.pritevel.hesabdarplus.app;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A calculator key that tells its listener when its size changes, so the keyboard can size its
 * fonts once the layout is known.
 */
public class MyButton extends Button {
	private MyOnResizeListener onResizeListener;

	public MyButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void SetOnResizeListener(MyOnResizeListener listener) {
		onResizeListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (onResizeListener != null)
			onResizeListener.OnResize(getId(), w, h, oldw, oldh);
	}
}
