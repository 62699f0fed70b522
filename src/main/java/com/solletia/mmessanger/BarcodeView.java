/*
 * Extends the library's barcode view only to remember the torch state. Every setTorch call records
 * the requested value before passing it on, and getTorchOn reports that value.
 */
package com.solletia.mmessanger;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The zxing-android-embedded camera preview that decodes barcodes, plus the torch state the
 * library does not expose (BarcodeFragment toggles the torch with it).
 */
public class BarcodeView extends com.journeyapps.barcodescanner.BarcodeView {

    /**
     * False until setTorch is first called.
     */
    private boolean torchOn;

    public BarcodeView(Context context) {
        super(context);
    }

    public BarcodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The state last asked for through setTorch, not read back from the camera.
     */
    public boolean getTorchOn() {
        return torchOn;
    }

    @Override
    public void setTorch(boolean on) {
        torchOn = on;
        super.setTorch(on);
    }
}
