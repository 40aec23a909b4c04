/*
 * The constructor sets the window's look and width, fills the icon and title, then init() binds
 * the text field and both buttons. Both steps need the content view set first. Confirm passes the
 * edited text to the listener and then closes the dialog; cancel only closes it. setInputType and
 * getContent use the field that init() found, so they work only after construction.
 */
package ir.pritevel.hesabdarplus.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import ir.pritevel.hesabdarplus.R;
import ir.pritevel.hesabdarplus.Typefaces;

/**
 * Dialog for one line of text under a title; it only reports the text when the confirm button is
 * pressed. Input types: 0 text, 2 e-mail, 3 phone, 4 password.
 */
public class InputBox extends Dialog {

	Context context;
	EditText eText;
	String text;
	ImageView btnCancel, btnSet;

	private OnTextSetListener onTextSetListener;

	public interface OnTextSetListener {
		void onTextSet(String text);
	}

	public void setOnTextSetListener(OnTextSetListener l) {
		onTextSetListener = l;
	}

	/**
	 * An iconRes of 0 or below hides the icon. cancelable and cancelListener go straight to
	 * Dialog.
	 */
	public InputBox(Context context, int iconRes, String title, String text, boolean cancelable,
			OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		this.context = context;
		this.text = text;
		// Android requires window features to be requested before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(
				context.getResources().getDrawable(R.drawable.white_box_rounded_shape));
		setContentView(R.layout.input_box);

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int percent = context.getResources().getInteger(R.integer.dialog_size_percent);
		// For example, a 1080 px wide screen and a percent of 90 give 972 px.
		int width = (int) (displaymetrics.widthPixels * (percent / 100.0f));

		LayoutParams lp = new WindowManager.LayoutParams();
		// Copying keeps the window's other attributes; only the width and height change.
		lp.copyFrom(getWindow().getAttributes());
		lp.width = width;
		lp.height = LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(lp);

		ImageView icon = (ImageView) findViewById(R.id.icon);
		if (iconRes > 0)
			icon.setImageResource(iconRes);
		else
			icon.setVisibility(View.GONE);
		TextView txtTitle = (TextView) findViewById(R.id.title);
		txtTitle.setTypeface(Typefaces.get(context, "BYekan"));
		txtTitle.setText(title);
		init();
	}

	private void init() {
		eText = (EditText) findViewById(R.id.text);
		eText.setTypeface(Typefaces.get(context, "BYekan"));
		if (text != null)
			eText.setText(text);

		btnCancel = (ImageView) findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		btnSet = (ImageView) findViewById(R.id.btn_ok);
		btnSet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// replace Arabic ي char with Persian ی char
				char ch1 = 1610, ch2 = 1740;
				// The listener gets the converted text, unlike getContent().
				String out = eText.getText().toString().replace(ch1, ch2);
				onTextSetListener.onTextSet(out);
				dismiss();
			}
		});
	}

	/**
	 * Types 0, 1 and any other value give plain text. The password variation masks what is typed.
	 */
	public void setInputType(int type) {
		switch (type) {
		case 2:
			eText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			break;
		case 3:
			eText.setInputType(InputType.TYPE_CLASS_PHONE);
			break;
		case 4:
			eText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			break;
		default:
			eText.setInputType(InputType.TYPE_CLASS_TEXT);
			break;
		}
	}

	/**
	 * Returns the raw field text, without the conversion done on confirm.
	 */
	public String getContent() {
		return eText.getText().toString();
	}
}
