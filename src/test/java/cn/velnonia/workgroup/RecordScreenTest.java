/*
 * Robolectric tests of the meeting records screen over the local RoomRecordStore and the unread
 * table, with no server. Before each test, two rooms for user 1001 are stored: 3002 with state 1
 * and the earlier time, and 3001 with state 0 and the later time. One unread meeting count is
 * added before the screen is set up. The tests check which rows open a room, and that messages
 * 1304, 1316 and 1317 reload the list. They also check that finishing the screen marks 3001 read
 * and clears the count, but not when the current user has a null id.
 */
package cn.velnonia.workgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import bank.app.AppState;
import bank.data.model.User;
import bank.tools.DbHelper;
import cn.velnonia.webrtc.RoomRecord;
import cn.velnonia.webrtc.RoomRecordStore;
import cn.velnonia.webrtc.WebRtcChatActivity;
import cn.velnonia.workgroupgaochun.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The meeting records screen over the local store. */
@RunWith(RobolectricTestRunner.class)
public class RecordScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<VideoMeettingRecordActivity> screen;
    private ListView list;

    /**
     * Every record belongs to user 1001 in group 2001; the room id fills two fields, and only the
     * state and time vary between calls.
     */
    private static void store(String room, String state, String time) {
        RoomRecordStore.getInstance().insertIfAbsent(new RoomRecord("1001", "2001", "高淳工作组", "ws://127.0.0.1:10039/room",
                room, room, "", "张伟", state, time, "3", "0", "1001", "1"));
    }

    /**
     * longForQuery throws if no unread row exists, so this needs the row added in openScreen.
     */
    private long unread() {
        return DatabaseUtils.longForQuery(DbHelper.getInstance(app).getReadableDatabase(),
                "select count from unread where userId = '1001' and key = 'VideoMeeting'", null);
    }

    @Before
    public void openScreen() {
        // The saved id matches the records' user id, so the screen finds both stored rooms.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("id", "1001").commit();
        AppState.getInstance().context = null;
        AppState.serviceStartPending = false;
        BaseActivity.activityStack.clear();
        // Statics are reset and a bare activity registered before the screen is built.
        AppState.getInstance().registerActivity(Robolectric.buildActivity(android.app.Activity.class).get());
        store("3002", "1", "2024-05-10 14:00");
        store("3001", "0", "2024-05-13 09:30");
        DbHelper.getInstance(app).addUnread("1001", "VideoMeeting");
        screen = Robolectric.buildActivity(VideoMeettingRecordActivity.class).setup();
        list = (ListView) screen.get().findViewById(R.id.systemList);
    }

    @Test
    public void listsOpensOngoingRefreshesAndMarksReadOnLeaving() {
        assertEquals(2, list.getAdapter().getCount());
        // Row 1 is room 3002 with state 1, and tapping it starts nothing; row 0, the later room
        // 3001 with state 0, opens the chat room with its URI and ids.
        list.performItemClick(null, 1, 1);
        assertNull(shadowOf(app).getNextStartedActivity());
        list.performItemClick(null, 0, 0);
        Intent room = shadowOf(app).getNextStartedActivity();
        assertEquals(WebRtcChatActivity.class.getName(), room.getComponent().getClassName());
        assertEquals("ws://127.0.0.1:10039/room", room.getStringExtra("roomUri"));
        assertEquals("3001", room.getStringExtra("roomId"));
        assertEquals("3001", room.getStringExtra("discussionId"));
        assertEquals("2001", room.getStringExtra("groupId"));

        for (int what : new int[]{1304, 1316, 1317}) {
            // Each message id gets a new room, e.g. 1304 stores room 3001304 at minute 4, before
            // the message is posted; the count going from 2 to 5 shows that all three ids reload
            // the list.
            store("300" + what, "0", "2024-05-14 10:0" + what % 10);
            BaseActivity.postEmptyMessage(what);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(5, list.getAdapter().getCount());

        // Finishing sets hasRead of 3001 to 1 and takes the unread count from 1 to 0.
        assertEquals(1, unread());
        screen.get().finish();
        assertEquals("1", RoomRecordStore.getInstance().findRoom("1001", "3001").hasRead);
        assertEquals(0, unread());
    }

    @Test
    public void leavingWithoutUserIdMarksNothing() {
        // With a null user id, finishing leaves both the record's hasRead and the unread count as
        // they were.
        AppState.user = new User(null);
        screen.get().finish();
        assertEquals("0", RoomRecordStore.getInstance().findRoom("1001", "3001").hasRead);
        assertEquals(1, unread());
    }
}
