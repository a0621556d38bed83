package ralleren.bsd.backseat.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ralleren.bsd.backseat.R;
import ralleren.bsd.backseat.classes.TripData;
import ralleren.bsd.backseat.common.StaticDeclarations;

@RunWith(RobolectricTestRunner.class)
public class CaptureSignatureTest {

    @Test
    public void signingThenDoneShowsTheReceipt() {
        StaticDeclarations.tripData = new TripData();
        StaticDeclarations.tripData.setConfirmationNumber("C-77");
        StaticDeclarations.TOTAL_FARE = 23.5;
        ActivityController<CaptureSignature> controller = Robolectric.buildActivity(CaptureSignature.class).setup();
        CaptureSignature activity = controller.get();
        assertEquals(activity, CaptureSignature.captureSignatureActivity);

        activity.findViewById(R.id.btnDone).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        View pad = activity.findViewById(R.id.signaturePad);
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 90, 30, 0));
        activity.findViewById(R.id.btnDone).performClick();

        Intent receipt = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReceiptActivity.class.getName(), receipt.getComponent().getClassName());
        assertEquals("C-77", receipt.getStringExtra("confirmationNumber"));
        assertEquals("23.50", receipt.getStringExtra("totalFare"));
        assertTrue(activity.isFinishing());
        assertNull(CaptureSignature.captureSignatureActivity);
    }
}
