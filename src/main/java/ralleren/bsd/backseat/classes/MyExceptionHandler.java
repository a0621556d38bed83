/*
 * Restarts the given activity after an uncaught exception. It logs the thread and stack trace,
 * launches a fresh copy of the activity's class with the crash flag and reason, finishes the old
 * instance, and then kills its own process whether or not those steps succeeded.
 */
package ralleren.bsd.backseat.classes;

import android.app.Activity;
import android.content.Intent;
import android.os.Process;
import android.util.Log;

import ralleren.bsd.backseat.common.StaticFunctions;

/**
 * On an uncaught exception: logs it, starts the screen again with the extras "crash" and
 * "crashReason" (which the screen shows), and ends the broken process.
 */
public class MyExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Activity activity;

    public MyExceptionHandler(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            String reason = ex.toString();
            StaticFunctions.WriteinLogFile("Crash", "[Uncaught exception in thread " + thread.getName() + "] \n[" + Log.getStackTraceString(ex) + "]\n");
            Intent intent = new Intent(activity, activity.getClass());
            intent.putExtra("crash", true);
            intent.putExtra("crashReason", reason);
            // CLEAR_TASK, which only takes effect together with NEW_TASK, drops the old activity
            // stack so the relaunched instance starts alone.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
            activity.finish();
        } catch (Exception e) {
            Log.d("Backseat", "[Exception in MyExceptionHandler:uncaughtException] \n[" + e.getLocalizedMessage() + "]");
        }
        Process.killProcess(Process.myPid());
    }
}
