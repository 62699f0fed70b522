/*
 * Keeps the static instance getter and the empty kiosk, message, visibility and badge methods that
 * shared code calls on the tabbed screen. Each of those methods does nothing in this flavour.
 */
package com.solletia.mmessanger;

import androidx.appcompat.app.AppCompatActivity;

import com.solletia.model.Message;

/**
 * The tabbed main screen of other flavours; nothing starts it in this one.
 */
public class TabActivity extends AppCompatActivity {

    private static TabActivity tabActivity;

    /**
     * The running instance, null while nothing starts it.
     */
    public static TabActivity getTabActivity() {
        return tabActivity;
    }

    public void stopKioskMode() {
    }

    public void setActiveMessage(Message message, boolean show) {
    }

    public void setMessagesVisibility(boolean visible) {
    }

    public void updateTabBadge() {
    }
}
