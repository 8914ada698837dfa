/*
 * Robolectric tests that run the app's screens and NetService against a StubServer loaded from a
 * data file on local ports 10038 and 10039. They cover recordings paging, the member picker,
 * reconnect and re-login, and room member actions. signInAsOwner starts the server and commits
 * user 1001's credentials before anything connects. runService then starts NetService and blocks
 * until its session is connected. Results come back asynchronously, so every check goes through
 * waitFor, which idles the main looper between polls. phone opens a separate raw socket client, so
 * pushes the server sends to other users can be read line by line.
 */
package cn.velnonia.workgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import bank.app.AppState;
import bank.app.SessionStarter;
import bank.core.net.SessionManager;
import bank.data.model.Group;
import bank.scroll.layout.XListView;
import bank.service.NetService;
import bank.service.VideoMeetingMusicService;
import bank.tools.DbHelper;
import cn.velnonia.webrtc.RoomRecordStore;
import cn.velnonia.webrtc.SelectWebRtcMemberActivity;
import cn.velnonia.workgroupgaochun.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/** Recordings, picker, connection service, shared screen and member actions, against the server stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class NetJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private ServiceController<NetService> service;

    public static void waitFor(BooleanSupplier done) throws Exception {
        // Polls up to 300 times with 50 ms sleeps, about 15 seconds, idling the main looper on
        // each pass so posted messages get handled; if the condition still fails, the final
        // assertTrue fails the test.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Starts the stand-in and saves 1001 (zhangwei, owner of room 3001) as the signed-in user. */
    public static StubServer signInAsOwner() throws Exception {
        // Same zone as the other tests, so formatted times do not depend on the machine running
        // them.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        // Port 10038 carries the tab-separated line protocol that phone speaks; 10039 is the port
        // in the stored rooms' ws room URI.
        StubServer server = StubServer.start("stubs/server/stub-data.txt", 10038, 10039);
        // commit writes synchronously, so the service sees these values as soon as it starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("serverHost", "127.0.0.1")
                .putString("userName", "zhangwei").putString("password", "zw123").putString("id", "1001").commit();
        // Statics can carry over from earlier tests in the run, so they are cleared before any
        // screen or service reads them.
        AppState.getInstance().context = null;
        AppState.serviceStartPending = false;
        BaseActivity.activityStack.clear();
        BaseActivity.batchMode = false;
        NetService.sessionManager = null;
        return server;
    }

    @Before
    public void setUp() throws Exception {
        server = signInAsOwner();
    }

    @After
    public void tearDown() {
        // Only tests that started the service set this field; it is destroyed before the server
        // stops.
        if (service != null) service.destroy();
        server.stop();
    }

    /** Runs the connection service for the signed-in user and waits until it is connected. */
    public static ServiceController<NetService> runService() throws Exception {
        // A bare activity is registered with AppState before the service starts.
        AppState.getInstance().registerActivity(Robolectric.buildActivity(Activity.class).get());
        ServiceController<NetService> service = Robolectric.buildService(NetService.class).create().startCommand(0, 0);
        // Both parts are needed: the service must have published a SessionManager and the session
        // must report connected; the field was nulled at sign-in, so a leftover one cannot satisfy
        // this.
        waitFor(() -> NetService.sessionManager != null && NetService.isConnected());
        return service;
    }

    private VideoLiveFileActivity liveFiles(String groupId) {
        Intent intent = new Intent(app, VideoLiveFileActivity.class).putExtra("group", new Group(groupId));
        return Robolectric.buildActivity(VideoLiveFileActivity.class, intent).setup().get();
    }

    private SelectWebRtcMemberActivity picker() {
        // Members 1001 to 1003 are passed as already in room 3001, so the picker should offer only
        // the group's other members.
        Intent intent = new Intent(app, SelectWebRtcMemberActivity.class).putExtra("groupId", "2001")
                .putExtra("memberIdsAdded", new ArrayList<String>(Arrays.asList("1001", "1002", "1003")));
        return Robolectric.buildActivity(SelectWebRtcMemberActivity.class, intent.putExtra("roomId", "3001")).setup().get();
    }

    /** Another phone on the line protocol: logs in, then sends the requests. */
    public static BufferedReader phone(String user, String password, String... requests) throws Exception {
        Socket socket = new Socket("127.0.0.1", 10038);
        // The 5-second read timeout makes a missing line throw instead of hanging the test.
        socket.setSoTimeout(5000);
        PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
        out.println("LOGIN\t" + user + "\t" + password);
        // Autoflush sends each line at once; requests follow LOGIN without waiting for its reply.
        for (String request : requests) out.println(request);
        return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
    }

    public static String head(BufferedReader in) throws Exception {
        // Keeps the first three tab fields joined by spaces, e.g. a line R, LOGIN, ok, ... gives R
        // LOGIN ok; a shorter line is padded with null, which joins as the text null.
        return String.join(" ", Arrays.copyOf(in.readLine().split("\t"), 3));
    }

    /** Sends a request and waits for the toast of its reply (425/426). */
    public static String reply(BooleanSupplier request) throws Exception {
        // Counting toasts before sending means only a toast shown after the request ends the wait;
        // the request's boolean result is ignored.
        int shown = ShadowToast.shownToastCount();
        request.getAsBoolean();
        waitFor(() -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void liveFilesPageByPageNewestFirstAndTapPlays() throws Exception {
        service = runService();
        VideoLiveFileActivity activity = liveFiles("2001");
        XListView list = activity.findViewById(R.id.lv_videoLive);
        waitFor(() -> list.getCount() == 12); // header, 10 rows, footer
        // Position 1 is the first data row, the newest recording.
        View first = list.getAdapter().getView(1, null, list);
        assertEquals("工作例会 5月12日", text(first, R.id.tv_name));
        assertEquals("时长:100分", text(first, R.id.tv_time));
        // Clicking the footer, the last position, requests page 2, which adds two rows (12 to 14).
        list.performItemClick(null, list.getCount() - 1, 0);
        waitFor(() -> list.getCount() == 14);
        assertEquals("时长:90分", text(list.getAdapter().getView(12, null, list), R.id.tv_time));
        // The footer view is kept so its text can be watched while the empty page 3 is requested.
        TextView footer = (TextView) list.getAdapter().getView(13, null, list);
        list.performItemClick(null, 13, 0); // page 3 has no data
        waitFor(() -> footer.getText().toString().equals("查看更多"));
        // Tapping the first data row starts the player with that recording's play URL on port
        // 10040.
        list.performItemClick(null, 1, 1);
        assertEquals("http://127.0.0.1:10040/play/2001/20240512.mp4",
                shadowOf(activity).getNextStartedActivity().getStringExtra("videoPath"));

        // Group 2002 has no recordings, so its screen ends on the empty view.
        VideoLiveFileActivity empty = liveFiles("2002");
        waitFor(() -> empty.findViewById(R.id.tv_novideofile).getVisibility() == View.VISIBLE);
    }

    @Test
    public void serviceStoresRoomPushesReconnectsAndLogsInAgain() throws Exception {
        service = runService();
        // Sets a clock offset far out of range; after the reconnect below it must be back within
        // 60000 of zero.
        BaseActivity.timeOffset = 99999999;
        // After this second login the test waits for two unread meeting invitations, the stored
        // rooms, two notifications and a start of VideoMeetingMusicService.
        SessionStarter.start("zhangwei", "zw123");
        RoomRecordStore store = RoomRecordStore.getInstance();
        waitFor(() -> DatabaseUtils.longForQuery(DbHelper.getInstance(app).getReadableDatabase(),
                "select total(count) from unread where userId = '1001' and key = 'VideoMeeting'", null) == 2);
        assertEquals("1", store.findRoom("1001", "3002").state);
        assertEquals("0", store.findRoom("1001", "3001").state);
        assertEquals("ws://127.0.0.1:10039/room", store.findRoom("1001", "3001").roomUri);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(nm).size() == 2);
        assertEquals(VideoMeetingMusicService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // With the local rooms deleted and every connection dropped, room 3001 reappearing shows
        // the service reconnected and fetched the rooms again.
        store.deleteBySelf("1001");
        server.dropConnections();
        waitFor(() -> store.findRoom("1001", "3001") != null);
        waitFor(() -> Math.abs(BaseActivity.timeOffset) < 60000);
    }

    @Test
    public void resumeStartsServiceAndLogsInAndRefusalIsShown() throws Exception {
        // The saved password is wrong, so the login the service eventually makes must be refused.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("password", "wrong").commit();
        AppState.serviceStartPending = true;
        // Opening a screen with serviceStartPending set asks to start NetService; Robolectric only
        // records that intent, so the service is built by hand below.
        liveFiles("2001");
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(NetService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        server.stop(); // down when the service starts, up a second later
        new Thread(() -> {
            try {
                Thread.sleep(1000);
                // Assigns the field so tearDown stops the restarted server.
                server = StubServer.start("stubs/server/stub-data.txt", 10038, 10039);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
        // The service is created while the server is down, so it is not connected at first; the
        // wait ends only once it reaches the restarted server and gets the refusal toast.
        service = Robolectric.buildService(NetService.class).create().startCommand(0, 0);
        assertFalse(NetService.isConnected());
        waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void pickerListsMembersNotInTheRoomAndReturnsTheChosen() throws Exception {
        service = runService();
        SelectWebRtcMemberActivity picker = picker();
        ListView list = picker.findViewById(R.id.lv_members);
        // Of the group's members, only the two outside room 3001 are listed.
        waitFor(() -> list.getCount() == 2);
        assertEquals(Arrays.asList("刘洋", "陈静"), Arrays.asList(list.getItemAtPosition(0), list.getItemAtPosition(1)));
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 1, 1);
        // Both clicked rows are returned as ids in list order, and confirming finishes the picker.
        picker.findViewById(R.id.btn_confirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(Arrays.asList("1004", "1005"), shadowOf(picker).getResultIntent().getStringArrayListExtra("memberIds"));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void memberActionsChangeTheRoomPushToItsMembersAndFailWhenTheyCannotApply() throws Exception {
        service = runService();
        picker(); // the screen on top shows the replies
        BufferedReader member = phone("wangfang", "wf123");
        // wangfang (1003) first gets the LOGIN reply, then a ROOM push.
        assertEquals("R LOGIN ok P ROOM 1003", head(member) + " " + head(member));
        SessionManager session = NetService.sessionManager;
        // Each action waits for its own toast; the third and sixth fail because 1001 is already
        // last in order and 1004 is already in the room.
        assertEquals("发送成功 发送成功 发送失败 发送成功 发送成功 发送失败 发送成功", String.join(" ",
                reply(() -> session.controlSpeaker("3001", "STOP", "1002")),
                reply(() -> session.controlSpeaker("3001", "DOWN", "1001")),
                reply(() -> session.controlSpeaker("3001", "DOWN", "1001")), // last in order already
                reply(() -> session.resendInvite("3001", "1003")),
                reply(() -> session.inviteMember("3001", "1004")),
                reply(() -> session.inviteMember("3001", "1004")), // in the room already
                reply(() -> session.deleteMember("3001", "1", "1002"))));
        // Only the five successful actions push to the member, in order: two CHANGED lines for the
        // speaker changes, a ROOM line for the resent invite, and CHANGED for the invite and the
        // deletion; the failures push nothing.
        assertEquals("P CHANGED 3001|P CHANGED 3001|P ROOM 1003|P CHANGED 3001|P CHANGED 3001",
                String.join("|", head(member), head(member), head(member), head(member), head(member)));

        // liuyang (1004), invited above, gets its ROOM push on login, and its MEMBERS reply lists
        // 1001, 1003 and 1004, with the deleted 1002 gone.
        BufferedReader invitee = phone("liuyang", "ly123", "MEMBERS\t3001");
        assertEquals("R LOGIN ok P ROOM 1004", head(invitee) + " " + head(invitee));
        assertEquals("R\tMEMBERS\tok\t3001\t1001\t1001|张伟|0|1|1\t1003|王芳|0|0|-1\t1004|刘洋|0|0|-1", invitee.readLine());
    }
}
