/*
 * Handles repeating alarm broadcasts by their "Type" extra, and ignores other values. For type 100
 * it counts cheques dated a configured number of days from today, then shows a notification,
 * stores the count and sends a local CHECK_WARNING broadcast. For type 200, when a network is
 * available, it downloads a version file in the background. The first number in that file is
 * compared with the installed versionCode, and a notification opens the store page when it is
 * higher. goAsync keeps the broadcast open until the background work calls finish.
 */
package ir.pritevel.hesabdarplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import ir.pritevel.hesabdarplus.database.Database;
import ir.pritevel.hesabdarplus.database.HesabdarDatabase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class RepeatingAlarm extends BroadcastReceiver {

    /*
    * Type value meaning:
    * 100 : Cheque message count
    * 200 : Check for a new version
    *
    * */
    @Override
    public void onReceive(final Context context, Intent intent) {

        int type = intent.getIntExtra("Type",-1);
        if (type == 100) {
            // Nothing is shown, stored or broadcast when no cheque matches.
            int counter = getChequeMessagesCount(context);
            if (counter > 0) {
                String content;
                if (counter == 1)
                    content = String.valueOf(counter) + " " + "New message";
                else
                    content = String.valueOf(counter) + " " + "New messages";
                Utils.setNotification(context, content, null);
                SettingHelper.putInt(context, SettingHelper.MESSAGE_COUNTER, counter);
                Intent broadcastIntent = new Intent();
                broadcastIntent.putExtra("Counter", counter);
                broadcastIntent.setAction("CHECK_WARNING");
                // The local broadcast carries the same count under "Counter" so open screens can
                // react without reading settings.
                LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
            }
        }else if (type == 200){
            boolean isConnected = Utils.isNetworkConnectionAvailable(
                    context.getApplicationContext());
            if (isConnected){
                // The version file is fetched off the main thread, where network access throws.
                final PendingResult pending = goAsync();
                new AsyncTask<Context, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Context... contexts) {
                        return isUpdateAvailable(contexts[0]);
                    }

                    @Override
                    protected void onPostExecute(Boolean available) {
                        if (available){
                            String content = "New Hesabdar+ is available";
                            Intent updateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://cafebazaar.ir/app/?id=ir.pritevel.hesabdarplus"));
                            Utils.setNotification(context, content, updateIntent);
                        }
                        pending.finish();
                    }
                }.execute(context);
            }
        }
    }
    /**
     * Builds a count query for the target date and runs it on a readable database. Any failure is
     * printed and gives 0.
     */
    public int getChequeMessagesCount(Context context){
        StringBuilder sql = new StringBuilder();
        PersianCalendar date =PersianCalendar.getNow();
        // The default -1 moves the date one day forward, so by default cheques dated tomorrow are
        // counted; positive values move it back that many days.
        int checkDay = SettingHelper.getInt(context, SettingHelper.CHECK_ALARM_DAY, -1);
        if (checkDay < 0)
            for (int i = 0; i < Math.abs(checkDay); i++)
                date = date.getNextDay();
        else if (checkDay > 0)
            for (int i = 0; i < Math.abs(checkDay); i++)
                date = date.getPreviousDay();
        sql.append("SELECT ");
        sql.append("COUNT(*)");
        sql.append(" FROM ");
        sql.append("checks");
        sql.append(" WHERE ");
        sql.append("checks");
        sql.append(".");
        sql.append("date");
        sql.append("=");
        // The date text goes into the SQL unquoted, so it is compared as whatever literal toString
        // produces.
        sql.append(date.toString());
        sql.append(" AND ");
        sql.append("checks");
        sql.append(".");
        sql.append("dontid");
        sql.append(" IS NULL ");
        sql.append("AND ");
        sql.append("checks");
        sql.append(".");
        sql.append("st");
        sql.append("=");
        sql.append(0);

        SQLiteDatabase db = null;
        Cursor data = null;
        int count = 0;
        try {
            // Marked active with the same 400L that the finally block passes to
            // setDatabaseNotActive, so the pair matches even when the query throws.
            HesabdarDatabase.setDatabaseActive(400L);
            Database dbHelper = Database.getInstance(context);
            db = dbHelper.getReadableDatabase();
            data = db.rawQuery(sql.toString(), null);
            if(data !=null && data.getCount()!=0 && data.moveToFirst()) {
                count = data.getInt(0);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        finally {
            if(data !=null) data.close();
            HesabdarDatabase.setDatabaseNotActive(400L);
        }
        Database.close(db);
        return count;
    }
    /**
     * Reads the first line of the downloaded file, e.g. "25.1", splits it on dots and compares 25
     * with the installed versionCode. A missing file, an empty line or a part that is not a number
     * gives false.
     */
    public boolean isUpdateAvailable(Context context){
        boolean result = false;
        File ver = downloadVersionFile(context);
        if (ver==null){
            result = false;
        }else{
            BufferedReader reader = null;
            InputStream fIn = null;
            try {
                fIn = new FileInputStream(ver);
                reader = new BufferedReader(new InputStreamReader(fIn));
            }catch (FileNotFoundException e){
                e.printStackTrace();
            }
            String value;
            try{
                value = reader.readLine();
                if (value==null) value="";
                fIn.close();
                reader.close();
            }catch (IOException e){
                e.printStackTrace();
                return false;
            }
            PackageInfo packageInfo;
            int[] nums;
            try{
                String[] vals = value.split("\\.");
                nums = new int[vals.length];
                // An empty line splits into one empty string, which Integer.valueOf rejects, so it
                // lands in the NumberFormatException branch.
                for(int i=0;i<vals.length;i++) nums[i]=Integer.valueOf(vals[i].trim());
            }catch(NumberFormatException e){
                return false;
            }
            try {
                packageInfo = context.getPackageManager().getPackageInfo(context.
                        getPackageName(), 0);
            }catch (PackageManager.NameNotFoundException e){
                e.printStackTrace();
                return false;
            }
            int currentVersionCode = packageInfo.versionCode;
            // Only the first component decides; later parts are parsed but not compared.
            if (nums[0]>currentVersionCode) result = true;
        }
        return result;
    }
    /**
     * Returns the saved file, or null on a non-200 response or any exception during the download.
     */
    private File downloadVersionFile(Context context){
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass()
                .getName());
        // A partial wake lock keeps the CPU awake for the download and is released in the outer
        // finally on every path.
        wl.acquire();
        try{
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                // The URL comes from settings, with a built-in default when none is stored.
                String urlPath = SettingHelper.getString(context, SettingHelper.UPDATE_URL,
                        "http://www.updates.example/qus/ver.txt");
                URL url = new URL(urlPath);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                int responseCode = connection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                input = connection.getInputStream();
                File ver = new File(Storage.getVersionFilePath(context));
                // Overwrites the file at the same path on each download, copying it in 1 KB
                // chunks.
                output = new FileOutputStream(ver);
                byte data[] = new byte[1024];
                int count;
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }
                return ver;
            }
            catch (Exception e) {
                return null;
            } finally {
                try {
                    if (output != null) output.close();
                    if (input != null) input.close();
                }
                catch (IOException e) { }
                // Streams are closed before the connection is disconnected; close errors are
                // ignored so the disconnect still runs.
                if (connection != null) connection.disconnect();
            }
        }finally {
            wl.release();
        }
    }
}
