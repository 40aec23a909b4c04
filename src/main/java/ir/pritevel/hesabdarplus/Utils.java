package ir.pritevel.hesabdarplus;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ir.pritevel.hesabdarplus.app.MainActivity;
import ir.pritevel.hesabdarplus.view.ChartFragment;

/**
 * Small helpers shared by the screens, the alarms and the Dropbox wrapper.
 */
public class Utils {
	private static final int NOTIFICATION_ID = 1;

	/**
	 * Compares two texts, ignoring case unless caseSensitive; two nulls are equal.
	 */
	public static boolean isStringsEqual(String a, String b, boolean caseSensitive) {
		if (a == null || b == null)
			return a == b;
		return caseSensitive ? a.equals(b) : a.equalsIgnoreCase(b);
	}

	/**
	 * Whether text contains query, ignoring case unless caseSensitive; an empty query matches
	 * everything, a null text nothing else.
	 */
	public static boolean containsString(String text, String query, boolean caseSensitive) {
		if (query == null || query.length() == 0)
			return true;
		if (text == null)
			return false;
		return caseSensitive ? text.contains(query)
				: text.toLowerCase(java.util.Locale.US).contains(query.toLowerCase(java.util.Locale.US));
	}

	/**
	 * Packs the states into bits, bit i for states[i].
	 */
	public static int getBitsOfState(boolean[] states) {
		int bits = 0;
		for (int i = 0; i < states.length; i++)
			if (states[i])
				bits |= 1 << i;
		return bits;
	}

	/**
	 * The first count states packed by getBitsOfState.
	 */
	public static boolean[] getStatesFromBits(int bits, int count) {
		boolean[] states = new boolean[count];
		for (int i = 0; i < count; i++)
			states[i] = (bits & (1 << i)) != 0;
		return states;
	}

	public static float getPx(float dp, Context context) {
		return ChartFragment.dpToPx(dp, context);
	}

	public static boolean isNetworkConnectionAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Shows a status-bar notification with the app's name and the text; a tap opens intent, or the
	 * app when it is null.
	 */
	public static void setNotification(Context context, String content, Intent intent) {
		if (intent == null)
			intent = new Intent(context, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pending = PendingIntent.getActivity(context, 0, intent, 0);
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(Locale.getString(context, R.string.app_name))
				.setContentText(content)
				.setContentIntent(pending)
				.setAutoCancel(true)
				.build();
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(NOTIFICATION_ID, notification);
	}
}
