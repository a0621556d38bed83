package com.alnolix.pclservice;

import android.graphics.Bitmap;

/**
 * What the PCL terminal asks of the app during a transaction (registered through
 * PclService.registerCallback): receipt printing, paper handling and signature capture.
 */
public interface IPclServiceCallback {

    void shouldFeedPaper(int lines);

    void shouldCutPaper();

    void shouldPrintText(String text, byte font, byte justification, byte xFactor, byte yFactor, byte underline, byte bold);

    void shouldPrintRawText(byte[] text, byte charset, byte font, byte justification, byte xFactor, byte yFactor, byte underline, byte bold);

    void shouldPrintImage(Bitmap image, byte justification);

    void shouldDoSignatureCapture(int x, int y, int width, int height, int timeout);

    void signatureTimeoutExceeded();

    void shouldAddSignature();

    int shouldStartReceipt(byte type);

    int shouldEndReceipt();
}
