/*
 * Stand-in for the SlidingMenu library (not served by any registry): a view that holds the
 * content and, on one side, a menu that is shown over it or hidden.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int TOUCHMODE_MARGIN = 0;

	private final FrameLayout content;
	private final LinearLayout behind;
	private final View shadow;
	private final FrameLayout menu;

	public SlidingMenu(Context context) {
		super(context);
		content = new FrameLayout(context);
		addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		behind = new LinearLayout(context);
		shadow = new View(context);
		menu = new FrameLayout(context);
		behind.addView(shadow, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT));
		behind.addView(menu, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(behind, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.LEFT));
		behind.setVisibility(GONE);
	}

	public FrameLayout getContent() {
		return content;
	}

	public FrameLayout getMenu() {
		return menu;
	}

	public void setShadowWidthRes(int resId) {
		shadow.getLayoutParams().width = getResources().getDimensionPixelSize(resId);
	}

	public void setShadowDrawable(int resId) {
		shadow.setBackgroundResource(resId);
	}

	public void setBehindWidthRes(int resId) {
		menu.getLayoutParams().width = getResources().getDimensionPixelSize(resId);
	}

	public void setFadeDegree(float degree) {
	}

	public void setTouchModeAbove(int touchMode) {
	}

	/**
	 * LEFT or RIGHT: the side the menu comes from; on the right the shadow falls left of it.
	 */
	public void setMode(int mode) {
		((LayoutParams) behind.getLayoutParams()).gravity = mode == RIGHT ? Gravity.RIGHT : Gravity.LEFT;
		behind.removeAllViews();
		if (mode == RIGHT) {
			behind.addView(shadow);
			behind.addView(menu);
		} else {
			behind.addView(menu);
			behind.addView(shadow);
		}
		requestLayout();
	}

	public boolean isMenuShowing() {
		return behind.getVisibility() == VISIBLE;
	}

	public void showMenu() {
		behind.setVisibility(VISIBLE);
		behind.bringToFront();
	}

	public void showContent() {
		behind.setVisibility(GONE);
	}

	public void toggle() {
		if (isMenuShowing())
			showContent();
		else
			showMenu();
	}
}
