/*
 * Reacts to boot, shutdown and charger broadcasts to report device restarts and to power the unit
 * down when it stays unplugged. A restart reason string in AppSharedPreferences links the cases:
 * the shutdown case and the power-off loop store it, and the boot path reads it to build a
 * back-office alert and then clears it. Charger events set BackSeatStatus.pimBatteryCharging ("1"
 * plugged, "0" unplugged), which the shutdown check and the power-off loop read. Unplugging starts
 * a repeating Handler runnable kept in StaticDeclarations, and plugging back in removes it.
 */
package ralleren.bsd.backseat.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.Toast;

import ralleren.bsd.backseat.Backseat;
import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.classes.BackSeatStatus;
import ralleren.bsd.backseat.common.AppSharedPreferences;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.common.StaticFunctions;

import java.util.Timer;
import java.util.TimerTask;

/**
 * @file        SystemsBroadcastReceiver.java
 * @brief       This class receives system level broadcasts eg BOOT_COMPLETE, SHUTDOWN etc
 *
 */
public class SystemsBroadcastReceiver extends BroadcastReceiver {

    /**
     * Counts ticks of the power-off runnable while unplugged: tick 1 locks the screen, tick 2
     * starts shutdown, and any tick while plugged resets the count to 0.
     */
    private int counter = 0;
    private TimerTask shutDownTimerTask;
    /**
     * These static timers are shared by all instances of this receiver, while the tasks they run
     * are held per instance.
     */
    private static Timer shutDownScheduler = new Timer();
    private static Timer backOfficeScheduler = new Timer();
    private TimerTask backOfficeTimerTask;

    /** Receiver callback method */
    @Override
    public void onReceive(final Context context, Intent intent) {
        try {

            // A null action throws here and is logged by the outer catch.
            switch (intent.getAction()) {
                case Intent.ACTION_BOOT_COMPLETED:
                    try {
                        // Runs before DEVICE_BOOTED is set; if MainActivity is not up yet, the
                        // alert is retried on a timer thread.
                        backOfficeRequest(context);

                        StaticDeclarations.DEVICE_BOOTED = true;

                        StaticFunctions.WriteinLogFile("PIM Status","Boot Completed\n");

                    } catch (Exception e) {
                        String message = "[Exception in SystemsBroadcastReceiver:ACTION_BOOT_COMPLETED] \n[" + e.getLocalizedMessage() + "]";
                        StaticFunctions.WriteinLogFile("SystemsBroadcastReceiver",message + "\n");
                    }
                    break;

                case Intent.ACTION_SHUTDOWN:
                    // A power-button reason is written only when no ShutDownTimer or Back-Office
                    // reason is stored and the charger is still connected; when unplugged, nothing
                    // is stored here.
                    try {
                        // Keep an already stored restart reason
                        if (!AppSharedPreferences.getRestartDeviceReason(context).equals("ShutDownTimer") &&
                                !AppSharedPreferences.getRestartDeviceReason(context).equals("Back-Office") &&
                                BackSeatStatus.pimBatteryCharging.equalsIgnoreCase(String.valueOf(1))) { // 1=Power is connected, 0=Power is disconnected

                            StaticFunctions.WriteinLogFile("PIM Status","Shutting down by Power-Button\n");
                            // The stored text starts with "Device Powered OFF", which
                            // backOfficeRequest matches on the next boot to report both the off
                            // and the on times.
                            AppSharedPreferences.setRestartDeviceReason(context, "Device Powered OFF (" + StaticFunctions.getTimeinHour() +")");
                        }
                    } catch (Exception e) {
                        String message = "[Exception in SystemsBroadcastReceiver:ACTION_SHUTDOWN] \n[" + e.getLocalizedMessage() + "]";
                        StaticFunctions.WriteinLogFile("SystemsBroadcastReceiver",message + "\n");
                    }
                    break;

                case Intent.ACTION_POWER_CONNECTED:
                    try {
                        BackSeatStatus.pimBatteryCharging = String.valueOf(1); // 1=Power is connected, 0=Power is disconnected

                        StaticFunctions.WriteinLogFile("PIM Status","Power Connected\n");

                        // Dismisses the keyguard that the power-off runnable's lockNow may have
                        // shown; this is skipped when MainActivity is not running.
                        if (MainActivity.getInstance() != null) {
                            MainActivity.getInstance().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                        }

                        StaticFunctions.showToast("Power connected",Toast.LENGTH_LONG);

                        // Stops a power-off countdown in progress; the handler and runnable only
                        // exist after a first unplug, hence the null checks.
                        if(StaticDeclarations.powerOFFHandler != null && StaticDeclarations.powerOFFRunnable != null)
                            StaticDeclarations.powerOFFHandler.removeCallbacks(StaticDeclarations.powerOFFRunnable);

                    } catch (Exception e) {
                        String message = "[Exception in SystemsBroadcastReceiver:ACTION_POWER_CONNECTED] \n[" + e.getLocalizedMessage() + "]";
                        StaticFunctions.WriteinLogFile("SystemsBroadcastReceiver",message + "\n");
                    }
                    break;

                case Intent.ACTION_POWER_DISCONNECTED:
                    try {
                        BackSeatStatus.pimBatteryCharging = String.valueOf(0); // 1=Power is connected, 0=Power is disconnected

                        StaticFunctions.WriteinLogFile("PIM Status","Power Disconnected\n");

                        StaticFunctions.showToast("Power Disconnected",Toast.LENGTH_LONG);

                        // Restarts the countdown: counter goes back to 0 and a new runnable
                        // replaces the stored one.
                        devicePowerOFFTimer();

                    } catch (Exception e) {
                        String message = "[Exception in SystemsBroadcastReceiver:ACTION_POWER_DISCONNECTED] \n[" + e.getLocalizedMessage() + "]";
                        StaticFunctions.WriteinLogFile("SystemsBroadcastReceiver",message + "\n");
                    }
                    break;
            }

        } catch (Exception e) {
            String message = "[Exception in SystemsBroadcastReceiver] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("SystemsBroadcastReceiver",message + "\n");
        }
    }

    /** This function is responsible for preparing back office request to be sent to the server */
    private void backOfficeRequest(final Context context) {
        try {
            if (MainActivity.getInstance() != null) {

                // A trimmed reason of exactly Back-Office names the back office as cause, and a
                // Device Powered OFF reason is extended with the power-on time. Any other value,
                // including empty or ShutDownTimer, gives a plain power-on alert.
                if (AppSharedPreferences.getRestartDeviceReason(context).trim().equals("Back-Office")) {
                    MainActivity.getInstance().sendBackOfficeAlert("Device restarted by " + AppSharedPreferences.getRestartDeviceReason(context) + " at " + StaticFunctions.getTimeinHour());
                } else if (AppSharedPreferences.getRestartDeviceReason(context).trim().contains("Device Powered OFF")) {
                    MainActivity.getInstance().sendBackOfficeAlert(AppSharedPreferences.getRestartDeviceReason(context) + " and Powered ON (" + StaticFunctions.getTimeinHour() + ") by Power-Button");
                } else {
                    MainActivity.getInstance().sendBackOfficeAlert("Device Powered ON at " + StaticFunctions.getTimeinHour());
                }

                // Clearing the reason makes the next boot report a plain power-on unless a new
                // reason is stored first.
                AppSharedPreferences.setRestartDeviceReason(context, "");

            } else {

                // MainActivity is not available yet, so requesting again after 3 seconds

                if(backOfficeTimerTask != null) {
                    // Cancelling and purging keeps at most one retry queued in the shared
                    // scheduler.
                    backOfficeTimerTask.cancel();
                    backOfficeScheduler.purge();
                }

                backOfficeTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        // Runs on the Timer thread and repeats every 3 seconds until MainActivity
                        // exists, with no retry limit.
                        backOfficeRequest(context);
                    }
                };

                backOfficeScheduler.schedule(backOfficeTimerTask, 3000); // 3 seconds timer
            }
        } catch (Exception e) {
            String message = "[Exception in SystemsBroadcastReceiver:backOfficeRequest] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("SystemsBroadcastReceiver",message + "\n");
        }

    }

    /**
     * This function locks and then powers off the Device while it is not plugged in
     */
    public void devicePowerOFFTimer() {

        // new Handler() binds to the calling thread's Looper, which is the main thread when called
        // from onReceive. The handler is created once and reused for later unplug events.
        if(StaticDeclarations.powerOFFHandler == null)
            StaticDeclarations.powerOFFHandler = new Handler();

        counter = 0;

        /** Runnable thread */
        StaticDeclarations.powerOFFRunnable = new Runnable() {
            @Override
            public void run() {
                try {

                    // Each tick rechecks the charger state, so plugging back in before tick two
                    // resets the count instead of shutting down.
                    if(BackSeatStatus.pimBatteryCharging.equalsIgnoreCase(String.valueOf(0))) { // 1=Power is connected, 0=Power is disconnected

                        // Without the policy manager or component name, ticks only log and the
                        // counter does not advance.
                        if (StaticDeclarations.devicePolicyManager == null || StaticDeclarations.componentName == null) {
                            StaticFunctions.WriteinLogFile("SystemsBroadcastReceiver", "Policy Manager or componentName is null\n");

                        } else {

                            counter++;

                            // With SDPIMSleepTimer = T and an unplug at t0, the screen locks at
                            // t0+T, the shutdown steps run at t0+2T, and power-off is attempted
                            // about 2 s later. Later ticks raise counter to 3, 4 and so on and do
                            // nothing.
                            if (counter == 1) {

                                // Locking requires this app to be an active device admin, and trip
                                // data is saved before the lock.
                                if (StaticDeclarations.devicePolicyManager.isAdminActive(StaticDeclarations.componentName)) {
                                    if (MainActivity.getInstance() != null) {

                                        AppSharedPreferences.saveTripData(Backseat.getContext(), StaticDeclarations.tripData, "SystemsBroadcastReceiver:devicePowerOFFTimer Sleep Call: " + StaticDeclarations.fragmentInView);

                                        StaticDeclarations.devicePolicyManager.lockNow();
                                    }
                                }
                            } else if (counter == 2) {

                                StaticFunctions.WriteinLogFile("PIM Status", "Shutting down on Timer Based\n");

                                // Storing ShutDownTimer makes the shutdown broadcast keep this
                                // reason instead of writing a power-button one.
                                AppSharedPreferences.setRestartDeviceReason(Backseat.getContext(), "ShutDownTimer");

                                AppSharedPreferences.saveTripData(Backseat.getContext(), StaticDeclarations.tripData, "SystemsBroadcastReceiver:devicePowerOFFTimer Reboot Call: " + StaticDeclarations.fragmentInView);

                                if (MainActivity.getInstance() != null) {
                                    // System UI is re-enabled and the front seat is notified
                                    // before the delayed power-off task runs.
                                    MainActivity.getInstance().setSystemUIEnabled(true);

                                    MainActivity.getInstance().sendShutDownCallToFrontSeat("No Power, PIM Shutting Down");
                                }

                                if (shutDownTimerTask != null) {
                                    shutDownTimerTask.cancel();
                                    shutDownScheduler.purge();
                                }

                                // The task removes the top and bottom blocking views, resets
                                // counter, then runs "reboot -p" through su, which powers the
                                // device off. Any failure, such as su being unavailable, is only
                                // logged.
                                shutDownTimerTask = new TimerTask() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Removing blocking views before powering off
                                            if (StaticDeclarations.blockingViewTop != null) {
                                                StaticDeclarations.windowManager.removeView(StaticDeclarations.blockingViewTop);
                                                StaticDeclarations.blockingViewTop = null;
                                            }

                                            if (StaticDeclarations.blockingViewBottom != null) {
                                                StaticDeclarations.windowManager.removeView(StaticDeclarations.blockingViewBottom);
                                                StaticDeclarations.blockingViewBottom = null;
                                            }

                                            counter = 0;
                                            java.lang.Process proc = Runtime.getRuntime().exec(new String[]{"su", "-c", "reboot -p"});
                                            proc.waitFor();

                                        } catch (Exception e) {
                                            String message = "[Exception in SystemsBroadcastReceiver:devicePowerOFFTimer Rebooting] \n[" + e.getLocalizedMessage() + "]";
                                            StaticFunctions.WriteinLogFile("SystemsBroadcastReceiver",message + "\n");
                                        }
                                    }
                                };

                                shutDownScheduler.schedule(shutDownTimerTask, 2000); // 2 seconds timer
                            }
                        }

                    } else {
                        counter = 0;
                    }

                    // The runnable re-posts itself after every tick, plugged or not, so the loop
                    // stops only when ACTION_POWER_CONNECTED removes it. An exception before this
                    // line skips the re-post and ends the loop.
                    StaticDeclarations.powerOFFHandler.postDelayed(StaticDeclarations.powerOFFRunnable, StaticDeclarations.SDPIMSleepTimer);

                } catch (Exception e) {
                    String message = "[Exception in SystemsBroadcastReceiver:devicePowerOFFTimer] \n[" + e.getLocalizedMessage() + "]";
                    StaticFunctions.WriteinLogFile("SystemsBroadcastReceiver",message + "\n");
                }
            }
        };

        // The first tick comes one full SDPIMSleepTimer after the unplug, not at once.
        StaticDeclarations.powerOFFHandler.postDelayed(StaticDeclarations.powerOFFRunnable, StaticDeclarations.SDPIMSleepTimer);
    }

}
