/*
 * Shows a dialog with one editable text field, filled with the given text, and two image buttons.
 * Cancel dismisses without reporting anything. Set hands the field's text, after a character
 * replacement, to the listener and then dismisses. The window width comes from the same percentage
 * resource as the other dialogs.
 */
package ir.pritevel.hesabdarplus.widget;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;
import android.widget.ImageView;

import ir.pritevel.hesabdarplus.R;
import ir.pritevel.hesabdarplus.Typefaces;

public class NotePad extends Dialog {

	Context context;
	EditText eText;
	String text;
	ImageView btnCancel, btnSet;
	
	private OnTextSetListener onTextSetListener;

	public interface OnTextSetListener {
		void onTextSet(String text);
	}
	
	public void setOnTextSetListener(OnTextSetListener l){
		onTextSetListener=l;
	}

	/**
	 * The window is sized to the percentage resource times the screen width, with the height
	 * wrapping the content, before init binds the views.
	 */
	public NotePad(Context context, String text, boolean cancelable,
			OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		this.context = context;
		this.text = text;
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(
				context.getResources().getDrawable(
						R.drawable.item_boxed_yellow_shape));
		setContentView(R.layout.note_pad);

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
		eText = (EditText) findViewById(R.id.text);
		eText.setTypeface(Typefaces.get(context, "BYekan"));
		// A null text leaves the field with whatever the layout gives it.
		if (text != null)
			eText.setText(text);

		btnCancel = (ImageView) findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Dismissing here never calls onTextSetListener, so a cancelled edit is not
				// reported.
				dismiss();
			}
		});

		btnSet = (ImageView) findViewById(R.id.btn_ok);
		btnSet.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// replace Arabic ي char with Persian ی char
				char ch1 = 1610, ch2 = 1740;
				String out = eText.getText().toString().replace(ch1, ch2);

				// onTextSetListener must be set before the user taps set, because it is called
				// here without a check.
				onTextSetListener.onTextSet(out);
				dismiss();
			}
		});
	}
	
	/**
	 * Returns the raw field text, without the character replacement applied before the listener is
	 * called.
	 */
	public String getContent(){
		return eText.getText().toString();
	}

}
