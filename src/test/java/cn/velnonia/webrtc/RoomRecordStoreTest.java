/*
 * Runs the shared RoomRecordStore through insert, lookup, update, unread tracking, mark-read and
 * delete. Rows are keyed by the self id and the room id. record builds a row that varies only the
 * self id, room, state and time, with group g1 and a fixed room URI. Those fixed values let the
 * test see which columns updateRoom leaves alone.
 */
package cn.velnonia.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import bank.app.AppState;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RoomRecordStoreTest {
    private RoomRecordStore store;

    private static RoomRecord record(String self, String room, String state, String time) {
        return new RoomRecord(self, "g1", "一组", "ws://127.0.0.1:10039/room", room, "d" + room, "", "会议" + room,
                state, time, "1", "0", "3", "0");
    }

    @Before
    public void openStore() {
        // The store is built on AppState's context, so the context must be set before getInstance.
        AppState.getInstance().context = RuntimeEnvironment.getApplication();
        store = RoomRecordStore.getInstance();
    }

    @Test
    public void storesFindsUpdatesListsAndDeletesRecords() {
        assertTrue(store.noUnread("u1"));
        store.insertIfAbsent(record("u1", "r9", "1", "9"));
        store.insertIfAbsent(record("u1", "r10", "0", "10"));
        RoomRecord twin = record("u1", "r10", "1", "11");
        twin.groupName = "别的组";
        // Same self id and room as an existing row, so insertIfAbsent keeps the first row and its
        // group name. The u2 row for r10 is separate because its self id differs.
        store.insertIfAbsent(twin);
        store.insertIfAbsent(record("u2", "r10", "0", "10"));

        ArrayList<RoomRecord> mine = store.listBySelf("u1");
        // Three u1 inserts leave two rows.
        assertEquals(2, mine.size());
        // time is text: "9" sorts above "10" in descending order
        assertEquals("r9", mine.get(0).roomId);
        assertEquals("一组", store.findRoom("u1", "r10").groupName);
        assertNull(store.findRoom("u1", "r11"));
        assertFalse(store.noUnread("u1"));
        // Only r10, inserted with state 0, counts as unread in g1; r9 was inserted with state 1.
        assertEquals(1, store.listUnread("u1", "g1").size());

        RoomRecord changed = record("u1", "r10", "1", "99");
        changed.num = "5";
        changed.hasRead = "1";
        changed.roomUri = "ws://elsewhere";
        // The update writes num, hasRead and state, but leaves time ("10") and roomUri as first
        // stored.
        store.updateRoom(changed);
        RoomRecord stored = store.findRoom("u1", "r10");
        assertEquals("5", stored.num);
        assertEquals("1", stored.hasRead);
        assertEquals("1", stored.state);
        assertEquals("10", stored.time);
        assertEquals("ws://127.0.0.1:10039/room", stored.roomUri);
        assertTrue(store.noUnread("u1"));

        // Marks only u2's rows: u2's r10 becomes read, while u1's r9 keeps hasRead 0.
        store.markRead("u2");
        assertEquals("1", store.findRoom("u2", "r10").hasRead);
        assertEquals("0", store.findRoom("u1", "r9").hasRead);

        // Deletes only u1's rows; u2 still has one.
        store.deleteBySelf("u1");
        assertTrue(store.listBySelf("u1").isEmpty());
        assertEquals(1, store.listBySelf("u2").size());
    }
}
