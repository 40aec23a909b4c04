/*
 * Re-registers the alarms on each broadcast it receives: the daily alarm from its saved time only
 * when the saved flag is on (default true), and the five-day schedule every time.
 */
package ir.pritevel.hesabdarplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmStarter extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		// start alarm
		
		boolean alarmFlag = SettingHelper.getBoolean(context,
				SettingHelper.ALARM_CONTROLLER, true);
		if (alarmFlag) {
			Time time=AlarmController.getChequeAlarmTime(context);
			AlarmController.setChequeAlarmTime(context,time);
		}
		AlarmController.setUpdateSchedule(context);
	}

}
