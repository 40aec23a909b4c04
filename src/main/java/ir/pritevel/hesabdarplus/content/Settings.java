package ir.pritevel.hesabdarplus.content;

import android.content.Context;

import ir.pritevel.hesabdarplus.AlarmController;
import ir.pritevel.hesabdarplus.Locale;
import ir.pritevel.hesabdarplus.R;
import ir.pritevel.hesabdarplus.SettingHelper;

/**
 * The rows of the settings screen, in the order SettingsFragment acts on them: 0 accounts, 1
 * persons, 2 categories, 3 password, 4 money unit, 5 auto backup, 6 check reminder, 7 temp memory,
 * 8 Dropbox, 9 delete all data; with whether each switch-like row is on now.
 */
public class Settings {
	private static final int[] NAMES = {R.string.accounts, R.string.persons, R.string.categories,
			R.string.password, R.string.money_unit, R.string.auto_backup, R.string.check_reminder,
			R.string.temp_memory, R.string.dropbox, R.string.delete_all_data};
	private String[] items = new String[NAMES.length];
	private boolean[] on = new boolean[NAMES.length];

	public Settings(Context context) {
		for (int i = 0; i < NAMES.length; i++)
			items[i] = Locale.getString(context, NAMES[i]);
		on[3] = SettingHelper.getBoolean(context, SettingHelper.PASS_ON, false);
		on[5] = SettingHelper.getBoolean(context, SettingHelper.AUTO_BACKUP, false);
		on[6] = AlarmController.isAlarmActive(context, AlarmController.CHEQUE_ALARM_REQUEST_CODE);
		on[8] = SettingHelper.getString(context, SettingHelper.DROPBOX_KEY, null) != null;
	}

	public int getCount() {
		return items.length;
	}

	public String getItem(int position) {
		return items[position];
	}

	public boolean isItemOn(int position) {
		return on[position];
	}
}
