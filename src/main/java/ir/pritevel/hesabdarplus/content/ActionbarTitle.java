/*
 * A plain holder for an action bar's two titles, subtitle, title size resource and title click
 * listener.
 */
package ir.pritevel.hesabdarplus.content;

import android.view.View;

public class ActionbarTitle {
	public String title1 = null;
	public String title2 = null;
	public String subTitle = null;
	public int titleSizeRes = 0;
	public View.OnClickListener onTitleClickListener = null; 
}
