/*
 * Base activity that applies the app theme, inflates a single content frame and manages the
 * fragment shown in it under the tag "CurrentFragment". It also builds the custom action-bar title
 * from an ActionbarTitle, with an optional second title, an optional subtitle and an optional
 * click handler.
 */
package ir.pritevel.hesabdarplus.app;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import ir.pritevel.hesabdarplus.R;
import ir.pritevel.hesabdarplus.Typefaces;
import ir.pritevel.hesabdarplus.content.ActionbarTitle;

public class BaseActivity extends SherlockFragmentActivity {
	/**
	 * The fragment currently placed in the content frame, updated by setFragment and
	 * switchContent.
	 */
	private Fragment mContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The theme is set before super.onCreate so the views created afterwards use it.
		this.setTheme(R.style.Theme_Actionbar_Hesabdar);
		super.onCreate(savedInstanceState);

		setTypefaceForActionBar(Typefaces.get(getApplicationContext(), "BYekan"));

		setContentView(R.layout.content_frame);

		// Only a fragment given through setFragment before this point is added, and only on first
		// creation, because the fragment manager restores it after recreation.
		if (savedInstanceState == null) {
			if (mContent != null) {
				getSupportFragmentManager().beginTransaction()
						.add(R.id.content_frame, mContent, "CurrentFragment")
						.commit();
			}
		}
	}

	
	/**
	 * Only stores the fragment; it takes effect only if called before onCreate runs.
	 */
	public void setFragment(Fragment fragment) {
		mContent = fragment;
	}

	public void setTitle(ActionbarTitle title) {
		getSupportActionBar().setDisplayOptions(
				ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP
						| ActionBar.DISPLAY_SHOW_HOME);
		getSupportActionBar().setCustomView(R.layout.title_layout);

		LinearLayout titleLayout = (LinearLayout) findViewById(R.id.title_layout);
		TextView txtMain1 = (TextView) findViewById(R.id.txt1);
		TextView txtMain2 = (TextView) findViewById(R.id.txt2);
		TextView txtSub = (TextView) findViewById(R.id.sub_txt);
		View indicator = findViewById(R.id.indicator);

		// A positive resource id sets both main titles' size in pixels; a subtitle later overrides
		// this size.
		if (title.titleSizeRes > 0) {
			txtMain1.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
					.getDimension(title.titleSizeRes));
			txtMain2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
					.getDimension(title.titleSizeRes));
		}

		txtMain1.setTypeface(Typefaces.get(this, "BYekan"));
		txtMain2.setTypeface(Typefaces.get(this, "BYekan"));
		txtSub.setTypeface(Typefaces.get(this, "BYekan"));

		if (title.title1 != null) {
			txtMain1.setText(title.title1);
			if (title.title2 != null) {
				txtMain2.setText(title.title2);
				txtMain2.setVisibility(View.VISIBLE);
			}

			// A subtitle shrinks both main titles to the subtitle dimension. Like the second title
			// and the click handler, it is applied only when title1 is set.
			if (title.subTitle != null) {
				float textSize = getResources().getDimension(
						R.dimen.action_bar_title_with_subtitle_text_size);
				txtMain1.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				txtMain2.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				txtSub.setVisibility(View.VISIBLE);
				txtSub.setText(title.subTitle);
			}

			if (title.onTitleClickListener != null) {
				indicator.setVisibility(View.VISIBLE);
				titleLayout.setClickable(true);
				titleLayout.setOnClickListener(title.onTitleClickListener);
			}
		}
		
	}

	/**
	 * Replaces whatever is in the frame; the commit runs asynchronously, so the fragment is not
	 * yet findable by its tag right after this returns.
	 */
	public void switchContent(Fragment fragment) {
		mContent = fragment;
		this.getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, fragment, "CurrentFragment")
				.commit();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Sets the typeface of the action bar's own title text, when the bar shows one.
	 */
	public void setTypefaceForActionBar(Typeface typeface) {
		int id = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		View title = getWindow().getDecorView().findViewById(id != 0 ? id : R.id.abs__action_bar_title);
		if (title instanceof TextView)
			((TextView) title).setTypeface(typeface);
	}

	public interface onStatusClickListener {
		public void onStatusClick();
		}
}
