package ir.pritevel.hesabdarplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import ir.pritevel.hesabdarplus.app.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * J1: the launcher's activity starts, as a tap on the launcher starts it, on a new database. Run
 * alone, this is the app's start command: it prints what the home screen shows.
 */
public class AppStartTest extends AppTestCase {

	static void collectTexts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectTexts(((ViewGroup) view).getChildAt(i), out);
	}

	@Test
	public void launcherShowsHomeScreen() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
		assertEquals(1, found.size());
		Class<? extends Activity> main = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
		Activity activity = start(main, launcher);

		StringBuilder screen = new StringBuilder();
		collectTexts(activity.getWindow().getDecorView(), screen);
		System.out.println("=== " + main.getSimpleName() + " shows:\n" + screen);
		assertTrue(screen.toString().contains(text(R.string.overview)));
		assertTrue(screen.toString().contains(text(R.string.application_name)));

		// the first-run message, once
		assertNotNull(dialogShowing(text(R.string.first_message)));
		ShadowDialog.reset();
		start(MainActivity.class);
		assertNull(dialogShowing(text(R.string.first_message)));

		// the seed categories of the four types
		for (int type : new int[]{0, 1, 4, 5})
			assertNotNull(category(type));

		// the sliding menu, hidden, lists its nine rows
		MainActivity home = (MainActivity) activity;
		assertFalse(home.getSlidingMenu().isMenuShowing());
		ListView rows = (ListView) home.findViewById(android.R.id.list);
		assertEquals(9, rows.getAdapter().getCount());
	}
}
