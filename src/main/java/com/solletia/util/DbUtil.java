/*
 * Wraps one SQLite database with three tables: key/value config, messages with their sender and
 * task flattened into columns, and alert skins keyed by priority. A lazily created singleton opens
 * it through Helper. Each method gets the writable database, runs one query or a short
 * transaction, and maps rows to and from Message objects with toValues and fromCursor. Config
 * writes double as local broadcasts named by the key, and response updates can announce
 * MESSAGE_RESPONDED, so screens follow changes without polling. Messages are split by
 * inboxOutboxCloud (0 inbox, 1 outbox, 2 cloud), and inbox tasks are further split into active and
 * responded by task status.
 */
package com.solletia.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solletia.mmessanger.AppContext;
import com.solletia.model.AlertSkin;
import com.solletia.model.Message;
import com.solletia.model.Status;
import com.solletia.model.Task;
import com.solletia.model.User;
import com.solletia.service.tcp.Parameter;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's storage in its private SQLite database: config values, messages (with their task
 * flattened into columns) and alert skins. SQLiteDatabase serialises access, so any thread may call it.
 */
public class DbUtil {

    /**
     * Raising this runs onUpgrade, which drops all three tables and their data.
     */
    private static final int DB_VERSION = 1;
    private static final String CONFIG = "config";
    private static final String MESSAGES = "messages";
    private static final String SKINS = "skins";

    /** Inbox messages with a task that is neither completed nor cancelled; takes DONE_ARGS. */
    private static final String ACTIVE = "inboxOutboxCloud = 0 AND hasTask = 1"
            + " AND (taskStatus IS NULL OR taskStatus NOT IN (?, ?))";
    /** Inbox messages with a task that is completed or cancelled; takes DONE_ARGS. */
    private static final String RESPONDED = "inboxOutboxCloud = 0 AND hasTask = 1 AND taskStatus IN (?, ?)";
    /**
     * ACTIVE needs its explicit IS NULL test: in SQL, NULL NOT IN (...) is NULL, not true, so a
     * task with no status would otherwise drop out of the active list.
     */
    private static final String[] DONE_ARGS = {Status.StatusStr.COMPLETED, Status.StatusStr.CANCELLED};

    private static DbUtil instance;

    private final SQLiteOpenHelper helper;

    private DbUtil(Context context) {
        helper = new Helper(context);
    }

    /**
     * Built with the application context, so the singleton never holds a screen.
     */
    public static synchronized DbUtil getDbUtil() {
        if (instance == null) {
            instance = new DbUtil(AppContext.getAppContext());
        }
        return instance;
    }

    /**
     * SQLiteOpenHelper opens the database on the first call, creating or upgrading it then, and
     * returns the cached open database after that.
     */
    private SQLiteDatabase db() {
        return helper.getWritableDatabase();
    }

    /**
     * Selection arguments must be strings; for example, args(42L, true) gives {"42", "true"}.
     */
    private static String[] args(Object... values) {
        String[] strings = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            strings[i] = String.valueOf(values[i]);
        }
        return strings;
    }

    private static void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(AppContext.getAppContext()).sendBroadcast(intent);
    }

    // Config

    /**
     * Stores the value (null as "") and broadcasts it locally: the action is the key and the
     * extra CONFIG_VALUE the value.
     */
    public void setConfig(String key, String value) {
        // null is stored as "", so readers can't tell a null write from an empty one. The key is
        // the primary key, so CONFLICT_REPLACE overwrites an earlier value.
        String text = value == null ? "" : value;
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", text);
        db().insertWithOnConflict(CONFIG, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        // Every write broadcasts, even when the value hasn't changed. A receiver listens for a
        // config key by using the key as its action.
        broadcast(new Intent(key).putExtra(Parameter.EXTRA_CONFIG_VALUE, text));
    }

    public void setConfig(String key, int value) {
        setConfig(key, String.valueOf(value));
    }

    public void setConfig(String key, long value) {
        setConfig(key, String.valueOf(value));
    }

    public void setConfig(String key, boolean value) {
        setConfig(key, String.valueOf(value));
    }

    /**
     * "" when unset.
     */
    public String getStringConfig(String key) {
        try (Cursor c = db().query(CONFIG, new String[]{"value"}, "key = ?", args(key), null, null, null)) {
            // A missing row and a NULL value both read as "".
            return c.moveToFirst() && !c.isNull(0) ? c.getString(0) : "";
        }
    }

    /**
     * -1 when unset or not a number.
     */
    public int getIntConfig(String key) {
        try {
            // The value is trimmed first, so " 12 " gives 12, while "" or "abc" gives -1.
            return Integer.parseInt(getStringConfig(key).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * True only for "true" (any case) or "1".
     */
    public boolean getBoolConfig(String key) {
        String value = getStringConfig(key).trim();
        // For example, "TRUE" and "1" give true, while "yes", "0" and "" give false.
        return value.equalsIgnoreCase("true") || value.equals("1");
    }

    // Messages

    /**
     * Stores the message, sets its device id and returns it. An inbox message whose non-zero server
     * id is already stored replaces that row and takes its device id.
     */
    public long insertMessage(Message m) {
        SQLiteDatabase db = db();
        ContentValues values = toValues(m);
        long id = -1;
        db.beginTransaction();
        try {
            // Only inbox messages with a non-zero server id are matched against existing rows.
            // Server id 0, outbox and cloud messages always get a new row.
            if (m.getServerMessageID() != 0 && m.getInboxOutboxCloud() == 0) {
                try (Cursor c = db.query(MESSAGES, new String[]{"deviceMessageID"},
                        "serverMessageID = ? AND inboxOutboxCloud = 0", args(m.getServerMessageID()),
                        null, null, null, "1")) {
                    if (c.moveToFirst()) {
                        id = c.getLong(0);
                    }
                }
            }
            // -1 means no match was found. insertOrThrow throws on failure, and without
            // setTransactionSuccessful the finally block rolls the transaction back.
            if (id == -1) {
                id = db.insertOrThrow(MESSAGES, null, values);
            } else {
                // deviceMessageID is not in the values, so the row keeps its id. Every column
                // toValues fills, read state and response included, is overwritten by the new
                // message.
                db.update(MESSAGES, values, "deviceMessageID = ?", args(id));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // The id is written back into the caller's object as well as returned.
        m.setDeviceMessageID(id);
        return id;
    }

    /**
     * Null when absent.
     */
    public Message getMessage(long deviceMessageID) {
        return first(queryMessages("deviceMessageID = ?", args(deviceMessageID), null, "1"));
    }

    /**
     * Null when absent. An inbox message comes before an outbox or cloud one with the same id.
     */
    public Message getMessageByServerID(long serverMessageID) {
        // Ordering by inboxOutboxCloud puts an inbox row (0) first when the same server id also
        // exists in the outbox or cloud.
        return first(queryMessages("serverMessageID = ?", args(serverMessageID), "inboxOutboxCloud", "1"));
    }

    /**
     * Inbox tasks that are neither completed nor cancelled, by timestamp.
     */
    public ArrayList<Message> getActiveMessages(boolean newestFirst) {
        return queryMessages(ACTIVE, DONE_ARGS, newestFirst ? "timestamp DESC" : "timestamp ASC", null);
    }

    /**
     * Inbox tasks that are completed or cancelled, the latest updated first.
     */
    public ArrayList<Message> getRespondedMessages() {
        return queryMessages(RESPONDED, DONE_ARGS, "timestampLastUpdated DESC", null);
    }

    public ArrayList<Message> getOutboxMessages() {
        // Outbox messages, newest first.
        return queryMessages("inboxOutboxCloud = 1", null, "timestamp DESC", null);
    }

    public ArrayList<Message> getAllMessages() {
        return queryMessages(null, null, "timestamp DESC", null);
    }

    /**
     * Messages sent by userId or answered by userId. currentUserId is not used.
     */
    public ArrayList<Message> getMessagesForUserId(long userId, long currentUserId) {
        // The same userId fills both placeholders.
        return queryMessages("senderID = ? OR userIDResponded = ?", args(userId, userId), "timestamp DESC", null);
    }

    /**
     * The most urgent active message (lowest priority number, then newest), or null when none.
     */
    public Message getTopPriorityMessage() {
        return first(queryMessages(ACTIVE, DONE_ARGS, "priority ASC, timestamp DESC", "1"));
    }

    /**
     * Stores a response to the message found by server id (or device id), inbox first, and sets
     * the task status from it when the response is a status code. When announce, broadcasts
     * MESSAGE_RESPONDED with the message's ids and status string. Does nothing when not found.
     */
    public void setMessageResponse(long messageID, boolean isServerMessageID, int response, long timestamp,
                                   long userID, String userName, boolean announce) {
        SQLiteDatabase db = db();
        long deviceID;
        long serverID;
        // Like getMessageByServerID, this prefers the inbox row and changes only one row, even if
        // other rows share the id.
        try (Cursor c = db.query(MESSAGES, new String[]{"deviceMessageID", "serverMessageID"},
                (isServerMessageID ? "serverMessageID" : "deviceMessageID") + " = ?", args(messageID),
                null, null, "inboxOutboxCloud", "1")) {
            if (!c.moveToFirst()) {
                return;
            }
            deviceID = c.getLong(0);
            serverID = c.getLong(1);
        }
        // status is null when the response is not a status code. taskStatus then stays as it was,
        // and the broadcast's status extra is null.
        String status = Status.getStatusStrFromStatus(response);
        ContentValues values = new ContentValues();
        values.put("response", response);
        values.put("timestampLastUpdated", timestamp);
        values.put("userIDResponded", userID);
        values.put("usernameResponded", userName);
        if (status != null) {
            values.put("taskStatus", status);
        }
        // The update targets the device id found above, so only that row changes.
        db.update(MESSAGES, values, "deviceMessageID = ?", args(deviceID));
        if (announce) {
            // The broadcast is sent after the write, so a receiver that reloads the row sees the
            // new values.
            broadcast(new Intent(Parameter.BROADCAST_MESSAGE_RESPONDED)
                    .putExtra(Parameter.EXTRA_SERVER_MESSAGE_ID, serverID)
                    .putExtra(Parameter.EXTRA_DEVICE_MESSAGE_ID, deviceID)
                    .putExtra(Parameter.EXTRA_MESSAGE_STATUS, status));
        }
    }

    public void setMessageRead(long deviceMessageID, boolean read) {
        ContentValues values = new ContentValues();
        values.put("isRead", read ? 1 : 0);
        db().update(MESSAGES, values, "deviceMessageID = ?", args(deviceMessageID));
    }

    /**
     * Sets the message's ack status.
     */
    public void updateMessageWithStatus(long deviceMessageID, int ackStatus) {
        ContentValues values = new ContentValues();
        values.put("ackStatus", ackStatus);
        db().update(MESSAGES, values, "deviceMessageID = ?", args(deviceMessageID));
    }

    public void setTaskAcceptedAlready(long taskID, boolean accepted) {
        ContentValues values = new ContentValues();
        values.put("taskAcceptedAlready", accepted ? 1 : 0);
        // Every message row carrying this taskID is updated, not just one.
        db().update(MESSAGES, values, "hasTask = 1 AND taskID = ?", args(taskID));
    }

    /**
     * Sets the task status to "Paused" when on hold, "Resumed" when not.
     */
    public void setTaskOnHold(long taskID, boolean onHold) {
        ContentValues values = new ContentValues();
        // Like setTaskAcceptedAlready, this changes every row with the taskID. A paused or resumed
        // task still counts as active.
        values.put("taskStatus", onHold ? Status.StatusStr.PAUSED : Status.StatusStr.RESUMED);
        db().update(MESSAGES, values, "hasTask = 1 AND taskID = ?", args(taskID));
    }

    public void deleteMessage(long deviceMessageID) {
        db().delete(MESSAGES, "deviceMessageID = ?", args(deviceMessageID));
    }

    /**
     * Deletes every message of the kind: 0 inbox, 1 outbox, 2 cloud.
     */
    public void deleteAllMessages(int inboxOutboxCloud) {
        db().delete(MESSAGES, "inboxOutboxCloud = ?", args(inboxOutboxCloud));
    }

    /**
     * Deletes every message with a task (at logout).
     */
    public void deleteAllTasks() {
        // Covers inbox, outbox and cloud rows alike.
        db().delete(MESSAGES, "hasTask = 1", null);
    }

    /**
     * For another user's login or a failed one: deletes all messages, skins and the stored login.
     */
    public void clearTempTables() {
        // One transaction, so either everything listed is removed or nothing is.
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            db.delete(MESSAGES, null, null);
            db.delete(SKINS, null, null);
            // Only these five keys are removed; every other config entry stays.
            db.delete(CONFIG, "key IN (?, ?, ?, ?, ?)",
                    args("userNameA", "passwordA", "localID", "currentUser", "wasLoggedInBefore"));
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static Message first(ArrayList<Message> messages) {
        return messages.isEmpty() ? null : messages.get(0);
    }

    /**
     * A null selection returns every row; limit is a string such as "1" or null for no limit.
     */
    private ArrayList<Message> queryMessages(String selection, String[] selectionArgs, String orderBy, String limit) {
        ArrayList<Message> messages = new ArrayList<>();
        try (Cursor c = db().query(MESSAGES, null, selection, selectionArgs, null, null, orderBy, limit)) {
            while (c.moveToNext()) {
                messages.add(fromCursor(c));
            }
        }
        return messages;
    }

    private static ContentValues toValues(Message m) {
        ContentValues v = new ContentValues();
        v.put("serverMessageID", m.getServerMessageID());
        v.put("cloudMessageID", m.getCloudMessageID());
        v.put("text", m.getText());
        v.put("priority", m.getPriority());
        v.put("timestamp", m.getTimestamp());
        v.put("timestampLastUpdated", m.getTimestampLastUpdated());
        v.put("messageType", m.getMessageType());
        v.put("inboxOutboxCloud", m.getInboxOutboxCloud());
        User sender = m.getSender();
        // With no sender, the sender columns are left out. An insert then stores NULL, while an
        // update keeps the old sender.
        if (sender != null) {
            v.put("senderID", sender.getUserID());
            v.put("senderFirstName", sender.getFirstName());
            v.put("senderLastName", sender.getLastName());
        }
        v.put("audioPath", m.getAudioPath());
        v.put("imagePath", m.getImagePath());
        v.put("isRead", m.isRead() ? 1 : 0);
        v.put("response", m.getResponse());
        v.put("userIDResponded", m.getUserIDResponded());
        v.put("usernameResponded", m.getUsernameResponded());
        v.put("ackStatus", m.getACKstatus());
        Task task = m.getTask();
        // hasTask is 1 or 0. With no task, the task columns are left out, just like the sender
        // columns.
        v.put("hasTask", task != null ? 1 : 0);
        if (task != null) {
            v.put("taskID", task.getTaskID());
            v.put("taskType", task.getType());
            v.put("taskStatus", task.getStatusString());
            v.put("taskBarcode", task.getBarcode());
            // Barcodes are stored as JSON array text, for example ["A1","B2"], which fromCursor
            // parses back into the list.
            v.put("taskBarcodes", new JSONArray(task.getAllBarcodes()).toString());
            v.put("taskMessage", task.getMessage());
            v.put("taskExtraInfo", task.getExtraInfo());
            v.put("taskExpiry", task.getExpiryTimestamp());
            v.put("taskAcceptedAlready", task.isAcceptedAlready() ? 1 : 0);
        }
        return v;
    }

    private static Message fromCursor(Cursor c) {
        Message m = new Message();
        m.setDeviceMessageID(getLong(c, "deviceMessageID"));
        m.setServerMessageID(getLong(c, "serverMessageID"));
        m.setCloudMessageID(getLong(c, "cloudMessageID"));
        m.setText(getString(c, "text"));
        m.setPriority((int) getLong(c, "priority"));
        m.setTimestamp(getLong(c, "timestamp"));
        m.setTimestampLastUpdated(getLong(c, "timestampLastUpdated"));
        m.setMessageType((int) getLong(c, "messageType"));
        m.setInboxOutboxCloud((int) getLong(c, "inboxOutboxCloud"));
        String firstName = getString(c, "senderFirstName");
        String lastName = getString(c, "senderLastName");
        // A sender is rebuilt only when a name column is non-null, so a stored sender with neither
        // name comes back as no sender.
        if (firstName != null || lastName != null) {
            User sender = new User();
            sender.setUserID(getLong(c, "senderID"));
            if (firstName != null) {
                sender.setFirstName(firstName);
            }
            if (lastName != null) {
                sender.setLastName(lastName);
            }
            m.setSender(sender);
        }
        m.setAudioPath(getString(c, "audioPath"));
        m.setImagePath(getString(c, "imagePath"));
        m.setRead(getLong(c, "isRead") != 0, false, false);
        // The response column defaults to -1 in the schema when no value was ever written.
        m.setResponseValue((int) getLong(c, "response"));
        m.setUserIDResponded(getLong(c, "userIDResponded"));
        m.setUsernameResponded(getString(c, "usernameResponded"));
        m.setACKstatus((int) getLong(c, "ackStatus"));
        if (getLong(c, "hasTask") != 0) {
            Task task = new Task();
            task.setTaskID(getLong(c, "taskID"));
            task.setType((int) getLong(c, "taskType"));
            String status = getString(c, "taskStatus");
            // A NULL status leaves the Task's own default status.
            if (status != null) {
                task.setStatusString(status);
            }
            task.setBarcode(getString(c, "taskBarcode"));
            String barcodes = getString(c, "taskBarcodes");
            if (barcodes != null) {
                try {
                    JSONArray array = new JSONArray(barcodes);
                    for (int i = 0; i < array.length(); i++) {
                        task.addBarcodeToList(array.optString(i));
                    }
                } catch (JSONException e) {
                    // Not written by this class; the task keeps no barcode list.
                }
            }
            task.setMessage(getString(c, "taskMessage"));
            task.setExtraInfo(getString(c, "taskExtraInfo"));
            task.setExpiryTimestamp(getLong(c, "taskExpiry"));
            task.setAcceptedAlready(getLong(c, "taskAcceptedAlready") != 0);
            m.setTask(task);
        }
        return m;
    }

    private static long getLong(Cursor c, String column) {
        // getColumnIndexOrThrow throws IllegalArgumentException if the column isn't in the result.
        return c.getLong(c.getColumnIndexOrThrow(column));
    }

    private static String getString(Cursor c, String column) {
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    // Skins

    /**
     * Replaces all the skins with the given ones.
     */
    public void setSkins(List<AlertSkin> skins) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            // Old skins are deleted first, inside the transaction, so a failure keeps the old set.
            // A null list clears every skin.
            db.delete(SKINS, null, null);
            if (skins != null) {
                for (AlertSkin skin : skins) {
                    ContentValues values = new ContentValues();
                    values.put("priority", skin.getPriority());
                    values.put("title", skin.getTitle());
                    values.put("buttonTitle", skin.getButtonTitle());
                    // priority is the primary key, so a later skin with the same priority replaces
                    // an earlier one.
                    db.insertWithOnConflict(SKINS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Null when the server sent no skin for the priority.
     */
    public AlertSkin getSkinForPriority(int priority) {
        // priority is the primary key, so at most one row matches.
        try (Cursor c = db().query(SKINS, new String[]{"title", "buttonTitle"}, "priority = ?", args(priority),
                null, null, null)) {
            if (!c.moveToFirst()) {
                return null;
            }
            AlertSkin skin = new AlertSkin();
            skin.setPriority(priority);
            skin.setTitle(c.getString(0));
            skin.setButtonTitle(c.getString(1));
            return skin;
        }
    }

    private static class Helper extends SQLiteOpenHelper {

        Helper(Context context) {
            super(context, Parameter.DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The key primary key is what turns setConfig's CONFLICT_REPLACE into an upsert.
            db.execSQL("CREATE TABLE " + CONFIG + " (key TEXT PRIMARY KEY, value TEXT)");
            // AUTOINCREMENT keeps device message ids from being reused, even after rows are
            // deleted.
            db.execSQL("CREATE TABLE " + MESSAGES + " ("
                    + "deviceMessageID INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "serverMessageID INTEGER, cloudMessageID INTEGER, text TEXT, priority INTEGER, "
                    + "timestamp INTEGER, timestampLastUpdated INTEGER, messageType INTEGER, "
                    + "inboxOutboxCloud INTEGER, senderID INTEGER, senderFirstName TEXT, senderLastName TEXT, "
                    + "audioPath TEXT, imagePath TEXT, isRead INTEGER, response INTEGER DEFAULT -1, "
                    + "userIDResponded INTEGER, usernameResponded TEXT, ackStatus INTEGER, hasTask INTEGER, "
                    + "taskID INTEGER, taskType INTEGER, taskStatus TEXT, taskBarcode TEXT, taskBarcodes TEXT, "
                    + "taskMessage TEXT, taskExtraInfo TEXT, taskExpiry INTEGER, taskAcceptedAlready INTEGER)");
            db.execSQL("CREATE TABLE " + SKINS + " (priority INTEGER PRIMARY KEY, title TEXT, buttonTitle TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // An upgrade discards all stored data, the saved login included, and recreates empty
            // tables.
            db.execSQL("DROP TABLE IF EXISTS " + CONFIG);
            db.execSQL("DROP TABLE IF EXISTS " + MESSAGES);
            db.execSQL("DROP TABLE IF EXISTS " + SKINS);
            onCreate(db);
        }
    }
}
