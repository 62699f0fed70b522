/*
 * An AsyncTask holder: callers store a context and a progress bar through the setters and may
 * execute it with String arguments, but its background step returns null at once without reading
 * them.
 */
package com.solletia.util;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ProgressBar;

/**
 * Downloads an app update in other flavours; this flavour removes the update menu item.
 */
public class UpdateApp extends AsyncTask<String, Void, Void> {

    private Context context;
    private ProgressBar progressBar;

    public void setContext(Context context) {
        this.context = context;
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    @Override
    protected Void doInBackground(String... urls) {
        return null;
    }
}
