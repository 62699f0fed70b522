/*
 * Keeps one TCP connection to the server, writes length-prefixed JSON frames and runs a reader
 * thread that parses incoming frames and dispatches them to storage, the UI and the service.
 * connect closes any earlier socket, sends the session request and starts the reader. The session
 * reply triggers the login, and the login reply stores the user, config and skins before device
 * info is sent. The socket and its output stream are set, cleared and written under the instance
 * lock, so the reader thread and UI-triggered sends share one stream. The login callback is
 * one-shot: it is cleared once a login resolves or the connection fails, and after that a lost
 * connection is reported to the service instead.
 */
package com.solletia.service.tcp;

import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solletia.mmessanger.AppContext;
import com.solletia.mmessanger.MainActivity;
import com.solletia.mmessanger.ServiceSMAP;
import com.solletia.model.AlertSkin;
import com.solletia.model.CurrentUser;
import com.solletia.model.Message;
import com.solletia.model.Row;
import com.solletia.model.Status;
import com.solletia.model.Task;
import com.solletia.model.Team;
import com.solletia.model.User;
import com.solletia.util.DbUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The app's one connection to the server. Every frame, both ways, is
 * <pre>short secureType | short msgType | int length | length bytes of a UTF-8 JSON object</pre>
 * (big-endian). A connection starts with a session request (SECURE_TYPE_SESSION_REQUEST_NO_SECURITY),
 * answered by SECURE_TYPE_SESSION_REQUEST_REPLY_NO_SECURITY; every later frame is SECURE_TYPE_MSG with
 * one of the MSG_TYPE_* codes. No encryption is added.
 */
public class TCPConnectionManager implements Parameter {

    private static final String TAG = "TCPConnectionManager";
    /**
     * If the server doesn't accept within this many milliseconds, connect throws and the failure
     * goes through connectionFailed.
     */
    private static final int CONNECT_TIMEOUT_MS = 5000;

    /**
     * Told how a login goes; LoginActivity registers itself through ServiceSMAP.setCallBack.
     */
    public interface TCPConnectionManagerCallback {
        void gotSessionCreated();

        void loggedInSuccessfully();

        void loginFailed(int errCode);

        void serverBusy();
    }

    /**
     * Created lazily by getTcpManager, which is synchronized so two threads can't create two
     * instances.
     */
    private static TCPConnectionManager tcpManager;

    private Socket socket;
    private DataOutputStream out;
    /**
     * Volatile because it is set by the caller's thread and read and cleared on the reader thread.
     * It is non-null only while a login is being followed.
     */
    private volatile TCPConnectionManagerCallback callback;

    public static synchronized TCPConnectionManager getTcpManager() {
        if (tcpManager == null) {
            tcpManager = new TCPConnectionManager();
        }
        return tcpManager;
    }

    /**
     * Set this before connect. A failure that arrives while it is null is reported to the service,
     * not to the login screen.
     */
    public void setCallback(TCPConnectionManagerCallback callback) {
        this.callback = callback;
    }

    /**
     * Opens the connection, asks for a session and starts reading; the login follows the session
     * reply. Blocks while connecting, so call it off the UI thread.
     */
    public void connect(String ip, int port) {
        // Closing the old socket ends that reader's blocking read. The reader then finds that
        // socket is no longer its own and exits without reporting a failure.
        disconnect();
        Socket newSocket = new Socket();
        try {
            // The IllegalArgumentException caught below comes from InetSocketAddress when the port
            // is outside 0..65535.
            newSocket.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT_MS);
            DataInputStream in = new DataInputStream(newSocket.getInputStream());
            // Both fields are published under the lock that send and disconnect use, so a send
            // never writes to a half-set connection.
            synchronized (this) {
                socket = newSocket;
                out = new DataOutputStream(newSocket.getOutputStream());
            }
            // The session request is written before the reader starts. The socket buffers any
            // early reply until readLoop reads it.
            send(SECURE_TYPE_SESSION_REQUEST_NO_SECURITY, MSG_TYPE_AUTO_ACK, new JSONObject());
            // The reader keeps its own socket reference so it can later tell whether it is still
            // the current connection.
            Thread reader = new Thread(() -> readLoop(newSocket, in), "tcp-reader");
            // As a daemon thread, the reader does not keep the JVM alive on its own.
            reader.setDaemon(true);
            reader.start();
        } catch (IOException | IllegalArgumentException e) {
            Log.e(TAG, "connect to " + ip + ":" + port + " failed: " + e.getMessage());
            try {
                newSocket.close();
            } catch (IOException ignored) {
            }
            // A failed connect is reported like a lost connection: the login in progress fails, or
            // the service is told.
            connectionFailed();
        }
    }

    /**
     * Can be called repeatedly; it leaves socket and out null, which makes send drop frames until
     * the next connect.
     */
    public synchronized void disconnect() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        socket = null;
        out = null;
    }

    private void readLoop(Socket readSocket, DataInputStream in) {
        try {
            // Each pass reads one frame: a 2-byte secureType, a 2-byte msgType, a 4-byte length,
            // then that many body bytes. For example, 00 01 | 00 07 | 00 00 00 02 followed by {}
            // gives secureType 1, msgType 7 and an empty JSON object.
            while (true) {
                short secureType = in.readShort();
                short msgType = in.readShort();
                byte[] body = new byte[in.readInt()];
                // readFully blocks until all the bytes arrive. It throws EOFException, which is an
                // IOException, if the stream ends inside a frame.
                in.readFully(body);
                handle(secureType, msgType, new JSONObject(new String(body, StandardCharsets.UTF_8)));
            }
        } catch (IOException | JSONException e) {
            Log.i(TAG, "connection closed: " + e.getMessage());
        }
        synchronized (this) {
            // An identity check: disconnect nulled the socket or connect replaced it, so this
            // reader is stale and must neither close the new connection nor report a failure.
            if (socket != readSocket) {
                return; // closed on purpose, or replaced by a new connection
            }
            // disconnect locks the same monitor, which Java locks allow again on the same thread.
            disconnect();
        }
        // Runs after the lock is released, so the callback and the service don't run while holding
        // the lock that send needs.
        connectionFailed();
    }

    /**
     * A login in progress fails; a logged-in user goes offline and the service tries again later.
     */
    private void connectionFailed() {
        // The callback is read and cleared in one place, so a login is failed at most once; any
        // later failure goes to the service.
        TCPConnectionManagerCallback loginCallback = callback;
        callback = null;
        if (loginCallback != null) {
            // LOGIN_UNKNOWN_ERROR marks a transport failure, as opposed to a result code sent by
            // the server.
            loginCallback.loginFailed(LOGIN_UNKNOWN_ERROR);
        } else if (ServiceSMAP.getService() != null) {
            ServiceSMAP.getService().connectionLost();
        }
    }

    private void handle(short secureType, short msgType, JSONObject body) throws JSONException {
        Log.d(TAG, "received " + secureType + "/" + msgType + " " + body);
        // The session reply is recognised by secureType alone, and its msgType is ignored. It
        // always triggers a login with the stored credentials, whether or not a callback is
        // waiting.
        if (secureType == SECURE_TYPE_SESSION_REQUEST_REPLY_NO_SECURITY) {
            if (callback != null) {
                callback.gotSessionCreated();
            }
            sendMsg_login();
            return;
        }
        // Every other frame is dispatched on msgType only; secureType is not checked again.
        switch (msgType) {
            case MSG_TYPE_RESPONSE_LOGIN:
                onLoginResponse(body);
                break;
            case MSG_TYPE_REQUEST_LOGOUT:
                // This runs on the reader thread, not the UI thread.
                if (MainActivity.getInstance() != null) {
                    MainActivity.getInstance().logout(true);
                }
                break;
            case MSG_TYPE_FORWARD_VOICE_PIC_MSG_TO_DEVICE:
                onTaskReceived(body);
                break;
            case MSG_TYPE_MESSAGE_RESPONSE_STATUS:
                onStatusReceived(body);
                break;
            case MSG_TYPE_GENERIC_MESSAGE:
                if (MainActivity.getInstance() != null) {
                    // getInt and getString throw JSONException when mode or text is missing, and
                    // that ends readLoop and drops the connection.
                    MainActivity.getInstance().showGenericMessage(body.getInt("mode"), body.getString("text"), AppContext.getAppContext());
                }
                break;
            case MSG_TYPE_DATA_FETCH_RESPONSE:
                // Nothing is stored here; the whole body goes out as a JSON string in the extra
                // "data".
                Intent intent = new Intent(BROADCAST_ASSET_DATA_RECEIVED);
                intent.putExtra("data", body.toString());
                LocalBroadcastManager.getInstance(AppContext.getAppContext()).sendBroadcast(intent);
                break;
            default:
                Log.d(TAG, "not handled: " + msgType);
        }
    }

    private void onLoginResponse(JSONObject body) throws JSONException {
        // The callback is captured before branching. A busy reply leaves it set so the later real
        // answer still reaches it; every other outcome clears it.
        TCPConnectionManagerCallback loginCallback = callback;
        if (body.optBoolean("busy")) {
            if (loginCallback != null) {
                loginCallback.serverBusy();
            }
            MainActivity main = MainActivity.getInstance();
            if (main != null) {
                main.runOnUiThread(main::setLoginStatusToBusy);
            }
            return;
        }
        // Cleared before the result is processed, so neither a failure here nor a later lost
        // connection reports this login again.
        callback = null;
        int result = body.getInt("result");
        // With a callback, the waiting screen gets the server's code. Without one, nobody is
        // waiting on a login, so a rejected stored login logs the user out.
        if (result != LOGIN_SUCCESS) {
            if (loginCallback != null) {
                loginCallback.loginFailed(result);
            } else if (MainActivity.getInstance() != null) {
                MainActivity.getInstance().logout(true); // the stored login no longer works
            }
            return;
        }
        // The user, config and skins are stored before the LOGGED_IN state and the callbacks, so
        // anything reacting to the login reads the new data. Each setConfig also broadcasts its
        // key.
        DbUtil db = DbUtil.getDbUtil();
        JSONObject user = body.getJSONObject("user");
        CurrentUser.setCurrentInstance(user);
        // localID holds the server's userID for this user.
        db.setConfig("localID", user.getInt("userID"));
        JSONObject config = body.optJSONObject("config");
        if (config != null) {
            for (Iterator<String> keys = config.keys(); keys.hasNext(); ) {
                String key = keys.next();
                db.setConfig(key, config.getString(key));
            }
        }
        JSONArray skins = body.optJSONArray("skins");
        if (skins != null) {
            ArrayList<AlertSkin> list = new ArrayList<>();
            // Each skin needs an integer priority, or getInt throws and the connection drops.
            // title and buttonTitle fall back to "" through optString.
            for (int i = 0; i < skins.length(); i++) {
                AlertSkin skin = new AlertSkin();
                skin.setPriority(skins.getJSONObject(i).getInt("priority"));
                skin.setTitle(skins.getJSONObject(i).optString("title"));
                skin.setButtonTitle(skins.getJSONObject(i).optString("buttonTitle"));
                list.add(skin);
            }
            // Replaces every stored skin, but only when the reply carried a skins array; otherwise
            // the old skins stay.
            db.setSkins(list);
        }
        db.setConfig(WAS_LOGGED_IN_BEFORE, true);
        // optInt stores 0 when the user object has no status.
        db.setConfig(USER_STATUS, user.optInt("status"));
        ServiceSMAP.setLoginState(ServiceSMAP.LoginState.LOGGED_IN);
        if (loginCallback != null) {
            loginCallback.loggedInSuccessfully();
        }
        if (MainActivity.getInstance() != null) {
            MainActivity.getInstance().loggedIn();
        }
        // Device info is sent only after the login has been fully applied.
        sendMsg_deviceInfo();
    }

    /**
     * A task the device already holds (the server sends the open tasks again at each login) is only
     * acknowledged: the stored one keeps its answer, and the lists and the alert tone stay as they are.
     */
    private void onTaskReceived(JSONObject body) throws JSONException {
        Message known = DbUtil.getDbUtil().getMessageByServerID(body.getLong("serverMessageID"));
        // inboxOutboxCloud 0 is the inbox. An outbox or cloud copy with the same server id falls
        // through, because getMessageByServerID returns an inbox row first whenever one exists.
        if (known != null && known.getInboxOutboxCloud() == 0) {
            send(SECURE_TYPE_MSG, MSG_TYPE_REQUEST_TO_SERVER_DEVICE_AUTO_ACK, new JSONObject().put("serverMessageID", known.getServerMessageID()));
            return;
        }
        Message message = new Message();
        message.setServerMessageID(body.getLong("serverMessageID"));
        message.setText(body.optString("text"));
        // Defaults: priority MSG_PRIORITY_NORMAL and the device's current time.
        // timestampLastUpdated starts equal to timestamp.
        message.setPriority(body.optInt("priority", MSG_PRIORITY_NORMAL));
        message.setTimestamp(body.optLong("timestamp", System.currentTimeMillis()));
        message.setTimestampLastUpdated(message.getTimestamp());
        JSONObject sender = body.optJSONObject("sender");
        if (sender != null) {
            User user = new User();
            user.setUserID(sender.optLong("userID"));
            user.setFirstName(sender.optString("firstName"));
            user.setLastName(sender.optString("lastName"));
            message.setSender(user);
        }
        JSONObject taskJson = body.optJSONObject("task");
        if (taskJson != null) {
            Task task = new Task();
            // taskID and type are required, and a missing one drops the connection. The task
            // copies the message's priority and timestamp, and its message falls back to the
            // message text.
            task.setTaskID(taskJson.getLong("taskID"));
            task.setType(taskJson.getInt("type"));
            task.setStatusString(taskJson.optString("status", Status.StatusStr.REQUESTED));
            task.setPriority(message.getPriority());
            task.setTimestamp(message.getTimestamp());
            task.setBarcode(taskJson.optString("barcode"));
            JSONArray barcodes = taskJson.optJSONArray("barcodes");
            // The null check sits in the loop condition, so a missing barcodes array adds nothing.
            for (int i = 0; barcodes != null && i < barcodes.length(); i++) {
                task.addBarcodeToList(barcodes.getString(i));
            }
            task.setMessage(taskJson.optString("message", message.getText()));
            task.setExtraInfo(taskJson.optString("extraInfo"));
            // optLong gives 0 when the task has no expiry.
            task.setExpiryTimestamp(taskJson.optLong("expiryTimestamp"));
            message.setTask(task);
        }
        // The row is written before the ack is sent. Storing it also gives the message the device
        // id used in the broadcast below.
        DbUtil.getDbUtil().insertMessage(message);
        send(SECURE_TYPE_MSG, MSG_TYPE_REQUEST_TO_SERVER_DEVICE_AUTO_ACK,
                new JSONObject().put("serverMessageID", message.getServerMessageID()));
        // Only a new message reaches notifyNewMessage and the MESSAGE_ADDED broadcast.
        if (ServiceSMAP.getService() != null) {
            ServiceSMAP.getService().notifyNewMessage(message);
        }
        Intent intent = new Intent(BROADCAST_MESSAGE_ADDED);
        intent.putExtra(EXTRA_DEVICE_MESSAGE_ID, message.getDeviceMessageID());
        LocalBroadcastManager.getInstance(AppContext.getAppContext()).sendBroadcast(intent);
    }

    /**
     * A user, this one or another, answered a task, or the server changed it: the stored task
     * follows and MESSAGE_RESPONDED is announced.
     */
    private void onStatusReceived(JSONObject body) throws JSONException {
        // A missing status throws and drops the connection. userID defaults to 0 and userName to
        // "". setMessageResponse does nothing when the server id isn't stored.
        long serverMessageID = body.getLong("serverMessageID");
        String status = body.getString("status");
        DbUtil.getDbUtil().setMessageResponse(serverMessageID, true, Status.getStatusFromString(status),
                body.optLong("timestamp", System.currentTimeMillis()), body.optLong("userID"), body.optString("userName"), true);
        // The status is compared ignoring case. The message is reloaded after the update so it
        // carries the new status, and the reload is null when the id isn't stored.
        if (Status.StatusStr.CANCELLED.equalsIgnoreCase(status) && ServiceSMAP.getService() != null) {
            ServiceSMAP.getService().notifyTaskCancelled(DbUtil.getDbUtil().getMessageByServerID(serverMessageID));
        }
    }

    /**
     * The JSON is encoded outside the lock, but the whole frame is written under it, so frames
     * from different threads never interleave. With no connection the frame is dropped, not
     * queued. A write error is only logged.
     */
    private void send(short secureType, short msgType, JSONObject body) {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        synchronized (this) {
            if (out == null) {
                Log.w(TAG, "not connected, dropped " + msgType);
                return;
            }
            try {
                out.writeShort(secureType);
                out.writeShort(msgType);
                // The length counts UTF-8 bytes, not characters; for example, "é" counts as 2.
                out.writeInt(bytes.length);
                out.write(bytes);
                out.flush();
            } catch (IOException e) {
                Log.e(TAG, "send " + msgType + " failed: " + e.getMessage());
            }
        }
    }

    /**
     * A shorthand for SECURE_TYPE_MSG frames, which are every frame after the session request.
     */
    private void send(short msgType, JSONObject body) {
        send(SECURE_TYPE_MSG, msgType, body);
    }

    private static String deviceID() {
        // This value is what the server receives as deviceID in the login, device info and
        // pre-alert frames.
        return Settings.Secure.getString(AppContext.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Credentials come from the userNameA and passwordA config keys, which read as "" when unset.
     * Unlike the other senders, this one throws JSONException to its caller.
     */
    public void sendMsg_login() throws JSONException {
        DbUtil db = DbUtil.getDbUtil();
        send(MSG_TYPE_REQUEST_LOGIN, new JSONObject().put("userName", db.getStringConfig("userNameA"))
                .put("password", db.getStringConfig("passwordA")).put("deviceID", deviceID()));
    }

    public void sendMsg_logout() {
        send(MSG_TYPE_REQUEST_LOGOUT, new JSONObject());
    }

    public void sendMsg_deviceInfo() {
        try {
            send(MSG_TYPE_DEVICE_INFO, new JSONObject().put("deviceID", deviceID())
                    .put("cloudID", DbUtil.getDbUtil().getStringConfig(CLOUD_ID_KEY)));
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * timestamp is the device clock in milliseconds at the time of sending.
     */
    public void sendMsg_preAlertResponse() {
        try {
            send(MSG_TYPE_VOIP_PUSH_RESPONSE, new JSONObject().put("deviceID", deviceID()).put("timestamp", System.currentTimeMillis()));
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public void sendMsg_readAck(long serverMessageID) {
        try {
            send(MSG_TYPE_REQUEST_READ_ACK, new JSONObject().put("serverMessageID", serverMessageID));
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Tells the server the task's new status (a Status.StatusStr) and the response code behind it.
     */
    public void sendMsg_responseStatus(Message message, String status) {
        try {
            Task task = message.getTask();
            // taskID is -1 and extraInfo is "" when the message has no task.
            send(MSG_TYPE_REQUEST_SEND_MESSAGE_RESPONSE_STATUS, new JSONObject()
                    .put("serverMessageID", message.getServerMessageID())
                    .put("taskID", task != null ? task.getTaskID() : -1)
                    .put("response", message.getResponse()).put("status", status)
                    .put("extraInfo", task != null && task.getExtraInfo() != null ? task.getExtraInfo() : ""));
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Asks for an asset by barcode; the answer comes back as ASSET_DATA_RECEIVED with this fetch id.
     */
    public void sendMsg_dataFetch(int fetchID, String barcode) {
        try {
            send(MSG_TYPE_DATA_FETCH, new JSONObject().put("fetchID", fetchID).put("barcode", barcode));
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * The same fetch by a field id; an empty one asks for the registration form's data.
     */
    public void sendMsg_dataFetchFieldID(int fetchID, String fieldID) {
        // The field id travels under the same "barcode" key, and the answer comes back on the same
        // broadcast.
        sendMsg_dataFetch(fetchID, fieldID);
    }

    /**
     * Sends a message to users or teams; a command such as "REGISTER" tells the server what to do
     * with the asset the message carries.
     */
    public void sendMsg_messageToUsers(ArrayList<Row> rows, Message message, String command) {
        try {
            JSONArray users = new JSONArray();
            for (Row row : rows) {
                // Every row must be a Team or a User; any other row fails the cast. Team ids and
                // user ids go into the same array with no marker between them.
                users.put(row instanceof Team ? ((Team) row).getId() : ((User) row).getUserID());
            }
            JSONObject body = new JSONObject().put("users", users).put("text", message.getText())
                    .put("priority", message.getPriority()).put("command", command == null ? JSONObject.NULL : command);
            if (message.getAsset() != null) {
                body.put("asset", message.getAsset().toJson());
            }
            send(MSG_TYPE_REQUEST_SEND_MESSAGE_VOICE_PIC_MSG_TO_SERVER_MULTIPLE, body);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Identified by the cloud id, not by a server message id.
     */
    public void sendMsg_deleteCloud(long cloudMessageID) {
        try {
            send(MSG_TYPE_REQUEST_CLOUD_MESSAGE_REMOVE, new JSONObject().put("cloudMessageID", cloudMessageID));
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }
}
