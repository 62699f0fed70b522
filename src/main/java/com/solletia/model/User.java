/*
 * Represents a contact: names, ids, presence status, SIP extension, and app and device types. The
 * setters normalize names and type strings so they are never null, and two methods turn the
 * presence code and user type into a drawable for contact lists. Users are equal when their
 * userIDs match, they sort by display name, and they pass between components as Parcels that carry
 * only some of their fields.
 */
package com.solletia.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.solletia.mmessanger.R;
import com.solletia.mmessanger.ServiceSMAP;
import com.solletia.service.tcp.Parameter;

public class User extends Row {

    private String firstName;
    private String lastName;
    private String position;
    private String department;
    private long userID;
    /**
     * Another User linked to this one; it is not written to the Parcel.
     */
    private User transfer;
    private int type;
    private boolean cloudReachable;
    private String sipExt;
    private boolean isConferenceUser;
    /**
     * Presence code. When the user is cloud-reachable, the icon methods shift values above 5 down
     * by 6.
     */
    private int currentStatus;
    private boolean readRequired;
    private static final String TAG = "User";
    private String appType;
    private String deviceType;

    public User() {
    }

    public String getFirstName() {
        return firstName;
    }

    /**
     * A null name becomes the "unknown" string resource and any other name is trimmed. A name that
     * ends up empty becomes a single space, so "  Ann " is stored as "Ann" and "   " as " ".
     */
    public void setFirstName(String firstName) {
        if (firstName == null) {
            this.firstName = ServiceSMAP.getService().getString(R.string.unknown);
        } else {
            this.firstName = firstName.trim();
        }
        if (this.firstName.isEmpty())
            this.firstName = " ";
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        if (lastName == null) {
            this.lastName = ServiceSMAP.getService().getString(R.string.unknown);
        } else {
            this.lastName = lastName.trim();
        }
        if (this.lastName.isEmpty())
            this.lastName = " ";
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }


    public int getCurrentStatus() {
        return currentStatus;
    }

    /**
     * Sets the presence code read by getCurrentStatus and the icon methods; it is separate from
     * the task status codes in Status.
     */
    public void setStatus(int status) {
        this.currentStatus = status;
        Log.i(TAG, "Setting big status from user class");
    }

    public long getUserID() {
        return userID;
    }

    public void setUserID(long userID) {
        this.userID = userID;
    }

    public User getTransfer() {
        return transfer;
    }

    public void setTransfer(User transfer) {
        this.transfer = transfer;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Type 0 gets the logout icon before the status is looked at. For a cloud-reachable user, a
     * status above 5 is reduced by 6 first, so 7 is matched as 1; without cloud reachability 7
     * stays 7. A code that matches no contact-status constant falls back to status_cloud1.
     */
    public int getUserStatusImgSrcId() {
        int statusResourceID = R.drawable.status_cloud1;
        if (type == 0)
            return R.drawable.logouticon;
        int stat = currentStatus;
        if (currentStatus > 5 && cloudReachable) {
            stat = currentStatus - 6;
        }
        switch (stat) {
            case Parameter.CONTACT_STATUS_PRESENT:
            case Parameter.CONTACT_STATUS_ONLINE:
                statusResourceID = R.drawable.contactonline;
                break;
            case Parameter.CONTACT_STATUS_ABSENT:
                statusResourceID = R.drawable.statusabsent;
                break;
            case Parameter.CONTACT_STATUS_BUSY:
                statusResourceID = R.drawable.contactbusy;
                break;
            case Parameter.CONTACT_STATUS_ONCALL:
                statusResourceID = R.drawable.contactaway;
                break;
            case Parameter.CONTACT_STATUS_TRANSFER:
                statusResourceID = R.drawable.contacttransfer;
                break;
            default:
                statusResourceID = R.drawable.status_cloud1;
        }
        return statusResourceID;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) return false;
        if (other == this) return true;
        if (!(other instanceof User))return false;
        User otherUser = (User) other;
        // Identity is userID alone, and names and status are ignored, so an updated copy of a
        // contact equals the old one.
        return userID == otherUser.userID;
    }

    @Override
    public int hashCode() {
        // The cast happens before the division, so the id is truncated to int and then divided by
        // 10; ids 10 to 19 all hash to 1. Equal ids always give equal hashes, which keeps this
        // consistent with equals.
        return (int)userID/10;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Fields must be written in the same order the Parcel constructor reads them. Position,
        // department, transfer and readRequired are not carried.
        parcel.writeString(firstName);
        parcel.writeString(lastName);
        parcel.writeString(appType);
        parcel.writeString(deviceType);
        parcel.writeLong(userID);
        parcel.writeInt(type);
        // Each boolean travels as one byte, 1 for true and 0 for false, and the constructor treats
        // any non-zero byte as true.
        parcel.writeByte((byte) (cloudReachable ? 1 : 0));
        parcel.writeString(sipExt);
        parcel.writeByte((byte) (isConferenceUser ? 1 : 0));
        parcel.writeInt(currentStatus);
    }

    /**
     * CREATOR calls this to rebuild a User from writeToParcel's output. It assigns fields directly
     * and so skips the name setters' normalization.
     */
    private User(Parcel in) {
        firstName = in.readString();
        lastName = in.readString();
        appType = in.readString();
        deviceType = in.readString();
        userID = in.readLong();
        type = in.readInt();
        cloudReachable = in.readByte() != 0;
        sipExt = in.readString();
        isConferenceUser = in.readByte() != 0;
        currentStatus = in.readInt();
    }

    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    /**
     * Orders users by display name, ignoring case, and compares against a Team by the team's name.
     * The argument is expected to be a User or a Team, because any other Row leaves otherName
     * null.
     */
    @Override
    public int compareTo(Row other) {
        String otherName = null;
        if (other instanceof User) {
            otherName = ((User) other).getDisplayName();
        } else if (other instanceof Team) {
            otherName = ((Team) other).getName();
        }
        return this.getDisplayName().compareToIgnoreCase(otherName);
    }

    @Override
    public String toString() {
        return getDisplayName();
    }

    /**
     * Joins first and last name with one space, so "Ann" and "Lee" give "Ann Lee".
     */
    public String getDisplayName() {
        return this.getFirstName() + " " + this.getLastName();
    }

    public void setReadRequired(boolean readRequired) {
        this.readRequired = readRequired;
    }

    public boolean isReadRequired() {
        Log.d(TAG, "AABBAA isReq " + this.readRequired);
        return readRequired;
    }

    public void setCloudReachable(boolean cloudReachable) {
        this.cloudReachable = cloudReachable;
    }

    public boolean isCloudReachable() {
        return cloudReachable;
    }

    public void setSipExt(String sipExt) {
        this.sipExt = sipExt;
    }

    public String getSipExt() {
        return sipExt;
    }

    public void setIsConferenceUser(boolean isConferenceUser) {
        this.isConferenceUser = isConferenceUser;
    }

    public boolean isConferenceUser() {
        return isConferenceUser;
    }

    /**
     * Uses the same shift by 6 and the same type 0 logout icon as getUserStatusImgSrcId, and gives
     * other types the same icons. Type 4 has its own icon set: the _sip icons when sipExt is
     * non-empty and the plain ones otherwise, each falling back to a cloud icon. For example, type
     * 4 with status 8, cloud reachability and a SIP extension is matched as 2 within the SIP set.
     */
    public int getStatusResourceID() {
        int statusResourceID = R.drawable.cloud;
        int stat = currentStatus;
        if (currentStatus > 5 && cloudReachable) {
            stat = currentStatus - 6;
        }
        // A null extension and an empty one both count as having no SIP.
        boolean hasSip = getSipExt() != null && !getSipExt().isEmpty();


        if (type == 0)
            return R.drawable.logouticon;
        if (type == 4) {
            if (hasSip) {
                switch (stat) {
                    case Parameter.CONTACT_STATUS_PRESENT:
                    case Parameter.CONTACT_STATUS_ONLINE:
                        statusResourceID = R.drawable.online_sip;
                        break;
                    case Parameter.CONTACT_STATUS_ABSENT:
                        statusResourceID = R.drawable.absent_sip;
                        break;
                    case Parameter.CONTACT_STATUS_BUSY:
                        statusResourceID = R.drawable.busy_sip;
                        break;
                    case Parameter.CONTACT_STATUS_ONCALL:
                        statusResourceID = R.drawable.oncall_sip;
                        break;
                    case Parameter.CONTACT_STATUS_TRANSFER:
                        statusResourceID = R.drawable.transfer_sip;
                        break;
                    default:
                        statusResourceID = R.drawable.cloud_sip;
                }
                return statusResourceID;
            } else {
                switch (stat) {
                    case Parameter.CONTACT_STATUS_PRESENT:
                    case Parameter.CONTACT_STATUS_ONLINE:
                        statusResourceID = R.drawable.online;
                        break;
                    case Parameter.CONTACT_STATUS_ABSENT:
                        statusResourceID = R.drawable.absent;
                        break;
                    case Parameter.CONTACT_STATUS_BUSY:
                        statusResourceID = R.drawable.busy;
                        break;
                    case Parameter.CONTACT_STATUS_ONCALL:
                        statusResourceID = R.drawable.oncall;
                        break;
                    case Parameter.CONTACT_STATUS_TRANSFER:
                        statusResourceID = R.drawable.transfer;
                        break;
                    default:
                        statusResourceID = R.drawable.cloud;
                }
                return statusResourceID;
            }
        }
        switch (stat) {
            case Parameter.CONTACT_STATUS_PRESENT:
            case Parameter.CONTACT_STATUS_ONLINE:
                statusResourceID = R.drawable.contactonline;
                break;
            case Parameter.CONTACT_STATUS_ABSENT:
                statusResourceID = R.drawable.statusabsent;
                break;
            case Parameter.CONTACT_STATUS_BUSY:
                statusResourceID = R.drawable.contactbusy;
                break;
            case Parameter.CONTACT_STATUS_ONCALL:
                statusResourceID = R.drawable.contactaway;
                break;
            case Parameter.CONTACT_STATUS_TRANSFER:
                statusResourceID = R.drawable.contacttransfer;
                break;
            default:
                statusResourceID = R.drawable.status_cloud1;
        }
        return statusResourceID;
    }

    public void setAppType(String appType) {
        // Stores null as an empty string and keeps any other value as given, without trimming.
        this.appType = appType == null ? "" :  appType;
    }

    public String getAppType() {
        return this.appType;
    }
    public void setDeviceType(String deviceType) {
        // Stores null as an empty string, the same as setAppType.
        this.deviceType = deviceType == null ? "" :  deviceType;
    }

    public String getDeviceType() {
        return this.deviceType;
    }
}
