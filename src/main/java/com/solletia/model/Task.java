/*
 * Holds one task attached to a message: its id, type, priority, timestamps, text and barcodes,
 * plus a status that is set only through its string form. setStatusString keeps the integer status
 * in step with the string through Status.getStatusFromString, and setOnHold and isOnHold both work
 * through that same pair. getNextStatus moves the status forward according to the task type.
 */
package com.solletia.model;

import java.util.ArrayList;

public class Task {
    /**
     * -1 marks a task that has no id yet.
     */
    private long taskID = -1;
    private int type;
    /**
     * Derived from statusString. Before setStatusString is first called it is 0, which equals
     * ACCEPTED, while statusString is still null.
     */
    private int status;
    private int priority;
    private long timestamp = 0;
    private String message;
    private String barcode;
    private String statusString;
    /**
     * Separate from the single barcode field; addBarcodeToList, getNumberOfBarcodes and
     * doesBarcodeMatch work only on this list.
     */
    private  ArrayList<String> barcodes = new ArrayList<>();
    private boolean acceptedAlready;
    private long expiryTimestamp = 0;
    private String extraInfo;
    private boolean onHold;

    public boolean isAcceptedAlready() {
        return acceptedAlready;
    }

    public void setAcceptedAlready(boolean acceptedAlready) {
        this.acceptedAlready = acceptedAlready;
    }

    public boolean isOnHold() {
        // Reads the integer status, so it is true only after a PAUSED status string has been set.
        return status == Status.StatusInt.PAUSED;
    }

    /**
     * Sets the status string rather than a flag. Pausing gives status PAUSED (5), and unpausing
     * gives RESUMED (6) rather than the status held before the pause.
     */
    public void setOnHold(boolean onHold) {
        if (onHold) {
            setStatusString(Status.StatusStr.PAUSED);
        } else {
            setStatusString(Status.StatusStr.RESUMED);
        }
    }

    public long getTaskID() {
        return taskID;
    }

    public void setTaskID(long taskID) {
        this.taskID = taskID;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getStatus() {
        return status;
    }

    public String getStatusString() {
        return statusString;
    }

    /**
     * The only way to change status. The string is stored and parsed together so both always
     * agree, and an unknown string sets the status to NOT_RESPONDED (-1).
     */
    public void setStatusString(String statusString) {
        this.statusString = statusString;
        this.status = Status.getStatusFromString(statusString);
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

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }


    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public void addBarcodeToList(String barcode) {
        barcodes.add(barcode);
    }
    public int getNumberOfBarcodes() {
        return barcodes.size();
    }

    /**
     * Returns the task's own list, so changes the caller makes also change the task.
     */
    public ArrayList<String> getAllBarcodes() {
        return barcodes;
    }
    /**
     * Uses exact, case-sensitive comparison. An empty list always gives false.
     */
    public boolean doesBarcodeMatch(String inputBarcode) {
        for (String barcode : barcodes) {
            if (inputBarcode.equals(barcode)) {
                return true;
            }
        }
        return false;
    }

    public long getExpiryTimestamp() {
        return expiryTimestamp;
    }

    public void setExpiryTimestamp(long expiryTimestamp) {
        this.expiryTimestamp = expiryTimestamp;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }
    /**
     * Types 1 and 2 go from -1 to ACCEPTED, then straight to COMPLETED from either ACCEPTED or
     * IN_PROGRESS. Type 3 steps through every stage: -1 to 0 to 1 to 2. Any other type, or a
     * status with no next step such as COMPLETED, gives NOT_RESPONDED (-1). For example, type 3
     * with status 0 returns 1, while type 1 with status 0 returns 2.
     */
    public int getNextStatus() {
        switch (type) {
            case 1:
                if (status == Status.StatusInt.NOT_RESPONDED) {
                    return Status.StatusInt.ACCEPTED;
                } else if (status == Status.StatusInt.ACCEPTED ||
                        status == Status.StatusInt.IN_PROGRESS) {
                    return Status.StatusInt.COMPLETED;
                }
                break;
            case 2:
                if (status == Status.StatusInt.NOT_RESPONDED) {
                    return Status.StatusInt.ACCEPTED;
                } else if (status == Status.StatusInt.ACCEPTED ||
                        status == Status.StatusInt.IN_PROGRESS) {
                    return Status.StatusInt.COMPLETED;
                }
                break;
            case 3:
                if (status == Status.StatusInt.NOT_RESPONDED) {
                    return Status.StatusInt.ACCEPTED;
                } else if (status == Status.StatusInt.ACCEPTED) {
                    return Status.StatusInt.IN_PROGRESS;
                } else if (status == Status.StatusInt.IN_PROGRESS) {
                    return Status.StatusInt.COMPLETED;
                }
                break;
        }
        return Status.StatusInt.NOT_RESPONDED;
    }
    @Override
    public String toString() {
        return "Task ID: " + taskID + ", of type " + type + ", status: " + status + " " + statusString + " text: " + message;
    }
}
