/*
 * Holds a static reference to the screen that nothing assigns here, so callers of the getter must
 * handle null.
 */
package com.solletia.mmessanger;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The new-message screen of other flavours; nothing starts it in this one.
 */
public class NewMessageActivity extends AppCompatActivity {

    private static NewMessageActivity newMessageActivity;

    /**
     * The running instance, null while nothing starts it.
     */
    public static NewMessageActivity getNewMessageActivity() {
        return newMessageActivity;
    }
}
