/*
 * Lets the passenger draw a signature and, on Done, posts it as a Base64 PNG to the back office
 * and, when the iCabbi link is alive and no ITC DIM address is set, to iCabbi. The next screen
 * depends on the shared payment state: when PAID_AMOUNT is at or above TOTAL_FARE it opens
 * ReceiptActivity, and otherwise the screen simply closes. The static captureSignatureActivity
 * points at the live instance and is cleared on destroy, on a part payment and before the receipt
 * opens. SignaturePad keeps the stroke path and an empty flag that Done checks.
 */
package ralleren.bsd.backseat.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import org.json.JSONObject;

import ralleren.bsd.backseat.R;
import ralleren.bsd.backseat.common.AppConstants;
import ralleren.bsd.backseat.common.StaticClasses;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.common.StaticFunctions;
import ralleren.bsd.backseat.interfaces.CallbackResponseListener;
import ralleren.bsd.backseat.network.HttpVolleyRequests;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The passenger signs for a card payment: the signature goes to the back office (API 32) and
 * iCabbi where it is linked; then the receipt is shown once the trip is paid in full.
 */
public class CaptureSignature extends AppCompatActivity implements View.OnClickListener, CallbackResponseListener {

    /**
     * Holds this instance from onCreate until it leaves. Each exit path shown here clears it, so
     * it stays non-null only while a signature is being taken.
     */
    public static CaptureSignature captureSignatureActivity;

    private SignaturePad signaturePad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_capture_signature);
            captureSignatureActivity = this;
            signaturePad = (SignaturePad) findViewById(R.id.signaturePad);
            findViewById(R.id.btnClear).setOnClickListener(this);
            findViewById(R.id.btnDone).setOnClickListener(this);
            StaticFunctions.accessibilityTextToSpeech("Please sign on the screen, then press done.");
        } catch (Exception e) {
            StaticFunctions.WriteinLogFile("CaptureSignature", "[Exception in CaptureSignature:onCreate] \n[" + e.getLocalizedMessage() + "]\n");
        }
    }

    @Override
    protected void onDestroy() {
        // The static is cleared only while it still points here, so a newer instance published
        // before this one is destroyed keeps its reference.
        if (captureSignatureActivity == this) {
            captureSignatureActivity = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnClear:
                signaturePad.clear();
                break;
            case R.id.btnDone:
                // The pad counts as signed after any finger move or lift, so even a single tap
                // counts. Clear makes it empty again, and Done is then refused with a toast and a
                // spoken prompt.
                if (signaturePad.isEmpty()) {
                    Toast.makeText(this, "Please sign before pressing done", Toast.LENGTH_SHORT).show();
                    StaticFunctions.accessibilityTextToSpeech("Please sign before pressing done.");
                } else {
                    // Without trip data the confirmation number falls back to "-1", the same
                    // placeholder MainActivity uses when no trip is held.
                    String confirmationNo = StaticDeclarations.tripData != null ? StaticDeclarations.tripData.getConfirmationNumber() : "-1";
                    // The upload is started and not awaited: the next screen opens whatever the
                    // upload's result is, and that result is only logged in
                    // callbackResponseReceived.
                    sendSignature(signaturePad.toBase64Png(), confirmationNo);
                    // Example: a TOTAL_FARE of 25.00 with a PAID_AMOUNT of 10.00 is a part
                    // payment, so the screen closes; at 25.00 or more the receipt opens.
                    if (StaticDeclarations.PAID_AMOUNT >= StaticDeclarations.TOTAL_FARE) {
                        showReceipt(confirmationNo);
                    } else { // a part payment: back to the payment screen for the rest
                        // The static is cleared before finish, so it stops pointing here at once
                        // instead of waiting until onDestroy runs later.
                        captureSignatureActivity = null;
                        finish();
                    }
                }
                break;
        }
    }

    private void sendSignature(String signature, String confirmationNo) {
        try {
            Map<String, String> request = new HashMap<>();
            request.put("ConfirmationNo", confirmationNo);
            request.put("TransactionID", StaticDeclarations.transactionID);
            request.put("Signature", signature);
            new HttpVolleyRequests(this, this).postHttp(StaticClasses.APIs.SDUploadSignature, request, false, 1);
        } catch (Exception e) {
            StaticFunctions.WriteinLogFile("CaptureSignature", "[Exception in CaptureSignature:sendSignature:SDUploadSignature] \n[" + e.getLocalizedMessage() + "]\n");
        }
        // The iCabbi send has its own try, so a failed back-office post does not stop it.
        try {
            MainActivity mainActivity = MainActivity.getInstance();
            // iCabbi gets the signature only when no ITC DIM address is set and the iCabbi
            // Bluetooth link is alive. The session id is iCabbi's payment id when its data is
            // held, and otherwise the confirmation number.
            if (AppConstants.ITC_DIM_ADDRESS == null && mainActivity != null && mainActivity.icabbi != null && mainActivity.icabbi.isConnectionAlive()) {
                String sessionId = StaticDeclarations.icabbiData != null ? StaticDeclarations.icabbiData.getPaymentID() : confirmationNo;
                mainActivity.icabbi.sendSignature(sessionId, signature);
            }
        } catch (Exception e) {
            StaticFunctions.WriteinLogFile("CaptureSignature", "[Exception in CaptureSignature:sendSignature:iCabbi] \n[" + e.getLocalizedMessage() + "]\n");
        }
    }

    private void showReceipt(String confirmationNo) {
        try {
            captureSignatureActivity = null;
            Intent receiptIntent = new Intent(this, ReceiptActivity.class);
            receiptIntent.putExtra("confirmationNumber", confirmationNo);
            // The fare is formatted with Locale.US so the decimal separator is always a dot; for
            // example, 25.5 becomes "25.50".
            receiptIntent.putExtra("totalFare", String.format(Locale.US, "%.2f", StaticDeclarations.TOTAL_FARE));
            receiptIntent.putExtra("cardBalance", "");
            startActivity(receiptIntent);
            finish();
        } catch (Exception e) {
            StaticFunctions.WriteinLogFile("CaptureSignature", "[Exception in CaptureSignature:showReceipt] \n[" + e.getLocalizedMessage() + "]\n");
        }
    }

    @Override
    public void callbackResponseReceived(int code, JSONObject json, int status) {
        // A status of 1 means success, as in the other back-office answers. The result is only
        // logged and does not change any screen.
        StaticFunctions.WriteinLogFile("CaptureSignature", "SDUploadSignature " + (status == 1 ? "done" : "failed") + ": " + json + "\n");
    }

    /**
     * The signing area: draws the path of the finger.
     */
    public static class SignaturePad extends View {

        /**
         * One Path holds every stroke the passenger draws; clear resets it.
         */
        private final Path path = new Path();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Starts true and turns false when the first segment is drawn; isEmpty reads it.
         */
        private boolean empty = true;

        public SignaturePad(Context context, AttributeSet attrs) {
            super(context, attrs);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            // Round joins and caps keep the 6-pixel stroke smooth at corners and at line ends.
            paint.setStrokeWidth(6f);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Each stroke starts with moveTo, so a new stroke is not joined to the
                    // previous one.
                    path.moveTo(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    // Batched historical points are added before the current point, so fast
                    // movements keep their shape instead of being straightened between events.
                    for (int i = 0; i < event.getHistorySize(); i++) {
                        path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                    }
                    path.lineTo(event.getX(), event.getY());
                    empty = false;
                    break;
                default:
                    // Other actions, such as a cancel or a second finger, are declined and draw
                    // nothing.
                    return false;
            }
            // invalidate makes onDraw repaint with the updated path. Returning true keeps the rest
            // of the gesture's events coming to this view.
            invalidate();
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawPath(path, paint);
        }

        public void clear() {
            path.reset();
            empty = true;
            invalidate();
        }

        public boolean isEmpty() {
            return empty;
        }

        /** The signature, black on white, as a Base64 PNG. */
        public String toBase64Png() {
            // Math.max covers a view that has not been laid out yet. A width or height of 0 would
            // make createBitmap throw, so a 1x1 bitmap is made instead.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // A new bitmap starts transparent; painting it white gives black ink on a white
            // background.
            canvas.drawColor(Color.WHITE);
            canvas.drawPath(path, paint);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            // NO_WRAP keeps the Base64 text on one line, with no newlines inside the request
            // field.
            return Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        }
    }
}
