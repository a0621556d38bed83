/*
 * Restarts the main screen in a fresh task and relays later launches to another app's entry
 * screen. onCreate calls killMainActivity on any live MainActivity, then starts a new one that
 * replaces the old task. onNewIntent hands every later intent to handleIntent, which opens the
 * launch activity of another package. Each step writes through StaticFunctions.WriteinLogFile, and
 * exceptions are logged rather than rethrown.
 */
package ralleren.bsd.backseat.activities;

import android.content.Intent;
import android.os.Bundle;

import android.support.v7.app.AppCompatActivity;

import ralleren.bsd.backseat.R;
import ralleren.bsd.backseat.common.StaticFunctions;

/**
 * Entry activity that restarts MainActivity in a fresh task
 */
public class LauncherActivity extends AppCompatActivity {

    /**
     * onCreate Method of LaunchActivity to close any running MainActivity and
     * start a new one
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_launcher);
            // getInstance is called twice, once for the null check and once for the call, so it
            // returns null when no MainActivity is live.
            if (MainActivity.getInstance() != null) {
                MainActivity.getInstance().killMainActivity();
            }
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TASK only takes effect together with NEW_TASK; it empties the task that would
            // hold MainActivity, so the new one starts as that task's root.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            StaticFunctions.WriteinLogFile("LauncherActivity",
                    "LauncherActivity:onCreate");
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append("[Exception in LauncherActivity:onCreate] \n[");
            sb.append(e.toString());
            sb.append("]");
            StaticFunctions.WriteinLogFile("LauncherActivity",
                    sb.toString() + "\n");
        }
    }

    /**
     * Method when an intent comes to be handled
     */
    @Override
    public void onNewIntent(Intent intent) {
        try {
            super.onNewIntent(intent);
            StaticFunctions.WriteinLogFile("LauncherActivity",
                    "LauncherActivity:onNewIntent");
            // The intent's contents are never read, so every new intent leads to the same launch.
            handleIntent(intent);
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append("[Exception in LauncherActivity:onNewIntent] \n[");
            sb.append(e.toString());
            sb.append("]");
            StaticFunctions.WriteinLogFile("LauncherActivity",
                    sb.toString() + "\n");
        }
    }

    /**
     * Brings up the launch activity of the backseat app package
     */
    private void handleIntent(Intent intent) {
        try {
            // getLaunchIntentForPackage returns null when that package is not installed or has no
            // launcher entry; startActivity then fails and only the catch below logs.
            startActivity(getPackageManager().getLaunchIntentForPackage(
                    "ralleren.backseat.diamondtaxi"));
            StaticFunctions.WriteinLogFile("LauncherActivity",
                    "LauncherActivity:handleIntent");
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append("[Exception in LauncherActivity:handleIntent] \n[");
            sb.append(e.toString());
            sb.append("]");
            StaticFunctions.WriteinLogFile("LauncherActivity",
                    sb.toString() + "\n");
        }
    }
}
