/*
 * Robolectric tests for the app's background and system-facing parts: the repeating alarm receiver
 * and its boot-time restarter, the reminder settings, the update check, the other settings rows,
 * help, about and the ACRA crash dialog. Tests act through the app's entry points, such as a
 * receiver's onReceive, a broadcast, a settings row or a menu item. They read the effects from
 * Robolectric's shadows, SettingHelper values or files on disk. The update check runs against a
 * JDK HttpServer on the loopback address.
 */
package ir.pritevel.hesabdarplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import ir.pritevel.hesabdarplus.app.AboutActivity;
import ir.pritevel.hesabdarplus.app.HelpActivity;
import ir.pritevel.hesabdarplus.app.SettingsActivity;
import ir.pritevel.hesabdarplus.content.Check;
import ir.pritevel.hesabdarplus.content.Person;
import ir.pritevel.hesabdarplus.database.ORMCheck;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Alarms (J20), the update check (J21), settings (J26), help (J27), about (J28) and crash
 * reports (J29).
 */
public class SystemTest extends AppTestCase {

	private ListView settingsRows(SettingsActivity settings) {
		return (ListView) settings.findViewById(R.id.list);
	}

	private void tapRow(SettingsActivity settings, int row) {
		shadowOf(settingsRows(settings)).performItemClick(row);
		idle();
	}

	private int notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
	}

	@Test
	public void dueChecksNotifyAndTheReminderIsSetAtBootAndFromSettings() throws Exception {
		long bank = newAccount("bank", 0);
		Person ali = newPerson("Ali");
		long income = save(1, 1000, bank, ali, null);
		saveCheck(Check.CHECK_RECEIVE, income, ali, null, 500, PersianCalendar.getNow().getNextDay());

		// With Type 100, the one check due tomorrow gives one notification and a message counter
		// of 1; the update test sends Type 200 instead.
		new RepeatingAlarm().onReceive(app, new Intent(app, RepeatingAlarm.class).putExtra("Type", 100));
		assertEquals(1, notifications());
		assertEquals(1, SettingHelper.getInt(app, "main_msg_counter", 0));

		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName());
		List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(boot, 0);
		assertEquals(AlarmStarter.class.getName(), receivers.get(0).activityInfo.name);
		// a reboot drops the alarms, not the setting
		android.app.PendingIntent.getBroadcast(app, AlarmController.CHEQUE_ALARM_REQUEST_CODE,
				new Intent(app, RepeatingAlarm.class), android.app.PendingIntent.FLAG_NO_CREATE).cancel();
		// FLAG_NO_CREATE returns null when no such PendingIntent exists, so the cancel above needs
		// the reminder to be registered already.
		assertFalse(AlarmController.isAlarmActive(app, AlarmController.CHEQUE_ALARM_REQUEST_CODE));
		new AlarmStarter().onReceive(app, boot);
		assertTrue(AlarmController.isAlarmActive(app, AlarmController.CHEQUE_ALARM_REQUEST_CODE));
		// an hour already gone today rings first tomorrow
		AlarmController.setChequeAlarmTime(app, new Time(0, 0, 0));
		// Finds the reminder among the shadow AlarmManager's alarms, keeping the last match. With
		// 00:00:00 already past, the trigger must lie after now.
		android.app.PendingIntent reminder = android.app.PendingIntent.getBroadcast(app,
				AlarmController.CHEQUE_ALARM_REQUEST_CODE, new Intent(app, RepeatingAlarm.class),
				android.app.PendingIntent.FLAG_NO_CREATE);
		long reminderAt = 0;
		for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.getScheduledAlarms())
			if (reminder.equals(alarm.operation))
				reminderAt = alarm.triggerAtTime;
		assertTrue(reminderAt > System.currentTimeMillis());

		// In row 6's dialog, entry 0 turns the reminder off; tapping the row again while it is off
		// asks yes or no to turn it back on.
		SettingsActivity settings = start(SettingsActivity.class);
		tapRow(settings, 6);
		shadowOf((ListView) dialog().findViewById(R.id.list)).performItemClick(0);
		idle();
		assertFalse(AlarmController.isAlarmActive(app, AlarmController.CHEQUE_ALARM_REQUEST_CODE));
		tapRow(settings, 6);
		answer(R.string.yes);
		assertTrue(AlarmController.isAlarmActive(app, AlarmController.CHEQUE_ALARM_REQUEST_CODE));

		// the reminder day stops stepping when a held button is let go by a cancel
		tapRow(settings, 6);
		shadowOf((ListView) dialog().findViewById(R.id.list)).performItemClick(1);
		idle();
		TextView days = (TextView) dialog().findViewById(R.id.month);
		days.performClick();
		View more = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_add);
		more.performLongClick();
		more.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
		// The first sleep and idle() let a step already queued land before the text is taken; it
		// must then stay the same through a further 300 ms.
		Thread.sleep(50);
		idle();
		String held = days.getText().toString();
		Thread.sleep(300);
		idle();
		assertEquals(held, days.getText().toString());
	}

	@Test
	public void updateCheckReadsTheVersionFileServedOnThisMachine() throws Exception {
		// Port 0 lets the system choose a free port, read back for the URL. The one-element array
		// lets the handler lambda see each version the test sets.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		final String[] version = {"99"};
		server.createContext("/ver.txt", exchange -> {
			byte[] body = version[0].getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			SettingHelper.putString(app, SettingHelper.UPDATE_URL,
					"http://127.0.0.1:" + server.getAddress().getPort() + "/ver.txt");
			Intent check = new Intent(app, RepeatingAlarm.class).putExtra("Type", 200);
			// Served version 1 gives no notification and 99 gives one.
			version[0] = "1";
			app.sendBroadcast(check);
			idle();
			assertEquals(0, notifications());
			version[0] = "99";
			app.sendBroadcast(check);
			idle();
			assertEquals(1, notifications());
		} finally {
			// Inside finally, so a failed assertion still shuts the server down, with no wait for
			// open exchanges.
			server.stop(0);
		}
	}

	@Test
	public void settingsChangeUnitBackupPasswordCacheAndData() throws Exception {
		SettingsActivity settings = start(SettingsActivity.class);
		// The row indexes used below, 3 to 9, rely on these 10 rows in this order.
		assertEquals(10, settingsRows(settings).getAdapter().getCount());

		tapRow(settings, 4);
		shadowOf((ListView) dialog().findViewById(R.id.list)).performItemClick(0);
		idle();
		assertEquals(Price.rial, Price.theUnit);
		assertEquals(app.getResources().getStringArray(R.array.money_units)[0], Price.getGlobalUnit(app));

		tapRow(settings, 5);
		assertTrue(SettingHelper.getBoolean(app, "auto_backup", false));

		// With the password off, row 3 asks for it twice. Once it is on, dialog entry 1 takes the
		// old password and then the new one twice, and entry 0 turns the password off after the
		// current one is typed.
		tapRow(settings, 3);
		typeInBox("77");
		typeInBox("77");
		assertTrue(SettingHelper.getBoolean(app, SettingHelper.PASS_ON, false));
		assertEquals("77", SettingHelper.getString(app, SettingHelper.PASS, ""));
		tapRow(settings, 3);
		shadowOf((ListView) dialog().findViewById(R.id.list)).performItemClick(1);
		idle();
		typeInBox("77");
		typeInBox("88");
		typeInBox("88");
		assertEquals("88", SettingHelper.getString(app, SettingHelper.PASS, ""));
		tapRow(settings, 3);
		shadowOf((ListView) dialog().findViewById(R.id.list)).performItemClick(0);
		idle();
		typeInBox("88");
		assertFalse(SettingHelper.getBoolean(app, SettingHelper.PASS_ON, false));

		File cached = new File(Storage.getExternalCacheDir(app), "old.bin");
		try (FileOutputStream out = new FileOutputStream(cached)) {
			out.write(new byte[2048]);
		}
		tapRow(settings, 7);
		answer(R.string.yes);
		assertFalse(cached.exists());

		// The account is written so the database file exists; otherwise the final check would pass
		// without row 9 doing anything.
		newAccount("bank", 1000);
		tapRow(settings, 9);
		assertTrue(dialog().findViewById(R.id.btn1).performLongClick());
		idle();
		assertFalse(Storage.getMainDatabaseFile().exists());
	}

	@Test
	public void helpTopicsExpandAndCollapse() {
		HelpActivity help = start(HelpActivity.class);
		ListView topics = (ListView) help.findViewById(R.id.list);
		assertEquals(app.getResources().getStringArray(R.array.help_titles).length, topics.getAdapter().getCount());
		shadowOf(topics).performItemClick(0);
		idle();
		assertEquals(android.view.View.VISIBLE, topics.getChildAt(0).findViewById(R.id.txt_dialog).getVisibility());
		shadowOf(topics).performItemClick(0);
		idle();
		assertEquals(android.view.View.GONE, topics.getChildAt(0).findViewById(R.id.txt_dialog).getVisibility());
	}

	@Test
	public void aboutShowsCreditsAndSendsItsIntents() {
		AboutActivity about = start(AboutActivity.class);
		assertNotNull(withText(about.getWindow().getDecorView(), text(R.string.ghaisar_davar)));
		about.findViewById(R.id.website).performClick();
		Intent web = nextStarted();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(app.getString(R.string.company_website), web.getDataString());

		menu(about, text(R.string.email));
		Intent mail = nextStarted();
		assertEquals(Intent.ACTION_SENDTO, ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

		// With checkActivities(true), Robolectric throws ActivityNotFoundException for an Intent
		// no activity handles, which leads to the no_email_app dialog.
		shadowOf(app).checkActivities(true);
		menu(about, text(R.string.email));
		assertNotNull(dialogShowing(text(R.string.no_email_app)));
	}

	@Test
	public void crashReportsAskThroughTheirDeclaredDialog() throws Exception {
		assertEquals(ReportingInteractionMode.DIALOG, ACRA.getConfig().mode());
		// getActivityInfo throws NameNotFoundException unless CrashReportDialog is declared in the
		// manifest.
		assertNotNull(app.getPackageManager().getActivityInfo(
				new ComponentName(app, org.acra.CrashReportDialog.class), 0));
		assertEquals(R.string.hello, ACRA.getConfig().resDialogText());
	}
}
