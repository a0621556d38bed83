/*
 * Schedules an app restart after a package update. When a replaced package's data string contains
 * "ralleren", it sets a one-shot alarm that broadcasts to RestartAppReceiver five seconds later.
 */
package ralleren.bsd.backseat.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * @file        InstallAppReceiver.java
 * @brief       This class is responsible to restart the App after automatic installation/ update
 *
 */


public class InstallAppReceiver extends BroadcastReceiver {

    /** Receiver callback method */
    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equalsIgnoreCase("android.intent.action.PACKAGE_REPLACED")
                && intent.getDataString().contains("ralleren")){

            AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            Intent alarmIntent = new Intent(context, RestartAppReceiver.class);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending broadcast, so a repeated
            // update replaces the earlier alarm instead of adding another.
            PendingIntent pdIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // RTC uses wall-clock time and does not wake a sleeping device, so the broadcast fires
            // at the first wake after the 5000 ms mark.
            alarmMgr.set(AlarmManager.RTC, System.currentTimeMillis()+ 5000, pdIntent);
        }
    }
}
