package ralleren.bsd.backseat.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.List;

import ralleren.bsd.backseat.AppHost;
import ralleren.bsd.backseat.PaymentRig;
import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.classes.BackSeatStatus;
import ralleren.bsd.backseat.common.AppSharedPreferences;
import ralleren.bsd.backseat.common.StaticDeclarations;

/**
 * The system broadcasts the manifest hands to the app's receivers, sent as Android would
 * send them. The power-off timer is only ever run to its first tick (the lock): its second tick
 * would run "su -c reboot -p" on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final PaymentRig rig = new PaymentRig();
    private final AppHost host = rig.host;

    @After
    public void tearDown() {
        if (StaticDeclarations.powerOFFHandler != null)
            StaticDeclarations.powerOFFHandler.removeCallbacksAndMessages(null);
        rig.stop();
    }

    @Test
    public void bootIsReportedPowerLossLocksTheTabletAndPowerBackStopsTheTimer() throws Exception {
        rig.launch(PaymentRig.DATA);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        backOfficeGets("Device Powered ON at ");
        assertTrue(StaticDeclarations.DEVICE_BOOTED);

        // on battery: after the sleep time the tablet is locked (the app is the device admin)
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(StaticDeclarations.componentName);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        host.turn(Duration.ofMillis(50));
        assertEquals("0", BackSeatStatus.pimBatteryCharging);
        KeyguardManager keyguard = app.getSystemService(KeyguardManager.class);
        assertFalse(keyguard.isKeyguardLocked());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(StaticDeclarations.SDPIMSleepTimer));
        assertTrue(keyguard.isKeyguardLocked());

        // power back: the keyguard is dismissed and the off-timer is stopped before its next tick
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        host.turn(Duration.ofMillis(50));
        assertEquals("1", BackSeatStatus.pimBatteryCharging);
        assertTrue((MainActivity.getInstance().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD) != 0);
        assertFalse(StaticDeclarations.powerOFFHandler.hasCallbacks(StaticDeclarations.powerOFFRunnable));
    }

    @Test
    public void shutdownReasonIsKeptUntilTheNextBootAndAnUpdateOfThisAppRestartsIt() throws Exception {
        rig.launch(PaymentRig.DATA);
        // shut down by the power button while on power: the next boot says so, once
        BackSeatStatus.pimBatteryCharging = "1";
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        host.turn(Duration.ofMillis(50));
        assertTrue(AppSharedPreferences.getRestartDeviceReason(app).startsWith("Device Powered OFF ("));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        backOfficeGets(") and Powered ON (");
        assertEquals("", AppSharedPreferences.getRestartDeviceReason(app));
        // a reason the app stored itself is not overwritten by the shutdown
        AppSharedPreferences.setRestartDeviceReason(app, "Back-Office");
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        host.turn(Duration.ofMillis(50));
        assertEquals("Back-Office", AppSharedPreferences.getRestartDeviceReason(app));

        // another package replaced: nothing; this one: a restart 5 s later, to the home screen (the app is the launcher)
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        manifestBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.example.other")));
        assertNull(alarms.peekNextScheduledAlarm());
        long now = System.currentTimeMillis();
        manifestBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName())));
        ShadowAlarmManager.ScheduledAlarm restart = alarms.peekNextScheduledAlarm();
        assertEquals(now + 5000, restart.getTriggerAtMs(), 1000);
        assertEquals(RestartAppReceiver.class.getName(), shadowOf(restart.operation).getSavedIntent().getComponent().getClassName());
        while (shadowOf(app).getNextStartedActivity() != null)
            ;
        manifestBroadcast(shadowOf(restart.operation).getSavedIntent());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertTrue(started.hasCategory(Intent.CATEGORY_HOME));
        assertNotEquals(0, started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    /**
     * Hands a broadcast to each receiver the manifest resolves it to, as Android does. (Robolectric
     * registers manifest receivers without their filter's data scheme or, with no filter, not at all.)
     */
    private void manifestBroadcast(Intent intent) throws Exception {
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).getConstructor().newInstance()).onReceive(app, intent);
    }

    /** Waits for an emergency message (API 13) holding the text at the back office. */
    private void backOfficeGets(String text) {
        host.until("the back office's message " + text, () -> {
            for (String line : rig.backOfficeLog.toString().split("\n"))
                if (line.contains("AddEmergencyMsgFromDevice") && line.contains(text))
                    return true;
            return false;
        });
    }
}
