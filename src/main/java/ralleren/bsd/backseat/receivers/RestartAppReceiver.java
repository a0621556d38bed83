/*
 * Brings the app back to the foreground when its alarm fires. It asks StaticFunctions which
 * launcher is set, then either sends a home intent or opens MainActivity directly.
 */
package ralleren.bsd.backseat.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.common.StaticFunctions;

/**
 * @file        RestartAppReceiver.java
 * @brief       This class is responsible for restarting application by event handler
 *
 */

public class RestartAppReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String launcherApp = StaticFunctions.checkLauncherApp(context);

        // When the launcher string contains this package name, the home intent resolves to the app
        // itself, so starting home opens it.
        if(launcherApp.contains("ralleren.backseat.diamondtaxi")){

            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            // NEW_TASK is needed to start an activity from a receiver context, and CLEAR_TASK
            // drops any activities already in that task.
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(homeIntent);

        } else {

            Intent intent2 = new Intent(context, MainActivity.class);
            intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent2);
        }
    }
}
