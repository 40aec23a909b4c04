/*
 * On each process start, enables ACRA crash reporting and resets static state. It then loads the
 * price unit and the mode from settings into static fields. Last, it schedules the daily alarm if
 * its flag is on, and the five-day alarm, but each one only when isAlarmActive finds no existing
 * PendingIntent for it.
 */
package ir.pritevel.hesabdarplus;

import android.app.Application;

import ir.pritevel.hesabdarplus.database.Database;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * In DIALOG mode the user is asked in a dialog before a crash report is sent, and a toast follows
 * if they accept.
 */
@ReportsCrashes(formKey = "", mailTo = "crash-reports@mail.example",
mode = ReportingInteractionMode.DIALOG,
resDialogText = R.string.hello,
resDialogTitle = R.string.app_name,
resDialogOkToast = R.string.thank // displays a Toast message when the user accepts to send a report.
)

public class HesabdarPlus extends Application {

		public static int databaseCloseError = 0;

		@Override
		public void onCreate() {

			super.onCreate();
			// This method will initialize the library.
			ACRA.init(this);

			databaseCloseError = 0;

			Database.mInstance = null;

			// current unit
			Price.theUnit = SettingHelper.getInt(getApplicationContext(), SettingHelper.UNIT, 3);
            //init mode
            Const.hesabdarMode=SettingHelper.getInt(getApplicationContext(), SettingHelper.APPLICATION_MODE,-1);
            boolean settingChequeAlarm = SettingHelper.getBoolean(getApplicationContext(),
                    SettingHelper.ALARM_CONTROLLER, true);
            if (settingChequeAlarm){
                if (!AlarmController.isAlarmActive(getApplicationContext(), AlarmController.CHEQUE_ALARM_REQUEST_CODE)){
                    Time time= AlarmController.getChequeAlarmTime(getApplicationContext());
                    AlarmController.setChequeAlarmTime(getApplicationContext(), time);
                }
            }
            // Without this check, every launch would restart the five-day cycle from today's
            // 20:00, so the update alarm might never come due.
            if (!AlarmController.isAlarmActive(getApplicationContext(), AlarmController.APP_UPDATE_REQUEST_CODE)){
                AlarmController.setUpdateSchedule(getApplicationContext());
            }


		}
	}
