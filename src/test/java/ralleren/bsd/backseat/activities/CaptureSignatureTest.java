package ralleren.bsd.backseat.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import standin.BackOffice;

import ralleren.bsd.backseat.AppHost;
import ralleren.bsd.backseat.R;
import ralleren.bsd.backseat.classes.TripData;
import ralleren.bsd.backseat.common.AppConstants;
import ralleren.bsd.backseat.common.StaticDeclarations;

@RunWith(RobolectricTestRunner.class)
public class CaptureSignatureTest {

    /** A8: the passenger signs, the signature goes to the back office (API 32), the receipt follows. */
    @Test
    public void signingThenDoneSendsTheSignatureAndShowsTheReceipt() throws Exception {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        BackOffice backOffice = new BackOffice(0, "stubs/backoffice/data.json", new PrintStream(log, true));
        AppConstants.SERVER_URL = "http://127.0.0.1:" + backOffice.port();
        StaticDeclarations.tripData = new TripData();
        StaticDeclarations.tripData.setConfirmationNumber("C-77");
        StaticDeclarations.TOTAL_FARE = 23.5;
        ActivityController<CaptureSignature> controller = Robolectric.buildActivity(CaptureSignature.class).setup();
        CaptureSignature activity = controller.get();
        assertEquals(activity, CaptureSignature.captureSignatureActivity);

        activity.findViewById(R.id.btnDone).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        View pad = activity.findViewById(R.id.signaturePad);
        AppHost.draw(pad);
        activity.findViewById(R.id.btnDone).performClick();

        Intent receipt = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReceiptActivity.class.getName(), receipt.getComponent().getClassName());
        assertEquals("C-77", receipt.getStringExtra("confirmationNumber"));
        assertEquals("23.50", receipt.getStringExtra("totalFare"));
        assertTrue(activity.isFinishing());
        assertNull(CaptureSignature.captureSignatureActivity);

        for (int i = 0; i < 100 && !log.toString().contains("SignatureLength"); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        backOffice.stop();
        assertTrue(log.toString(), log.toString().contains("POST /api/Common/SDUploadSignature"));
        assertTrue(log.toString(), log.toString().contains("\"ConfirmationNo\":\"C-77\""));
    }
}
