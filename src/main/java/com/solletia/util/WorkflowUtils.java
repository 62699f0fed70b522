/*
 * Static helpers the workflow screens call. connectionAvailable combines ServiceSMAP's network and
 * login state, and showToast goes through MainActivity when one exists. The two fragment methods
 * swap what fills content_frame. The target system, read from the app-type shared preferences,
 * chooses which registration fragment is shown.
 */
package com.solletia.util;

import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.solletia.mmessanger.AppContext;
import com.solletia.mmessanger.AssetRegistrationSamsFragment;
import com.solletia.mmessanger.AssetRegistrationStoreListFragment;
import com.solletia.mmessanger.BarcodeFragment;
import com.solletia.mmessanger.MainActivity;
import com.solletia.mmessanger.R;
import com.solletia.mmessanger.ServiceSMAP;
import com.solletia.model.Message;

/**
 * Helpers the Workflow screens share: the connection check, toasts, the scanner and the
 * registration screen that fits the target system.
 */
public class WorkflowUtils {

    /**
     * True while the device is logged in to the server over a working network.
     */
    public static boolean connectionAvailable() {
        // Both conditions must hold, so a working network with any other login state counts as
        // offline.
        return ServiceSMAP.isNetworkAvailable() && ServiceSMAP.getLoginState() == ServiceSMAP.LoginState.LOGGED_IN;
    }

    public static void showOfflineToast() {
        showToast(R.string.offline_toast);
    }

    /**
     * Safe from any thread: the toast is shown on the UI thread.
     */
    public static void showToast(int resId) {
        MainActivity main = MainActivity.getInstance();
        // When no MainActivity instance is registered, the toast is made on the application
        // context instead.
        if (main != null) {
            main.showToast(resId);
        } else {
            Toast.makeText(AppContext.getAppContext(), resId, Toast.LENGTH_SHORT).show();
        }
    }

    public static boolean usingSamsTargetSystem() {
        // An unset preference reads as Sams. The match is exact and case-sensitive, so any other
        // stored value leads to the store-list flow.
        return "Sams".equals(AppContext.getInstance().getAppTypeSharedPreferences().getString("targetSystem", "Sams"));
    }

    /**
     * Shows the scanner in content_frame, on the back stack. With a message its scans go to that
     * message's task screen; with isLookup to the asset look-up; else to the registration screen.
     */
    public static void openScanner(FragmentManager fragmentManager, Message message, boolean isLookup) {
        BarcodeFragment barcodeFragment = new BarcodeFragment();
        barcodeFragment.setActiveMessage(message);
        barcodeFragment.setIsLookup(isLookup);
        // The tag is the resource id's decimal string, so a findFragmentByTag lookup must use
        // String.valueOf of the same id. The back stack entry lets Back return to the screen that
        // opened the scanner.
        fragmentManager.beginTransaction()
                .replace(R.id.content_frame, barcodeFragment, String.valueOf(R.id.barcodeFragment))
                .addToBackStack(null)
                .commit();
    }

    /**
     * Shows the Sams registration form, or the other systems' registration list.
     */
    public static void replaceRegistrationFragment(FragmentManager fragmentManager, boolean sams) {
        Fragment fragment = sams ? new AssetRegistrationSamsFragment() : new AssetRegistrationStoreListFragment();
        int tag = sams ? R.id.registerAssetSamsFragment : R.id.registerAssetStoreFragment;
        // Unlike openScanner, this replace adds no back stack entry, so Back does not return to
        // the fragment it replaced.
        fragmentManager.beginTransaction()
                .replace(R.id.content_frame, fragment, String.valueOf(tag))
                .commit();
    }
}
