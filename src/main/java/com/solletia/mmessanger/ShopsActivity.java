/*
 * Keeps the static instance getter and an empty badge update that shared code calls on the shops
 * screen.
 */
package com.solletia.mmessanger;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The shops screen of another flavour; nothing starts it in this one.
 */
public class ShopsActivity extends AppCompatActivity {

    private static ShopsActivity shopsActivity;

    /**
     * The running instance, null while nothing starts it.
     */
    public static ShopsActivity getShopsActivity() {
        return shopsActivity;
    }

    public void updateTabBadge() {
    }
}
