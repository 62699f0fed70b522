/*
 * Converts task statuses between three forms: the integer codes in StatusInt, the fixed strings in
 * StatusStr, and localized labels from the app's string resources. getStatusFromString parses the
 * fixed strings, getStatusStrFromStatus produces them, and getLocaleStrFromStatus gives the text
 * shown to users.
 */
package com.solletia.model;

import com.solletia.mmessanger.AppContext;
import com.solletia.mmessanger.R;

public abstract class Status {
    public interface StatusInt {
        int ACCEPTED = 0;
        int IN_PROGRESS = 1;
        int COMPLETED = 2;
        int DECLINED = 3;
        int CANCELLED = 4;
        int PAUSED = 5;
        /**
         * REQUESTED and NOT_RESPONDED share -1, so once a status is stored as an int the two
         * cannot be told apart.
         */
        int REQUESTED = -1;
        int NOT_RESPONDED = -1;
        int RESUMED = 6;
    }
    public interface StatusStr {
        String IN_PROGRESS = "In Progress";
        String COMPLETED = "Completed";
        String DECLINED = "DECLINE";
        String ACCEPTED = "ACCEPT";
        String PAUSED = "Paused";
        String RESUMED = "Resumed";
        String CANCELLED = "Cancelled";
        String REQUESTED = "Requested";
    }
    /**
     * Matching is exact and case-sensitive, and any unknown string, including "Requested", yields
     * NOT_RESPONDED (-1). A null argument throws NullPointerException, as any switch on a String
     * does. For example, "ACCEPT" gives 0 and "accept" gives -1.
     */
    public static int getStatusFromString(String statusStr) {
        switch (statusStr) {
            case StatusStr.COMPLETED:
                return StatusInt.COMPLETED;
            case StatusStr.IN_PROGRESS:
                return StatusInt.IN_PROGRESS;
            case StatusStr.ACCEPTED:
                return StatusInt.ACCEPTED;
            case StatusStr.DECLINED:
                return StatusInt.DECLINED;
            case StatusStr.CANCELLED:
                return StatusInt.CANCELLED;
            case StatusStr.PAUSED:
                return StatusInt.PAUSED;
            case StatusStr.RESUMED:
                return StatusInt.RESUMED;
            default:
                return StatusInt.NOT_RESPONDED;
        }
    }
    /**
     * Returns null for codes outside -1..6. The shared -1 code shows the new-task label.
     */
    public static String getLocaleStrFromStatus(int stat){
        switch (stat) {
            case StatusInt.NOT_RESPONDED:
                return AppContext.getAppContext().getString(R.string.status_new_task);
            case StatusInt.ACCEPTED:
                return AppContext.getAppContext().getString(R.string.status_accepted);
            case StatusInt.COMPLETED:
                return AppContext.getAppContext().getString(R.string.status_completed);
            case StatusInt.IN_PROGRESS:
                return AppContext.getAppContext().getString(R.string.status_in_progress);
            case StatusInt.DECLINED:
                return AppContext.getAppContext().getString(R.string.status_declined);
            case StatusInt.CANCELLED:
                return AppContext.getAppContext().getString(R.string.status_cancelled);
            case StatusInt.PAUSED:
                return AppContext.getAppContext().getString(R.string.status_paused);
            case StatusInt.RESUMED:
                return AppContext.getAppContext().getString(R.string.status_resumed);
            default:
                return null;
        }
    }
    /**
     * Inverse of getStatusFromString. -1 gives "Requested", which parses back to -1, so every code
     * from -1 to 6 round-trips; other codes give null.
     */
    public static String getStatusStrFromStatus(int status) {
        switch (status) {
            case StatusInt.REQUESTED:
                return StatusStr.REQUESTED;
            case StatusInt.ACCEPTED:
                return StatusStr.ACCEPTED;
            case StatusInt.IN_PROGRESS:
                return StatusStr.IN_PROGRESS;
            case StatusInt.COMPLETED:
                return StatusStr.COMPLETED;
            case StatusInt.DECLINED:
                return StatusStr.DECLINED;
            case StatusInt.CANCELLED:
                return StatusStr.CANCELLED;
            case StatusInt.PAUSED:
                return StatusStr.PAUSED;
            case StatusInt.RESUMED:
                return StatusStr.RESUMED;
            default:
                return null;
        }
    }
}
