/*
 * Checks that a drop-off address reaches the front seat as message 3000, in two ways.
 * MainActivity's messenger to BackSeatService is swapped for a handler that records every 3000
 * message. A 2002 response with isDropOffRequired opens GoogleMapFragment. Typing a place name
 * lists suggestions, and picking one sends its address and returns to HomeFragment. Clicking the
 * map and then the snackbar's "Set as DropOff" sends the address that the AddressLookup shadow
 * gives for the clicked point.
 */
package ralleren.bsd.backseat.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import ralleren.bsd.backseat.AppHost;
import ralleren.bsd.backseat.PaymentRig;
import ralleren.bsd.backseat.R;
import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.common.StaticDeclarations;

/**
 * A typed place name lists the back office's matches and the chosen one goes to the front
 * seat as the drop-off address (3000); so does a point clicked on the map, once set as drop-off.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DropOffTest.AddressLookup.class)
public class DropOffTest {

    /** Test data: the platform geocoder's answer for any point (Robolectric's has no addresses). */
    @Implements(Geocoder.class)
    public static class AddressLookup {
        /**
         * Stands in for Geocoder.getFromLocation and returns the same one-line address for every
         * point, which the map drop-off later sends.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, "1 Station Square");
            return Collections.singletonList(address);
        }
    }

    private final PaymentRig rig = new PaymentRig();

    @After
    public void tearDown() {
        rig.stop();
    }

    @Test
    public void typedPlaceOrClickedMapPointGoesToTheFrontSeatAsDropOff() throws Exception {
        rig.launch(PaymentRig.DATA);
        AppHost host = rig.host;
        MainActivity main = MainActivity.getInstance();
        // What the app hands BackSeatService for the front seat (UDP port 4442 is BackSeatService's part)
        final List<Message> toFrontSeat = new ArrayList<>();
        // Copies each 3000 message with Message.obtain, because the looper recycles the original
        // once handleMessage returns.
        main.backseatServiceMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 3000)
                    toFrontSeat.add(Message.obtain(msg));
            }
        });

        // isDropOffRequired is what makes the app show the map fragment, as the assertion after
        // the turn checks.
        main.callbackResponseReceived(2002, new JSONObject().put("fare", 12.5).put("isDropOffRequired", true), 1);
        host.turn(Duration.ofMillis(200));
        assertEquals(GoogleMapFragment.TAG, StaticDeclarations.fragmentInView);
        AutoCompleteTextView searchBox = (AutoCompleteTextView) host.find("et_address_search");
        assertTrue(searchBox.isEnabled());

        // Typing into the search box starts the lookup. The wait below needs the list both shown
        // and non-empty.
        searchBox.setText("central");
        final ListView suggestions = (ListView) main.findViewById(R.id.lv_suggestions);
        host.until("the suggestions", () -> suggestions.isShown() && suggestions.getCount() > 0);
        List<String> names = new ArrayList<>();
        // Each suggestion row is a HashMap, and the name checked is its "main_text" entry.
        for (int i = 0; i < suggestions.getCount(); i++)
            names.add(((HashMap<?, ?>) suggestions.getItemAtPosition(i)).get("main_text").toString());
        assertEquals(Arrays.asList("Central Station", "Central Park Hotel"), names);

        // Clicks the second suggestion's view. The address sent joins the name and "5 Park Avenue"
        // with a space.
        suggestions.getAdapter().getView(1, null, suggestions).performClick();
        host.until("the drop-off at the front seat", () -> !toFrontSeat.isEmpty());
        JSONObject sent = new JSONObject((String) toFrontSeat.get(0).obj);
        assertEquals(3000, sent.getInt("MessageType"));
        assertEquals("Central Park Hotel 5 Park Avenue", sent.getString("dropOffAddress"));
        // Sending the drop-off returns the screen to HomeFragment, so the map is reopened below.
        assertEquals(HomeFragment.TAG, StaticDeclarations.fragmentInView);

        main.showFragment(GoogleMapFragment.TAG);
        host.turn(Duration.ofMillis(500));
        // The click on the map brings up a snackbar whose action sets the clicked point as the
        // drop-off.
        host.find("google_map").performClick();
        host.turn(Duration.ofMillis(500));
        TextView setAsDropOff = (TextView) main.coordinatorLayout.findViewById(R.id.snackbar_action);
        assertEquals("Set as DropOff", setAsDropOff.getText().toString());
        setAsDropOff.performClick();
        host.until("the map's drop-off at the front seat", () -> toFrontSeat.size() > 1);
        // The second recorded message carries the address from AddressLookup.
        assertEquals("1 Station Square", new JSONObject((String) toFrontSeat.get(1).obj).getString("dropOffAddress"));
    }
}
