/*
 * Launches the app twice through AppHost and checks that a second launcher entry replaces the
 * first MainActivity rather than adding one beside it. After each launch the static MainActivity
 * instance must be the activity in front, the home pane must be resumed and a service messenger
 * must be set, so the panes and the front seat's service link follow the new activity.
 */
package ralleren.bsd.backseat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.fragments.HomeFragment;
import ralleren.bsd.backseat.fragments.NavigationFragment;
import ralleren.bsd.backseat.fragments.TripDetailFragment;
import ralleren.bsd.backseat.services.BackSeatService;

/** The launcher entry ends with one MainActivity showing the home screen and its panes. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherEntryLeavesOneMainActivityWithItsPanesAndTheFrontSeatService() {
        AppHost host = new AppHost();
        host.launch();
        // MainActivity.getInstance() is static, so assertSame against host.front() ties that
        // static instance to the activity actually shown.
        MainActivity first = MainActivity.getInstance();
        assertSame(first, host.front());
        assertEquals(HomeFragment.TAG, StaticDeclarations.fragmentInView);
        assertTrue(HomeFragment.getInstance().isResumed());
        assertTrue(NavigationFragment.getInstance().isResumed());
        assertTrue(TripDetailFragment.getInstance().isResumed());
        assertTrue(BackSeatService.serviceRunning);
        assertNotNull(first.backseatServiceMessenger);

        // Same launch again: the first instance must now be destroyed and host.activities must
        // hold exactly one entry.
        host.launch();
        MainActivity second = MainActivity.getInstance();
        assertNotSame(first, second);
        assertTrue(first.isDestroyed());
        assertEquals(1, host.activities.size());
        assertSame(second, host.front());
        // HomeFragment.getInstance() is static too, so getActivity() is compared with second to
        // pin the resumed pane to the new activity.
        assertTrue(HomeFragment.getInstance().isResumed() && HomeFragment.getInstance().getActivity() == second);
        assertNotNull(second.backseatServiceMessenger);
    }
}
