/*
 * Holds a static reference to the screen that nothing assigns here, so callers of the getter must
 * handle a null result.
 */
package com.solletia.mmessanger;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The message detail screen of other flavours; nothing starts it in this one.
 */
public class InboxOutboxMessageActivity extends AppCompatActivity {

    private static InboxOutboxMessageActivity inboxOutboxMessageActivity;

    /**
     * The running instance, null while nothing starts it.
     */
    public static InboxOutboxMessageActivity getInboxOutboxMessageActivity() {
        return inboxOutboxMessageActivity;
    }
}
