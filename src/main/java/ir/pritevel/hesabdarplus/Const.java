/*
 * Holds the application mode; setMode keeps the static field in step with the persisted setting,
 * and -1 means no mode has been set.
 */
package ir.pritevel.hesabdarplus;

import android.content.Context;

public class Const {
 public static final int HESABDAR_PRO_MODE=100;
 public static final int HESABDAR_SIMPLE_MODE=200;
 
 public static int hesabdarMode=-1;
 
 public static void setMode(Context context,int mod){
	 SettingHelper.putInt(context,SettingHelper.APPLICATION_MODE, mod); 
	 hesabdarMode=mod;
 }
 
}
