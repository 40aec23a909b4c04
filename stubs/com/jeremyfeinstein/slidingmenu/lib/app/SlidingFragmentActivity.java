/*
 * Stand-in for the SlidingMenu library (not served by any registry): an ActionBarSherlock
 * activity whose content view sits in a SlidingMenu, with the menu's layout behind it. BACK
 * closes an open menu.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.view.LayoutInflater;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends SherlockFragmentActivity {
	private SlidingMenu slidingMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		slidingMenu = new SlidingMenu(this);
	}

	@Override
	public void setContentView(int layoutResID) {
		slidingMenu.getContent().removeAllViews();
		LayoutInflater.from(this).inflate(layoutResID, slidingMenu.getContent(), true);
		super.setContentView(slidingMenu);
	}

	public void setBehindContentView(int layoutResID) {
		slidingMenu.getMenu().removeAllViews();
		LayoutInflater.from(this).inflate(layoutResID, slidingMenu.getMenu(), true);
	}

	public SlidingMenu getSlidingMenu() {
		return slidingMenu;
	}

	/**
	 * Whether the action bar slides with the content; here the bar always stays.
	 */
	public void setSlidingActionBarEnabled(boolean enabled) {
	}

	public void toggle() {
		slidingMenu.toggle();
	}

	@Override
	public void onBackPressed() {
		if (slidingMenu.isMenuShowing())
			slidingMenu.showContent();
		else
			super.onBackPressed();
	}
}
