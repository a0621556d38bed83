/*
 * Initializes the SDK singleton before each test and turns its asynchronous callbacks into
 * blocking calls. Every wait goes through until, which drains the Robolectric main looper and
 * polls a condition for up to five seconds. Box catches a plain callback's arguments, and Recorder
 * does the same for a transaction's progress, application choice and result. Payment and login
 * helpers build on these. connectReader fakes two bonded Bluetooth devices, runs a search and
 * connects to the only match.
 */
package com.alnolix.mpos.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.alnolix.mpos.sdk.callbacks.ApplicationSelectionCallback;
import com.alnolix.mpos.sdk.callbacks.TransactionCallback;
import com.alnolix.mpos.sdk.constants.ProgressMessage;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.request.CreditSaleTransactionRequest;
import com.alnolix.mpos.sdk.response.TransactionResponse;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.Device;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** The SDK as its caller starts it, and waits for the answers on the main looper. The SDK is a
 * library: its tests run in a plain Application, not the app's. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public abstract class SdkTestBase {
    static final String USER = "driver7", PASSWORD = "s3cret";
    static final String READER = "00:11:22:33:44:55";

    final Application context = RuntimeEnvironment.getApplication();
    Ingenico sdk;

    @Before
    public void initializeSdk() {
        sdk = Ingenico.getInstance();
        // Tests rely on these two values being accepted; SdkRulesTest uses them as the bounds it
        // probes.
        sdk.initialize(context, "app-key", USER, PASSWORD, 10000, 60000);
    }

    static void until(BooleanSupplier condition) {
        // Every helper that waits shares this one five-second limit. A callback that never comes
        // fails the test with "no answer" instead of hanging.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            // Draining the main looper on each pass runs callbacks the SDK has posted there.
            // Without this, a condition set only by such a callback would never turn true.
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) fail("no answer");
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Holds the arguments of a callback's done. */
    static final class Box {
        /**
         * This field is volatile so a write from whichever thread runs the callback is seen by the
         * polling loop in get.
         */
        volatile Object[] values;

        /**
         * Even a call with no arguments stores an empty, non-null array, which is enough to end
         * the wait in get.
         */
        void set(Object... values) {
            this.values = values;
        }

        Object[] get() {
            until(() -> values != null);
            return values;
        }
    }

    static Object[] call(Consumer<Box> call) {
        Box box = new Box();
        call.accept(box);
        return box.get();
    }

    static int code(Consumer<Box> call) {
        // The first callback argument is cast to Integer; a callback whose first argument is
        // something else fails here with ClassCastException.
        return (Integer) call(call)[0];
    }

    /** A caller's transaction callback; it may abort at a progress code or pick an application. */
    static class Recorder implements TransactionCallback {
        final List<Integer> progress = new ArrayList<>();
        Integer abortOn;
        List<ApplicationIdentifier> applications;
        ApplicationSelectionCallback selection;
        Integer code;
        TransactionResponse response;

        @Override
        public void updateProgress(Integer progressMessage, String message) {
            progress.add(progressMessage);
            // The abort is requested from inside the progress callback, at the moment the chosen
            // progress code is reported.
            if (progressMessage.equals(abortOn)) Ingenico.getInstance().payment().abortTransaction();
        }

        @Override
        public void applicationSelection(List<ApplicationIdentifier> applications, ApplicationSelectionCallback callback) {
            this.applications = applications;
            // The selection callback is stored but never answered here, so a test that triggers
            // application selection must answer it or the sale will not finish.
            this.selection = callback;
        }

        @Override
        public void done(Integer errorCode, TransactionResponse transactionResponse) {
            code = errorCode;
            response = transactionResponse;
        }

        Recorder await() {
            until(() -> code != null);
            return this;
        }
    }

    static Recorder pay(Consumer<Recorder> call) {
        Recorder r = new Recorder();
        call.accept(r);
        return r.await();
    }

    static Amount usd(int cents) {
        // The count is passed straight to Amount with the currency "USD"; for example, usd(1) is
        // one cent.
        return new Amount("USD", cents);
    }

    /** A reader sale the caller aborts once it goes for online authorization. */
    Recorder abortedSale(CreditSaleTransactionRequest request) {
        return pay(r -> {
            // Setting abortOn before the sale starts guarantees it is in place when that progress
            // code arrives.
            r.abortOn = ProgressMessage.GettingOnlineAuthorization;
            sdk.payment().processCreditSaleTransactionWithCardReader(request, r);
        });
    }

    void login() {
        assertEquals(0, code(b -> sdk.user().login(USER, PASSWORD, b::set)));
    }

    /** Pairs a reader and a phone with the tablet, finds the reader and connects to it. */
    Device connectReader() {
        // The BLUETOOTH_CONNECT permission is granted before the bonded devices are set up and
        // searched.
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice reader = adapter.getRemoteDevice(READER);
        BluetoothDevice phone = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(reader).setName("RP450c-1234");
        shadowOf(phone).setName("Phone");
        // Two devices are bonded, but only the reader should survive the search once the type is
        // set to RP450c.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(reader, phone)));

        sdk.device().setDeviceType(DeviceType.RP450c);
        final List<Device> found = new ArrayList<>();
        call(b -> sdk.device().search(context, true, 15000L, new SearchListener() {
            @Override
            public void onDeviceDiscovered(Device device) {
                found.add(device);
            }

            @Override
            public void onDiscoveryComplete() {
                // The search counts as finished only when discovery completes, not at the first
                // device found.
                b.set();
            }
        }));
        // Exactly one match is expected, which confirms the phone was filtered out.
        assertEquals(1, found.size());
        sdk.device().select(found.get(0));
        sdk.device().initialize(context);
        // The connection is awaited before initialization is checked, because connecting completes
        // asynchronously.
        until(() -> sdk.device().connected());
        assertTrue(sdk.device().initialized());
        return found.get(0);
    }
}
