/*
 * Schedules and cancels two repeating broadcasts to RepeatingAlarm through AlarmManager: a daily
 * one at a stored time, and one every five days starting at today's 20:00. The two are kept apart
 * by their request codes, and each intent also carries its code as the "Type" extra. The daily
 * alarm's time and on/off flag live in SettingHelper: setChequeAlarmTime saves both before
 * scheduling, getChequeAlarmTime reads the time back, and disableChequeAlarm clears the flag.
 */
package ir.pritevel.hesabdarplus;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;

public class AlarmController {
	public final static int CHEQUE_ALARM_REQUEST_CODE=100;
	public final static int APP_UPDATE_REQUEST_CODE=200;
	
	public static void setChequeAlarmTime(Context context, Time time) {
		SettingHelper.putString(context,  SettingHelper.ALARM_TIME,
				time.toString());
		
		Intent intent = new Intent(context, RepeatingAlarm.class);
		intent.putExtra("Type", CHEQUE_ALARM_REQUEST_CODE);
		// Extras are ignored when PendingIntents are matched, so request code 100 is what keeps
		// this one apart from the update alarm; with flags 0 an existing match is returned
		// unchanged.
		PendingIntent pending = PendingIntent.getBroadcast(context.getApplicationContext(),
				CHEQUE_ALARM_REQUEST_CODE, intent, 0);
		
		// If the chosen time today has already passed, the first alarm is tomorrow at that time.
		Calendar cal=Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, time.getHour());
		cal.set(Calendar.MINUTE,time.getMinute());
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		// Example: at 19:00, a chosen time of 18:30 gives 18:30 today, which is before now, so the
		// first alarm becomes 18:30 tomorrow.
		if (cal.before(Calendar.getInstance()))
			cal.add(Calendar.DAY_OF_MONTH, 1);
		
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// Setting an alarm with a matching PendingIntent replaces the earlier one, so calling this
		// again moves the alarm rather than adding a second one.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
				AlarmManager.INTERVAL_DAY, pending);
		
		SettingHelper.putBoolean(context, SettingHelper.ALARM_CONTROLLER, true);
	
	}
	public static Time getChequeAlarmTime(Context context){
		String str=SettingHelper.getString(context, SettingHelper.ALARM_TIME, "180000");
		
		Time t=Time.parse(str);
		// If the stored string does not parse, the fallback is a new Time with only the hour set
		// to 18.
		if (t==null){
			t=new Time();
			t.setHour(18);
		}
		return t;
	}
	public static void setUpdateSchedule(Context context){
		Intent intent=new Intent(context, RepeatingAlarm.class);
		intent.putExtra("Type",APP_UPDATE_REQUEST_CODE );
		
		PendingIntent pending = PendingIntent.getBroadcast( context.getApplicationContext(),
				APP_UPDATE_REQUEST_CODE, intent, 0);
		Calendar cal=Calendar.getInstance();
		// 8PM
		cal.set(Calendar.HOUR_OF_DAY, 20);
		cal.set(Calendar.MINUTE,0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		
		// 1000 × 60 × 60 × 24 × 5 = 432,000,000 ms.
		long millisInFiveDays = 1000L * 60 * 60 * 24 * 5; // 5 days
		 
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
				millisInFiveDays, pending);		
	}
	public static void disableChequeAlarm(Context context){
		Intent intent=new Intent(context, RepeatingAlarm.class);
		PendingIntent pending = PendingIntent.getBroadcast(context,
				CHEQUE_ALARM_REQUEST_CODE, intent, 0);
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);		
		// Cancelling the PendingIntent itself is what makes isAlarmActive, which looks it up with
		// FLAG_NO_CREATE, report false afterwards.
		pending.cancel();
		alarmManager.cancel(pending);
		SettingHelper.putBoolean(context, SettingHelper.ALARM_CONTROLLER, false);
	}
	public static boolean isAlarmActive(Context context,int code) {
		Intent intent=new Intent(context, RepeatingAlarm.class);
		// This shows only whether a PendingIntent with this request code exists, not whether
		// AlarmManager still holds an alarm for it.
		boolean alarmUp = (PendingIntent.getBroadcast(context, code, intent,
				PendingIntent.FLAG_NO_CREATE) != null);
		String msg = alarmUp ? "Alarm is already active" : "Alarm is not active";
		Log.i("Alarm " + String.valueOf(code), msg);
		return alarmUp;
	}

}
