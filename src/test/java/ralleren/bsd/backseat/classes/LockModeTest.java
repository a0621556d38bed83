/*
 * Checks the kiosk lock on the running MainActivity and its release. The test starts the app
 * through PaymentRig, calls fullLockMode twice, then calls StaticFunctions.showSystemBar. After
 * each step it compares the decor view's system-UI flags, the stored bar setting, the activity's
 * own flag, and the two blocking strips held in static fields of StaticDeclarations.
 */
package ralleren.bsd.backseat.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import ralleren.bsd.backseat.AppHost;
import ralleren.bsd.backseat.PaymentRig;
import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.common.AppSharedPreferences;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.common.StaticFunctions;

/** The kiosk lock, system bars hidden and touch-swallowing strips over them, and its release. */
@RunWith(RobolectricTestRunner.class)
public class LockModeTest {

    /**
     * Decor flags are masked with this value before comparing, so other flags the activity sets
     * make no difference: a result equal to HIDDEN means all three bits are set, and 0 means none
     * is.
     */
    private static final int HIDDEN = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    private final Application app = RuntimeEnvironment.getApplication();
    private final PaymentRig rig = new PaymentRig();

    @After
    public void tearDown() {
        rig.stop();
    }

    @Test
    public void lockHidesTheBarsAndCoversThemThenShowingTheBarsUncoversThem() throws Exception {
        // The rig is stopped in tearDown, so each run begins from a fresh launch and the static
        // MainActivity instance read next is the one this launch made.
        rig.launch(PaymentRig.DATA);
        AppHost host = rig.host;
        MainActivity main = MainActivity.getInstance();
        View decor = main.getWindow().getDecorView();

        main.fullLockMode();
        // Lets 50 ms pass on the host so that UI work posted by the lock has run before the flags
        // and strips are read.
        host.turn(Duration.ofMillis(50));
        assertEquals(HIDDEN, decor.getSystemUiVisibility() & HIDDEN);
        // The lock is recorded twice, in the shared preference and in the activity's field, and
        // the release later has to flip both.
        assertFalse(AppSharedPreferences.getSystemBarSettings(app));
        assertFalse(main.isSystemBarEnabled);
        // The strips live in static fields, so a second lock can be checked for reuse and the
        // release for clearing.
        CustomViewGroup top = StaticDeclarations.blockingViewTop, bottom = StaticDeclarations.blockingViewBottom;
        assertTrue(top.isAttachedToWindow() && bottom.isAttachedToWindow());
        assertEquals(Gravity.TOP, ((WindowManager.LayoutParams) top.getLayoutParams()).gravity);
        assertEquals(Gravity.BOTTOM, ((WindowManager.LayoutParams) bottom.getLayoutParams()).gravity);
        // locking again adds no more strips
        main.fullLockMode();
        // Same object, not just an equal one: the repeated lock left the existing top strip in
        // place instead of adding a new one.
        assertSame(top, StaticDeclarations.blockingViewTop);

        StaticFunctions.showSystemBar(main);
        host.turn(Duration.ofMillis(50));
        assertEquals(0, decor.getSystemUiVisibility() & HIDDEN);
        assertTrue(AppSharedPreferences.getSystemBarSettings(app));
        assertTrue(main.isSystemBarEnabled);
        // The local references outlive the cleared static field, which is what lets the test
        // confirm both strips were detached from the window.
        assertFalse(top.isAttachedToWindow() || bottom.isAttachedToWindow());
        assertNull(StaticDeclarations.blockingViewTop);
    }
}
