/*
 * Binds the preference screen to the app-type preferences file and, while resumed, reacts to
 * edits. A target-system change is broadcast locally, and a server address or port change is
 * pushed to MainActivity through loadSettings. loadSettings is static, so it can run without the
 * fragment as long as AppContext is reachable.
 */
package com.solletia.mmessanger;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solletia.service.tcp.Parameter;

/**
 * The user's settings, kept in AppContext.getAppTypeSharedPreferences(): the server's address and
 * port, a saved user name and password, the target system and always-emergency.
 */
public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /** The demo login (no server); this flavour has no setting for it. */
    public static boolean demoMode = false;
    /** Lists one row per conversation; not used by this flavour. */
    public static boolean CONVERSATION_LAYOUT = false;
    /** The file name of an app update on the server. */
    public static String updateFileName = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before addPreferencesFromResource, so the inflated preferences read and write
        // the app-type file instead of the default one.
        getPreferenceManager().setSharedPreferencesName(AppContext.getAppTypeSharedPreferencesName());
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only between onResume and onPause, so edits made while the screen is hidden
        // send no broadcast and trigger no reload from here.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    /**
     * Hands the saved server address and port to MainActivity, which the connection reads.
     */
    public static void loadSettings() {
        SharedPreferences preferences = AppContext.getInstance().getAppTypeSharedPreferences();
        MainActivity main = MainActivity.getInstance();
        String serverIp = preferences.getString("serverIp", "");
        String serverPort = preferences.getString("serverPort", "");
        // Nothing changes unless MainActivity exists and both values are set, so an empty address
        // or port leaves MainActivity's earlier values in place. For example "8080" sets port
        // 8080, while "80a" lands in the catch.
        if (main != null && !serverIp.isEmpty() && !serverPort.isEmpty()) {
            main.setServerIp(serverIp);
            try {
                main.setPort(Integer.parseInt(serverPort));
            } catch (NumberFormatException e) {
                main.setPort(-1); // refused, with the invalid_port toast
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        if ("targetSystem".equals(key)) {
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(Parameter.BROADCAST_TARGET_SYSTEM_CHANGED));
        } else if ("serverIp".equals(key) || "serverPort".equals(key)) {
            loadSettings();
        }
    }
}
