package ir.pritevel.hesabdarplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/**
 * J1: the launcher's activity starts, as a tap on the launcher starts it, and its first screen
 * shows. Run alone, this is the app's start command: it prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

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
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
		assertEquals(1, found.size());
		Class<? extends Activity> main = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(main, launcher).setup();
		ShadowLooper.idleMainLooper();
		Activity activity = controller.get();
		StringBuilder screen = new StringBuilder();
		collectTexts(activity.getWindow().getDecorView(), screen);
		System.out.println("=== " + main.getSimpleName() + " shows:\n" + screen);
		assertTrue(screen.toString(), screen.length() > 0);
		assertNotNull(activity.findViewById(R.id.content_frame));
	}
}
