/*
 * Keeps the logged-in user as JSON in the database under one config key and gives back a parsed
 * CurrentUser. Parsing happens only when the stored text differs from the last text seen, so
 * repeated calls return the same instance until the stored user changes. Storing new JSON through
 * setCurrentInstance is therefore picked up by the next getCurrentInstance call.
 */
package com.solletia.model;

import com.solletia.util.DbUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user logged in on this device. It is kept in the database, so it survives a restart, and is
 * null when nobody has logged in.
 */
public class CurrentUser extends User {

    private static final String CONFIG_KEY = "currentUser";
    private static CurrentUser currentInstance;
    private static String currentJson = "";

    /**
     * Read from the database each time, so a logout or a failed login (which clear it there) is
     * seen at once.
     */
    public static synchronized CurrentUser getCurrentInstance() {
        String json = DbUtil.getDbUtil().getStringConfig(CONFIG_KEY);
        if (!json.equals(currentJson)) {
            currentJson = json;
            try {
                // An empty stored text means nobody is logged in. Text that fails to parse also
                // gives null, and it is not parsed again until it changes.
                currentInstance = json.isEmpty() ? null : fromJson(new JSONObject(json));
            } catch (JSONException e) {
                currentInstance = null;
            }
        }
        return currentInstance;
    }

    /**
     * Stores the user from the server's login answer, or forgets the user when given null.
     */
    public static synchronized void setCurrentInstance(JSONObject user) {
        DbUtil.getDbUtil().setConfig(CONFIG_KEY, user == null ? "" : user.toString());
    }

    private static CurrentUser fromJson(JSONObject json) {
        CurrentUser user = new CurrentUser();
        // optLong, optString and optInt give 0 or an empty text for a missing key, so an answer
        // that lacks some keys still yields a user.
        user.setUserID(json.optLong("userID"));
        user.setFirstName(json.optString("firstName"));
        user.setLastName(json.optString("lastName"));
        user.setPosition(json.optString("position"));
        user.setDepartment(json.optString("department"));
        user.setType(json.optInt("type"));
        user.setStatus(json.optInt("status"));
        return user;
    }
}
