/*
 * Builds a chart view from the ChartInfo and status name held in the fragment arguments. It shows
 * value labels on the vertical axis, category labels on the horizontal axis, grid lines and
 * animated bars. makeChart inflates the layout, creates the text views, and registers a one-shot
 * global layout listener. Once sizes are known, that listener places every label and draws the
 * lines and bars. Touch handlers on the bars and the vertical labels feed showPopup, which keeps
 * one shared PopupWindow; that window is dismissed when the finger lifts or the fragment detaches.
 * Tapping the chart slides the status bar out of view or back in.
 */
package ir.pritevel.hesabdarplus.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

import ir.pritevel.hesabdarplus.Locale;
import ir.pritevel.hesabdarplus.R;
import ir.pritevel.hesabdarplus.Typefaces;
import ir.pritevel.hesabdarplus.Utils;
import ir.pritevel.hesabdarplus.app.BaseActivity;
import ir.pritevel.hesabdarplus.content.ChartInfo;

/**
 * Fragment for draw charts with drawable charts with shapes
 */
public class ChartFragment extends SherlockFragment {
	/**
	 * Read again from the arguments on every makeChart call; the layout listener and touch
	 * handlers read category names, values and the base value from it.
	 */
	private ChartInfo chartInfo;
	private String statusName = "";
	private BaseActivity.onStatusClickListener onStatusClickListener = null;
	private TextView status;
	private RelativeLayout lines;
	private LinearLayout bars;
	private RelativeLayout horTexts;
	private RelativeLayout verTexts;
	private TextView horTitle;
	/**
	 * Parallel to chartInfo.horValues, so index i of horText, bar and horValues all describe the
	 * same category.
	 */
	private TextView[] verText;
	private TextView[] horText;
	/**
	 * One grid line per vertical value; the entries are only filled when the first layout pass
	 * runs.
	 */
	private View[] line;
	private View[] bar;
	private PopupWindow mPopupWindow;
	/**
	 * Root of the inflated layout; it is returned from onCreateView and used as the anchor for the
	 * popup.
	 */
	private View finalView;
	/**
	 * The view whose data the popup currently shows, so dragging within the same bar does not
	 * rebuild the popup text.
	 */
	private View popupCurrentView;

	public ChartFragment() {
		// Keeps this instance across configuration changes; onCreateView still runs again and
		// builds a fresh view tree each time.
		setRetainInstance(true);
	}

	/**
	 * Set listener for status text click action
	 * 
	 * @param l
	 *            An object from onStatusClickListener
	 */
	public void setOnStatusClickListener(BaseActivity.onStatusClickListener l) {
		onStatusClickListener = l;
	}

	/**
	 * Set different name(title) for horizontal axis from vertical (to special
	 * hor axis items are "Month" or "Year" etc.)
	 * 
	 * @param horizontalTitle
	 *            Value of hor title to set
	 */
	public void setAxisTitle(String horizontalTitle) {
		// Kept in the arguments that makeChart reads, and shown at once when the view exists.
		((ChartInfo) getArguments().getSerializable("ChartInfo")).horTitle = horizontalTitle;
		if (horTitle != null)
			horTitle.setText(horizontalTitle);
	}

	/**
	 * Initialize components in charts for show each value
	 * 
	 * @param inflater
	 *            to inflate and draw charts layouts
	 */
	private void makeChart(final LayoutInflater inflater) {
		// get chart and status arguments
		chartInfo = (ChartInfo) getArguments().getSerializable("ChartInfo");
		statusName = getArguments().getString("StatusName");
		finalView = inflater.inflate(R.layout.chart_fragment, null);
		finalView.setBackgroundResource(R.drawable.pattern_paper_bitmap); // Background
		status = (TextView) finalView.findViewById(R.id.status); // show status
																	// text
		status.setTypeface(Typefaces.get(getActivity(), "BYekan"));
		status.setText(Locale.getString(statusName));
		status.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onStatusClickListener != null)
					onStatusClickListener.onStatusClick();
			}
		});
		// Hide or show status text for full screen draw
		finalView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Slide distance is 40dp; on a 480 dpi screen dpToPx gives 40 * 3.0 = 120px.
				float size = dpToPx(40, getActivity());
				if (status.getVisibility() == View.VISIBLE) {
					ObjectAnimator anim = new ObjectAnimator();
					anim.setDuration(500);
					anim.setPropertyName("translationY");
					anim.setTarget(status);
					anim.setFloatValues(0, -1 * size);
					anim.addListener(new Animator.AnimatorListener() {
						@Override
						public void onAnimationStart(Animator animation) {
						}

						@Override
						public void onAnimationEnd(Animator animation) {
							// Set to GONE only after the slide finishes, so the chart can take the
							// freed space without the bar vanishing mid-animation.
							status.setVisibility(View.GONE);
						}

						@Override
						public void onAnimationCancel(Animator animation) {
						}

						@Override
						public void onAnimationRepeat(Animator animation) {
						}
					});
					anim.start();
				} else {
					// Made visible before animating back from -size to 0, otherwise the slide-in
					// would not be drawn.
					status.setVisibility(View.VISIBLE);
					ObjectAnimator.ofFloat(status, "translationY", -1 * size, 0)
							.setDuration(500).start();
				}
			}
		});
		horTexts = (RelativeLayout) finalView.findViewById(R.id.hor_texts);
		verTexts = (RelativeLayout) finalView.findViewById(R.id.ver_texts);
		lines = (RelativeLayout) finalView.findViewById(R.id.lines);
		bars = (LinearLayout) finalView.findViewById(R.id.bars);

		bars.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// DOWN and MOVE both hit-test every bar against the touch point, so dragging
				// across bars updates the popup to whichever bar is under the finger.
				if (event.getAction() == MotionEvent.ACTION_MOVE
						|| event.getAction() == MotionEvent.ACTION_DOWN) {

					int count = bar.length;
					for (int i = 0; i < count; i++) {
						View view = bar[i];
						// Child bounds are in the bars layout's coordinates, which match the event
						// coordinates delivered to this listener.
						Rect outRect = new Rect(view.getLeft(), view.getTop(),
								view.getRight(), view.getBottom());
						if (outRect.contains((int) event.getX(),
								(int) event.getY())) {
							showPopup(view, chartInfo.horValues.get(i),
									chartInfo.getValue(i));
						}
					}

					// Consuming every action keeps the MOVE and UP events of the gesture coming to
					// this listener.
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					if (mPopupWindow != null && mPopupWindow.isShowing()) {
						// Dismissing fires the popup's dismiss listener, which clears mPopupWindow
						// so the next touch creates a new one.
						mPopupWindow.dismiss();
					}
					return true;
				}
				return true;
			}
		});
		verTexts.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_MOVE
						|| event.getAction() == MotionEvent.ACTION_DOWN) {

					int count = verText.length;
					for (int i = 0; i < count; i++) {
						TextView view = verText[i];
						Rect outRect = new Rect(view.getLeft(), view.getTop(),
								view.getRight(), view.getBottom());
						if (outRect.contains((int) event.getX(),
								(int) event.getY())) {
							// Vertical labels pass a null title, so the popup shows only the
							// value.
							showPopup(view, null, chartInfo.getVerValue(i));
						}
					}

					return true;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					if (mPopupWindow != null && mPopupWindow.isShowing()) {
						mPopupWindow.dismiss();
					}
					return true;
				}
				return true;
			}
		});
		horTitle = (TextView) finalView.findViewById(R.id.x_axis_title);
		horTitle.setTypeface(Typefaces.get(getActivity(), "BYekan"));
		horTitle.setText(chartInfo.horTitle);// Horizontal axis title
		// draw lines and bars ---------------------------------------------
		verTexts.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
					@SuppressWarnings("deprecation")
					@Override
					public void onGlobalLayout() {
						// The listener removes itself on first call, so positioning and bar
						// creation happen once per view tree; the removal method was renamed in
						// Jelly Bean.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							verTexts.getViewTreeObserver()
									.removeOnGlobalLayoutListener(this);
						} else {
							verTexts.getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);
						}

						RelativeLayout.LayoutParams params;
						// for aligns lines
						int horSize = chartInfo.horValues.size();
						int verSize = chartInfo.verValues.size();
						int xSize = horTexts.getWidth();
						int ySize = verTexts.getHeight();
						// With horTexts 416px wide, xSize is 400; with 12 categories share is
						// 33.33, which rounds to 33 and is then made even, 32.
						xSize = xSize - 16;

						float share = (float) xSize / (float) horSize;
						int xRange = Math.round(share);
						// The height minus 20px is split into ten rows; a 420px tall verTexts
						// gives yRange 40.
						int yRange = (ySize - 20) / 10;
						// xRange must be even so that a bar of barWidth plus a left margin of
						// barWidth fills exactly one slot, keeping bars in step with their labels.
						if (xRange % 2 != 0) {
							xRange--;
						}
						int barWidth = xRange / 2;
						int xPos = 0;
						int yPos = 0;
						xPos += xRange;
						yPos += yRange;

						// draw horizontal texts
						int allHorTextsWidth = 0;
						for (int i = 0; i < horSize; i++) {
							// Label widths are only valid here, after the first measure pass,
							// which is why all positioning waits for this listener.
							allHorTextsWidth += horText[i].getWidth();
						}
						// texts don't fit: hide them and show the axis title
						if (xSize < allHorTextsWidth + horSize
								* dpToPx(10, getActivity())) {
							horTexts.setVisibility(View.INVISIBLE);
							horTitle.setVisibility(View.VISIBLE);
						}
						for (int i = 0; i < horSize; i++) {
							params = new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.WRAP_CONTENT,
									RelativeLayout.LayoutParams.WRAP_CONTENT);
							params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
							params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
							// Slot i ends at xPos = (i+1) * xRange, and its bar is centred at xPos
							// - barWidth/2. Subtracting half the label width centres the label
							// under that bar; with xRange 32, label i=0 (40px wide) gets a margin
							// of 32 - 20 - 8 = 4.
							params.setMargins(
									xPos - (horText[i].getWidth() / 2)
											- (barWidth / 2), 0, 0, 0);
							horText[i].setLayoutParams(params);
							horText[i].setSingleLine();
							xPos += xRange;
						}
						// draw vertical texts
						for (int i = 0; i < verSize; i++) {
							params = new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.WRAP_CONTENT,
									RelativeLayout.LayoutParams.WRAP_CONTENT);
							params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
							params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
							// Label i is centred on height (i+1) * yRange from the bottom, the
							// same height as grid line i.
							params.setMargins(0, 0, 0,
									yPos - (verText[i].getHeight() / 2));
							verText[i].setLayoutParams(params);
							verText[i].setSingleLine();
							verText[i].setEllipsize(TextUtils.TruncateAt.END);

							verText[i].setPadding(
									(int) Utils.getPx(8, getActivity()), 0, 0,
									0);

							yPos += yRange;
						}
						// draw lines
						for (int i = 0; i < verSize; i++) {
							params = new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.MATCH_PARENT, (int) dpToPx(1,
											getActivity()));
							params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
							params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
							// The 1dp line's bottom margin is reduced by its own thickness, so its
							// top edge sits at (i+1) * yRange and lines up with the label centre.
							params.setMargins(0, 0, 0, ((i + 1) * yRange)
									- (int) dpToPx(1, getActivity()));
							line[i] = new View(getActivity());
							line[i].setBackgroundResource(R.color.chart_line_color);// line
																					// color
							line[i].setLayoutParams(params);
							lines.addView(line[i]);
						}

						// draw bars
						for (int i = 0; i < horSize; i++) {
							// verValues.get(0) is the value of one row, so a bar's height is
							// value/base rows. With value 250, base 100 and yRange 40, the bar is
							// 100px tall.
							long baseVal = chartInfo.verValues.get(0);
							long value = chartInfo.values.get(i);
							int barHeight = (int) (((float) value / (float) baseVal) * (float) yRange);
							LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
									barWidth, barHeight);
							// Left margin plus width equals xRange, so bar i occupies slot i
							// exactly.
							llParams.leftMargin = barWidth;
							llParams.gravity = Gravity.BOTTOM;
							bar[i] = new View(getActivity());
							bar[i].setBackgroundResource(chartInfo.barShapeRes);
							bar[i].setLayoutParams(llParams);
							bars.addView(bar[i]);
							// do animation to grow up from the bottom
							ObjectAnimator
									.ofFloat(bar[i], "translationY",
											(float) barHeight, 0)
									.setDuration(1000).start();
						}
					}
				});
		// These arrays are created after the listener is registered but before any layout pass, so
		// they exist by the time onGlobalLayout reads them.
		int horSize = chartInfo.horValues.size();
		int verSize = chartInfo.verValues.size();
		// init global values
		horText = new TextView[horSize];
		verText = new TextView[verSize];
		line = new View[verSize];
		bar = new View[horSize];

		// Create horText and verText and set their fonts
		for (int i = 0; i < horSize; i++) {
			horText[i] = new TextView(getActivity());
			horText[i].setTypeface(Typefaces.get(getActivity(), "BYekan"));
			horText[i].setText(chartInfo.horValues.get(i));
			horTexts.addView(horText[i]);
		}
		for (int i = 0; i < verSize; i++) {
			verText[i] = new TextView(getActivity());
			verText[i].setTypeface(Typefaces.get(getActivity(), "BYekan"));
			// Text comes from chartInfo.getVerValue(i), the same string the popup shows when this
			// label is touched.
			verText[i].setText(String.valueOf(chartInfo.getVerValue(i)));
			verTexts.addView(verText[i]);
		}
	}

	/**
	 * Convert 'dp' value to 'px' based on current mobile scale
	 * 
	 * @param dp
	 * @param context
	 * @return
	 */
	public static float dpToPx(float dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// densityDpi / 160 is the scale factor relative to a 160 dpi screen; at 240 dpi, 10dp
		// becomes 15px.
		float px = dp * (metrics.densityDpi / 160f);
		return px;
	}

	/**
	 * Convert 'px' value to density independent pixel
	 * 
	 * @param px
	 * @param context
	 * @return
	 */
	public static float pxToDp(float px, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// The inverse of dpToPx; at 320 dpi, 30px becomes 15dp.
		float dp = px / (metrics.densityDpi / 160f);
		return dp;
	}

	/**
	 * Show value of special position
	 * 
	 * @param v
	 *            view of current object
	 * @param title
	 *            value of title in popupwindow
	 * @param value
	 *            value for chart value
	 */
	private void showPopup(View v, String title, String value) {
		TextView mTitle;
		TextView mValue;
		// A single popup is reused while the gesture lasts and recreated after each dismissal.
		if (mPopupWindow == null) {
			// create view
			popupCurrentView = v;
			View mView = LayoutInflater.from(getActivity()).inflate(
					R.layout.chart_status, null);
			mTitle = (TextView) mView.findViewById(R.id.title);
			mValue = (TextView) mView.findViewById(R.id.value);
			mTitle.setTypeface(Typefaces.get(getActivity(), "BYekan"));
			mValue.setTypeface(Typefaces.get(getActivity(), "BYekan"));
			// create popup
			mPopupWindow = new PopupWindow(getActivity());
			mPopupWindow.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.chart_popup_shape));
			mPopupWindow.setContentView(mView);
			mPopupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
			mPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			// A non-focusable popup leaves touch events flowing to the chart, so dragging keeps
			// updating it.
			mPopupWindow.setFocusable(false);
			mPopupWindow.setOutsideTouchable(true);
			mPopupWindow
					.setOnDismissListener(new PopupWindow.OnDismissListener() {
						@Override
						public void onDismiss() {
							// Clearing the field makes the next showPopup build a new window
							// rather than reuse a dismissed one.
							mPopupWindow = null;
						}
					});
		} else {
			// if current popup on current layout then don't update
			if (popupCurrentView == v)
				return;
			// else update view
			popupCurrentView = v;
			mTitle = (TextView) mPopupWindow.getContentView().findViewById(
					R.id.title);
			mValue = (TextView) mPopupWindow.getContentView().findViewById(
					R.id.value);
		}
		if (title != null) {
			mTitle.setText(title);
		} else {
			// A missing title or value collapses its text view rather than showing empty text.
			mTitle.setVisibility(View.GONE);
		}
		if (value != null) {
			mValue.setText(value);
		} else {
			mValue.setVisibility(View.GONE);
		}
		if (!mPopupWindow.isShowing()) {
			Log.d("Popup", "not showing");
			// The popup is centred on the whole chart, not on the touched bar.
			mPopupWindow.showAtLocation(finalView, Gravity.CENTER, 0, 0);
		}
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public View onCreateView(final LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Stored under "chartInfo" in the saved state, separate from the "ChartInfo" argument
			// key.
			chartInfo = (ChartInfo) savedInstanceState
					.getSerializable("chartInfo");
		}
		// Builds the full view tree; the returned view is sized and populated by the layout
		// listener only after it is attached.
		makeChart(inflater);
		return finalView;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Dismissing here keeps the popup window from outliving the activity it was shown in.
		if (mPopupWindow != null)
			mPopupWindow.dismiss();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The key matches the one read back in onCreateView.
		outState.putSerializable("chartInfo", chartInfo);
	}
}
