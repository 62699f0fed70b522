/*
 * Holds one message with its ids, text, priority, times, sender, task and answer, and connects it
 * to the database, the TCP connection and the audio service. Answering goes through setResponse,
 * which records the responder and the task status, writes the database by server message id and,
 * when asked, sends the status to the server. setRead and setIsAudioPlaying likewise change the
 * field first and then pass the change on. Parcelling carries the fields, and then the task's
 * fields, in one fixed order, so writeToParcel and CREATOR must be kept in step.
 */
package com.solletia.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import com.solletia.mmessanger.ServiceSMAP;
import com.solletia.service.tcp.Parameter;
import com.solletia.service.tcp.TCPConnectionManager;
import com.solletia.util.DbUtil;

import java.util.ArrayList;

/**
 * A message kept on the device, most often a task sent by the server. Equality uses the device
 * message id alone; the natural order puts the most urgent first, then the newest.
 */
public class Message implements Parcelable, Comparable<Message> {

    /**
     * Stays -1 until a value is set; while it is -1, setRead skips the database write, and any two
     * messages still at -1 are equal and hash alike.
     */
    private long deviceMessageID = -1;
    private long serverMessageID;
    private long cloudMessageID;
    private String text = "";
    private int priority = Parameter.MSG_PRIORITY_NORMAL;
    private long timestamp = System.currentTimeMillis();
    /**
     * Starts equal to the creation time; setResponse moves it to the time of the answer.
     */
    private long timestampLastUpdated = timestamp;
    private int messageType;
    private int inboxOutboxCloud;
    private User sender;
    private User sendee;
    private Team teamToSend;
    private Task task;
    private Asset asset;
    private String audioPath;
    private String imagePath;
    private boolean read;
    /**
     * Holds NOT_RESPONDED until the message is answered, which is what hasResponded tests.
     */
    private int response = Status.StatusInt.NOT_RESPONDED;
    private long userIDResponded;
    private String usernameResponded;
    private int ACKstatus;
    private boolean audioPlaying;

    public Message() {
    }

    public long getDeviceMessageID() {
        return deviceMessageID;
    }

    public void setDeviceMessageID(long deviceMessageID) {
        this.deviceMessageID = deviceMessageID;
    }

    public long getServerMessageID() {
        return serverMessageID;
    }

    public void setServerMessageID(long serverMessageID) {
        this.serverMessageID = serverMessageID;
    }

    public long getCloudMessageID() {
        return cloudMessageID;
    }

    public void setCloudMessageID(long cloudMessageID) {
        this.cloudMessageID = cloudMessageID;
    }

    public String getText() {
        return text;
    }

    /**
     * With the sender, the text is prefixed by the sender's name, e.g. "John Smith: Check pumps".
     */
    public String getText(boolean withSender) {
        return withSender && sender != null ? sender.getDisplayName() + ": " + text : text;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestampLastUpdated() {
        return timestampLastUpdated;
    }

    public void setTimestampLastUpdated(long timestampLastUpdated) {
        this.timestampLastUpdated = timestampLastUpdated;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    /**
     * 0 inbox, 1 outbox, 2 cloud.
     */
    public int getInboxOutboxCloud() {
        return inboxOutboxCloud;
    }

    public void setInboxOutboxCloud(int inboxOutboxCloud) {
        this.inboxOutboxCloud = inboxOutboxCloud;
    }

    public User getSender() {
        return sender;
    }

    public void setSender(User sender) {
        this.sender = sender;
    }

    public User getSendee() {
        return sendee;
    }

    public Team getTeamToSend() {
        return teamToSend;
    }

    public Task getTask() {
        return task;
    }

    public void setTask(Task task) {
        this.task = task;
    }

    public Asset getAsset() {
        return asset;
    }

    public void setAsset(Asset asset) {
        this.asset = asset;
    }

    public String getAudioPath() {
        return audioPath;
    }

    public void setAudioPath(String audioPath) {
        this.audioPath = audioPath;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public boolean isRead() {
        return read;
    }

    /**
     * @param store      also write the flag to the database
     * @param sendToServer also tell the server that the message was read
     */
    public void setRead(boolean read, boolean store, boolean sendToServer) {
        this.read = read;
        // The database row is keyed by the device id, so a message without one is changed only in
        // memory.
        if (store && deviceMessageID != -1) {
            DbUtil.getDbUtil().setMessageRead(deviceMessageID, read);
        }
        // Only marking as read is acknowledged; marking as unread never reaches the server. The
        // ack carries the server id.
        if (sendToServer && read) {
            TCPConnectionManager.getTcpManager().sendMsg_readAck(serverMessageID);
        }
    }

    public int getResponse() {
        return response;
    }

    public void setResponseValue(int response) {
        this.response = response;
    }

    public boolean hasResponded() {
        return response != Status.StatusInt.NOT_RESPONDED;
    }

    /**
     * Answers the message as the current user. The response is a Status.StatusInt code: it becomes
     * the task's status, is stored, and is sent to the server when asked. The server then tells every
     * device, this one too, which announces MESSAGE_RESPONDED.
     */
    public void setResponse(int response, boolean sendToServer) {
        this.response = response;
        this.timestampLastUpdated = System.currentTimeMillis();
        // With no logged-in user, the responder fields keep their earlier values.
        User user = CurrentUser.getCurrentInstance();
        if (user != null) {
            userIDResponded = user.getUserID();
            usernameResponded = user.getDisplayName();
        }
        // A code with no status text leaves the task's status unchanged and is passed on as null.
        String status = Status.getStatusStrFromStatus(response);
        if (task != null && status != null) {
            task.setStatusString(status);
        }
        // Stored by server message id, unlike setRead, which uses the device id.
        DbUtil.getDbUtil().setMessageResponse(serverMessageID, true, response, timestampLastUpdated, userIDResponded,
                usernameResponded, false);
        if (sendToServer) {
            TCPConnectionManager.getTcpManager().sendMsg_responseStatus(this, status);
        }
    }

    /**
     * A choice from the server's response list: first is the status sent, second its label.
     */
    public void setResponseStatus(Pair<String, String> choice) {
        // The response is stored without sending, and then the server gets the choice's own status
        // text rather than the text derived from the code.
        setResponse(Status.getStatusFromString(choice.first), false);
        TCPConnectionManager.getTcpManager().sendMsg_responseStatus(this, choice.first);
    }

    /**
     * Tells the server that the task is paused or resumed.
     */
    public void sendTaskOnHoldStatusString(boolean onHold) {
        // Sends only the status text; the message's response and the database stay unchanged.
        TCPConnectionManager.getTcpManager().sendMsg_responseStatus(this,
                onHold ? Status.StatusStr.PAUSED : Status.StatusStr.RESUMED);
    }

    public long getUserIDResponded() {
        return userIDResponded;
    }

    public void setUserIDResponded(long userIDResponded) {
        this.userIDResponded = userIDResponded;
    }

    public String getUsernameResponded() {
        return usernameResponded;
    }

    public void setUsernameResponded(String usernameResponded) {
        this.usernameResponded = usernameResponded;
    }

    public int getACKstatus() {
        return ACKstatus;
    }

    public void setACKstatus(int ACKstatus) {
        this.ACKstatus = ACKstatus;
    }

    public boolean isAudioPlaying() {
        return audioPlaying;
    }

    /**
     * @param inDuplicates also set it on the copies of this message in the service's play queue
     * @param announce     announce MESSAGE_PLAYING_STARTED or MESSAGE_PLAYING_FINISHED
     */
    public void setIsAudioPlaying(boolean audioPlaying, boolean inDuplicates, boolean announce) {
        this.audioPlaying = audioPlaying;
        ServiceSMAP service = ServiceSMAP.getService();
        if (inDuplicates && service != null) {
            // Loops over a copy of the service's play queue. Equality by device id finds the
            // queued copies of this message, and their flag is set directly, so only this message
            // is announced.
            for (Message queued : new ArrayList<>(service.getPlayQueue())) {
                if (equals(queued)) {
                    queued.audioPlaying = audioPlaying;
                }
            }
        }
        if (announce && service != null) {
            service.announcePlaying(this, audioPlaying, false);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Message && ((Message) other).deviceMessageID == deviceMessageID;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits the same way Long.hashCode does, so equal ids give
        // equal hashes; an id of -1 gives 0.
        return (int) (deviceMessageID ^ (deviceMessageID >>> 32));
    }

    @Override
    public int compareTo(Message other) {
        // A smaller priority value sorts first whatever the times, so priority 1 comes before
        // priority 2.
        if (priority != other.priority) {
            return Integer.compare(priority, other.priority);
        }
        // The arguments are reversed so the later timestamp sorts first: with 2000 against 1000,
        // it returns a negative value.
        return Long.compare(other.timestamp, timestamp);
    }

    @Override
    public String toString() {
        return "Message " + deviceMessageID + "/" + serverMessageID + " p" + priority + " " + text + (task != null ? " " + task : "");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Only the fields below travel; the sendee, the team, the asset and the playing flag are
        // not written, so a message read back has them null or false.
        parcel.writeLong(deviceMessageID);
        parcel.writeLong(serverMessageID);
        parcel.writeLong(cloudMessageID);
        parcel.writeString(text);
        parcel.writeInt(priority);
        parcel.writeLong(timestamp);
        parcel.writeLong(timestampLastUpdated);
        parcel.writeInt(messageType);
        parcel.writeInt(inboxOutboxCloud);
        parcel.writeParcelable(sender, flags);
        parcel.writeString(audioPath);
        parcel.writeString(imagePath);
        parcel.writeByte((byte) (read ? 1 : 0));
        parcel.writeInt(response);
        parcel.writeLong(userIDResponded);
        parcel.writeString(usernameResponded);
        parcel.writeInt(ACKstatus);
        // A flag byte says whether task fields follow, and the reader checks it before reading any
        // of them.
        parcel.writeByte((byte) (task != null ? 1 : 0));
        if (task != null) {
            parcel.writeLong(task.getTaskID());
            parcel.writeInt(task.getType());
            parcel.writeString(task.getStatusString());
            parcel.writeString(task.getBarcode());
            parcel.writeStringList(task.getAllBarcodes());
            parcel.writeString(task.getMessage());
            parcel.writeString(task.getExtraInfo());
            parcel.writeLong(task.getExpiryTimestamp());
            parcel.writeByte((byte) (task.isAcceptedAlready() ? 1 : 0));
        }
    }

    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel in) {
            Message m = new Message();
            // Reads must follow exactly the order of writeToParcel; one field out of place shifts
            // every field after it.
            m.deviceMessageID = in.readLong();
            m.serverMessageID = in.readLong();
            m.cloudMessageID = in.readLong();
            m.text = in.readString();
            m.priority = in.readInt();
            m.timestamp = in.readLong();
            m.timestampLastUpdated = in.readLong();
            m.messageType = in.readInt();
            m.inboxOutboxCloud = in.readInt();
            // Read with User's class loader so that the sender's creator can be found.
            m.sender = in.readParcelable(User.class.getClassLoader());
            m.audioPath = in.readString();
            m.imagePath = in.readString();
            m.read = in.readByte() != 0;
            m.response = in.readInt();
            m.userIDResponded = in.readLong();
            m.usernameResponded = in.readString();
            m.ACKstatus = in.readInt();
            if (in.readByte() != 0) {
                Task task = new Task();
                task.setTaskID(in.readLong());
                task.setType(in.readInt());
                String status = in.readString();
                // A null status is skipped, so the new task keeps its own default status.
                if (status != null) {
                    task.setStatusString(status);
                }
                task.setBarcode(in.readString());
                ArrayList<String> barcodes = new ArrayList<>();
                // The barcodes are added one by one through addBarcodeToList rather than set as a
                // list.
                in.readStringList(barcodes);
                for (String barcode : barcodes) {
                    task.addBarcodeToList(barcode);
                }
                task.setMessage(in.readString());
                task.setExtraInfo(in.readString());
                task.setExpiryTimestamp(in.readLong());
                task.setAcceptedAlready(in.readByte() != 0);
                m.task = task;
            }
            return m;
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };
}
