package ralleren.bsd.backseat.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import ralleren.bsd.backseat.AppHost;
import ralleren.bsd.backseat.PaymentRig;
import ralleren.bsd.backseat.classes.ReceiverManager;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.messages.MessageId;

/** The USB meter through UsbService, with the test playing the meter on the USB connection. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MeterUsbConnection.class)
public class UsbMeterTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final PaymentRig rig = new PaymentRig();

    @Before
    public void setUp() {
        // the app keeps one ReceiverManager on its first Application; each test has a new one
        ReflectionHelpers.setStaticField(ReceiverManager.class, "receiverManager", null);
    }

    @After
    public void tearDown() {
        rig.stop();
        StaticDeclarations.bUSBMeter = false;
        StaticDeclarations.IS_METER_CONNECTED = false;
    }

    @Test
    public void meterTheAppBindsIsSetUpAndUnlockedAndItsFramesReachTheApp() throws Exception {
        StaticDeclarations.bUSBMeter = true;
        MeterUsbConnection.attach(app);
        rig.launch(PaymentRig.DATA);
        AppHost host = rig.host;
        host.turn(Duration.ofMillis(800));

        // the meter is unlocked, then its MDT validation turned off
        assertArrayEquals(MessageId.UNLOCK_METER, MeterUsbConnection.nextFromApp());
        assertArrayEquals(MessageId.DISABLE_MDT_VALIDATION, MeterUsbConnection.nextFromApp());
        // the line was set to 9600 baud, 8 data bits, no parity, one stop bit (CDC SET_LINE_CODING)
        byte[] lineCoding = null;
        for (byte[] request : MeterUsbConnection.control)
            if (request[1] == 0x20)
                lineCoding = request;
        assertArrayEquals(new byte[]{0x21, 0x20, (byte) 0x80, 0x25, 0, 0, 0, 0, 8}, lineCoding);

        // a frame from the meter in two transfers reaches MainActivity
        MeterUsbConnection.toApp.add(new byte[]{2, 'I'});
        MeterUsbConnection.toApp.add(new byte[]{'1', 'I' ^ '1', 3});
        host.until("the meter connected", () -> StaticDeclarations.IS_METER_CONNECTED);
    }

    @Test
    public void framesAreCutFromStxToEtxAcrossTransfersAndAReplugConnectsAgain() throws Exception {
        MeterUsbConnection.attach(app);
        Intent intent = new Intent(app, UsbService.class);
        ServiceController<UsbService> usb = Robolectric.buildService(UsbService.class, intent).create();
        Messenger service = new Messenger(usb.get().onBind(intent));
        idle(700);
        assertArrayEquals(MessageId.UNLOCK_METER, MeterUsbConnection.nextFromApp());
        assertArrayEquals(MessageId.DISABLE_MDT_VALIDATION, MeterUsbConnection.nextFromApp());

        final BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
        UsbServiceConnectionCallback listener = frames::add;
        service.send(Message.obtain(null, UsbService.ADD_CALLBACK_LISTNER, listener));
        idle(0);

        // bytes before STX are dropped; a frame split over transfers is joined
        byte[] trip = {2, 'T', '4', '2', 'T' ^ '4' ^ '2', 3};
        MeterUsbConnection.toApp.add(new byte[]{0x55, 0x7f, 2, 'T'});
        MeterUsbConnection.toApp.add(new byte[]{'4', '2', 'T' ^ '4' ^ '2', 3});
        assertArrayEquals(trip, frames.poll(2, TimeUnit.SECONDS));
        // two frames in one transfer are both passed on, in order
        MeterUsbConnection.toApp.add(new byte[]{2, 'U', 'U', 3, 2, 'L', 'L', 3});
        assertArrayEquals(new byte[]{2, 'U', 'U', 3}, frames.poll(2, TimeUnit.SECONDS));
        assertArrayEquals(new byte[]{2, 'L', 'L', 3}, frames.poll(2, TimeUnit.SECONDS));
        // bytes after a frame's ETX, up to the next STX, are no frame: a 3 among them sends none
        MeterUsbConnection.toApp.add(new byte[]{'L', 3});
        assertNull(frames.poll(500, TimeUnit.MILLISECONDS));

        // a status request from the app (what 73) and raw bytes (what 1000) go to the meter
        service.send(Message.obtain(null, 73));
        idle(400);
        assertArrayEquals(MessageId.REQUEST_METER_STATUS, MeterUsbConnection.nextFromApp());
        service.send(Message.obtain(null, 1000, MessageId.GET_CURRENT_METER_RATE));
        idle(200);
        assertArrayEquals(MessageId.GET_CURRENT_METER_RATE, MeterUsbConnection.nextFromApp());

        // a removed listener hears nothing more
        service.send(Message.obtain(null, UsbService.REMOVE_CALLBACK_LISTNER, listener));
        idle(0);
        MeterUsbConnection.toApp.add(trip);
        assertNull(frames.poll(500, TimeUnit.MILLISECONDS));

        // unplugged and plugged in again: the port is opened and the meter unlocked again
        UsbDevice meter = app.getSystemService(UsbManager.class).getDeviceList().values().iterator().next();
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, meter));
        idle(0);
        MeterUsbConnection.fromApp.clear();
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, meter));
        idle(700);
        assertArrayEquals(MessageId.UNLOCK_METER, MeterUsbConnection.nextFromApp());
        usb.destroy();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
