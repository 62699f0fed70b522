/*
 * Checks DbUtil directly, with no activity or server: config defaults and parsing, which task
 * statuses count as active or responded, priority order, deletes and skins. setUp resets app state
 * through AppHost before taking the DbUtil instance, so assertions count only the messages a test
 * inserts itself. task stores one message whose task carries the given status, priority and box.
 */
package com.solletia.mmessanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solletia.model.Message;
import com.solletia.model.Task;
import com.solletia.util.DbUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * The storage rules the screens rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class DbUtilTest {

    private DbUtil db;

    @Before
    public void setUp() {
        // The reset runs before getDbUtil, so the instance taken belongs to the state after the
        // reset.
        AppHost.reset();
        db = DbUtil.getDbUtil();
    }

    /**
     * The task id equals the server message id, so the results of ids() compare with the numbers
     * passed in. inboxOutboxCloud 0 is the box that deleteAllMessages(0) empties.
     */
    private Message task(long serverID, int priority, String status, int inboxOutboxCloud) {
        Message m = new Message();
        m.setServerMessageID(serverID);
        m.setPriority(priority);
        m.setText("task " + serverID);
        m.setInboxOutboxCloud(inboxOutboxCloud);
        Task t = new Task();
        t.setTaskID(serverID);
        t.setType(1);
        t.setStatusString(status);
        m.setTask(t);
        db.insertMessage(m);
        return m;
    }

    private static ArrayList<Long> ids(ArrayList<Message> messages) {
        ArrayList<Long> ids = new ArrayList<>();
        for (Message m : messages) {
            ids.add(m.getServerMessageID());
        }
        return ids;
    }

    @Test
    public void unsetConfigHasItsDefaults() {
        // Unset keys read as an empty string, -1 or false. The stored string "false" reads as
        // false, and the boolean setter reads back as true.
        assertEquals("", db.getStringConfig("userNameA"));
        assertEquals(-1, db.getIntConfig("localID"));
        assertFalse(db.getBoolConfig("wasLoggedInBefore"));
        db.setConfig("wasLoggedInBefore", "false");
        assertFalse(db.getBoolConfig("wasLoggedInBefore"));
        db.setConfig("wasLoggedInBefore", true);
        assertTrue(db.getBoolConfig("wasLoggedInBefore"));
        db.setConfig("localID", 6943);
        assertEquals(6943, db.getIntConfig("localID"));
    }

    @Test
    public void activeRespondedTopPriorityAndDeletes() {
        assertNull(db.getTopPriorityMessage());
        task(1, 3, "Requested", 0);
        task(2, 1, "ACCEPT", 0);
        task(3, 1, "Completed", 0);
        task(4, 2, "Cancelled", 0);
        task(5, 4, "Paused", 0);
        Message outbox = task(6, 1, "Requested", 1);
        // Requested, ACCEPT and Paused count as active, but only in box 0: message 6 is Requested
        // yet sits in box 1, so the active list holds 1, 2 and 5.
        assertEquals(3, db.getActiveMessages(true).size());
        assertTrue(ids(db.getActiveMessages(true)).containsAll(java.util.Arrays.asList(1L, 2L, 5L)));
        assertEquals(2, db.getRespondedMessages().size());
        assertTrue(ids(db.getRespondedMessages()).containsAll(java.util.Arrays.asList(3L, 4L)));
        // Message 2 wins with priority 1, the lowest number. Message 3 also has priority 1 but is
        // Completed, and message 6 is in box 1.
        assertEquals(2, db.getTopPriorityMessage().getServerMessageID());

        // Responding to message 1 sets both its task status and its response to 2, which moves it
        // to the responded list: the count goes from 2 to 3.
        db.setMessageResponse(1, true, 2, 1000, 6943, "John Smith", false);
        assertEquals(2, db.getMessageByServerID(1).getTask().getStatus());
        assertEquals(2, db.getMessageByServerID(1).getResponse());
        assertEquals(3, db.getRespondedMessages().size());

        // Only box-0 messages are deleted, so message 6 survives alone; deleteAllTasks then
        // removes it as well.
        db.deleteAllMessages(0);
        assertTrue(db.getAllMessages().contains(outbox));
        assertEquals(1, db.getAllMessages().size());
        db.deleteAllTasks();
        assertTrue(db.getAllMessages().isEmpty());
    }

    @Test
    public void skinOnlyWhenTheServerSentOne() {
        // getSkinForPriority returns null until setSkins stores one, and afterwards only for a
        // priority that was given a skin.
        assertNull(db.getSkinForPriority(1));
        com.solletia.model.AlertSkin skin = new com.solletia.model.AlertSkin();
        skin.setPriority(1);
        skin.setTitle("Code red");
        ArrayList<com.solletia.model.AlertSkin> skins = new ArrayList<>();
        skins.add(skin);
        db.setSkins(skins);
        assertEquals("Code red", db.getSkinForPriority(1).getTitle());
        assertNull(db.getSkinForPriority(2));
    }
}
