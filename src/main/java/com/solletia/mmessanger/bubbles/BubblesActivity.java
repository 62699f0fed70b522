/*
 * Exposes a static slot for a running instance and an addItems method that takes a scroll flag and
 * does nothing.
 */
package com.solletia.mmessanger.bubbles;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The message bubbles screen of another flavour; nothing starts it in this one.
 */
public class BubblesActivity extends AppCompatActivity {

    /** The running instance, null while nothing starts it. */
    public static BubblesActivity bubblesActivity;

    public void addItems(boolean scrollToEnd) {
    }
}
