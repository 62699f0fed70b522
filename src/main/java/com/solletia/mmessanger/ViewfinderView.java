package com.solletia.mmessanger;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The zxing-android-embedded viewfinder overlay (mask, laser and result points) drawn over the
 * scanner's BarcodeView, unchanged.
 */
public class ViewfinderView extends com.journeyapps.barcodescanner.ViewfinderView {

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
