/*
 * Drives WebRtcChatActivity against StubServer, which also serves room signalling on ws port
 * 10039. tearDown destroys the room and any started NetService before stopping the server in
 * finally. openRoom launches room 3001. tap opens a member's dialog from the grid, and press
 * confirms it and expects the success toast. members feeds a member list straight into onMessage,
 * so no server is needed for it. A second SignalingClient, phone, joins as 1002 to give the room a
 * remote participant, and listener records what that client hears.
 */
package cn.velnonia.webrtc;

import static org.junit.Assert.*;
import static cn.velnonia.workgroup.NetJobsTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import bank.app.SessionStarter;
import bank.core.net.SessionManager;
import bank.core.net.TransportWorker;
import bank.service.NetService;
import cn.velnonia.workgroup.BaseActivity;
import cn.velnonia.workgroup.NetJobsTest;
import cn.velnonia.workgroupgaochun.R;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import rtc.base.client.peer.Participant;
import rtc.base.client.signal.SignalingClient;
import rtc.room.client.signaling.RoomListener;
import rtc.room.client.signaling.RoomNotification;
import rtc.room.client.signaling.RoomResponse;
import server.StubServer;

/** The meeting room signed in as 1001 (owner of room 3001 in stub-data.txt): signalling, member actions, their rules. */
@RunWith(RobolectricTestRunner.class)
public class RoomScreenTest {
    Application app = RuntimeEnvironment.getApplication();
    StubServer server;
    ServiceController<NetService> service;
    ActivityController<WebRtcChatActivity> room;
    List<String> seen = new ArrayList<String>();
    /**
     * Each entry is a notification method plus its id param, or "answer " plus the response's
     * sdpAnswer; the latter reads "answer null" when a response has none.
     */
    RoomListener listener = new RoomListener() {
        public void onNotification(RoomNotification n) {
            seen.add(n.method + " " + n.getParam("id"));
        }

        public void onResponse(RoomResponse r) {
            seen.add("answer " + r.values.get("sdpAnswer"));
        }
    };
    /**
     * Content of the latest dialog, set by tap and clicked by press or by the tests directly.
     */
    ViewGroup top;

    @Before
    public void setUp() throws Exception {
        server = NetJobsTest.signInAsOwner();
    }

    @After
    public void tearDown() {
        try {
            // Every test opens the room before tearDown runs; service is set only by tests that
            // start NetService.
            room.destroy();
            if (service != null) service.destroy();
        } finally {
            server.stop();
        }
    }

    WebRtcChatActivity openRoom() {
        Intent intent = new Intent(app, WebRtcChatActivity.class).putExtra("roomUri", "ws://127.0.0.1:10039/room")
                .putExtra("roomId", "3001").putExtra("discussionId", "d1").putExtra("groupId", "2001");
        // setup() takes the activity through create, start and resume, so the room is showing when
        // this returns.
        room = Robolectric.buildActivity(WebRtcChatActivity.class, intent).setup();
        return room.get();
    }

    /** Taps or holds a cell; returns the dialog's text, "" when none. */
    String tap(int pos, boolean hold) {
        // Page 1 of the pager is the member grid. Holds go through the long-click listener, taps
        // through performItemClick, and the position doubles as the id.
        GridView grid = (GridView) room.get().pages.get(1);
        Dialog before = ShadowDialog.getLatestDialog();
        if (hold) grid.getOnItemLongClickListener().onItemLongClick(grid, null, pos, pos);
        else grid.performItemClick(null, pos, pos);
        // Comparing with the dialog from before the tap keeps an earlier dialog from counting as a
        // new one.
        if (ShadowDialog.getLatestDialog() == before) return "";
        top = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        View first = top.getChildAt(0);
        // The first child is either the message text or a layout whose first child is the text.
        return ((TextView) (first instanceof ViewGroup ? ((ViewGroup) first).getChildAt(0) : first)).getText().toString();
    }

    /** Presses the positive button or first sheet item; waits for the reply's toast. */
    void press() throws Exception {
        // In a sheet, the first child is a layout and row 0 holds the items. Otherwise the row
        // after the message text holds the buttons. The first view in that row is clicked.
        View row = top.getChildAt(top.getChildAt(0) instanceof ViewGroup ? 0 : 1);
        assertEquals("发送成功", NetJobsTest.reply(() -> ((ViewGroup) row).getChildAt(0).performClick()));
    }

    void members(String ownerId, String... data) {
        // Each data entry is pipe-separated. In these tests a last field of -1 marks a member with
        // no speaking order.
        Message msg = Message.obtain(null, 1330);
        Bundle b = msg.getData();
        b.putString("roomId", "3001");
        b.putString("ownerId", ownerId);
        b.putStringArrayList("data", new ArrayList<>(Arrays.asList(data)));
        room.get().onMessage(msg);
    }

    @Test
    public void publishesOwnStreamSubscribesPublishedMemberAndDropsItWhenItLeaves() throws Exception {
        SignalingClient phone = new SignalingClient("ws://127.0.0.1:10039/room", listener);
        assertTrue(phone.connectBlocking());
        phone.joinRoom("1002", "3001");
        // Publishes a sendonly video offer as 1002, then waits for the recvonly answer, so 1002 is
        // already published when the room opens.
        phone.sendPublishSdp("v=0\r\nm=video 9 UDP/TLS/RTP/SAVPF 100\r\na=mid:video\r\na=sendonly\r\n");
        waitFor(() -> seen.contains("answer v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                + "m=video 9 UDP/TLS/RTP/SAVPF 100\r\na=mid:video\r\na=recvonly\r\n"));

        service = NetJobsTest.runService();
        WebRtcChatActivity activity = openRoom();
        // The room's first started service must carry play=false. Because the extra defaults to
        // true here, a missing extra fails the check.
        assertFalse(shadowOf(app).getNextStartedService().getBooleanExtra("play", true));
        List<PeerSession> peers = activity.peers;
        // Waits for three peers and for peer 1 to reach layout level 1. Self sits at level 0, the
        // top-left quarter.
        waitFor(() -> peers.size() == 3 && peers.get(1).mediaLevel == 1);
        assertEquals("connected", peers.get(0).streamState);
        assertEquals("connected", peers.get(1).streamState);
        assertTrue(peers.get(1).joined);
        assertEquals(Participant.Role.SELF, peers.get(0).role);
        assertEquals(0, peers.get(0).mediaLevel);
        assertEquals(1, peers.get(1).mediaLevel);
        assertTrue(activity.pendingPeers.isEmpty());
        assertTrue(seen.contains("participantJoined 1001") && seen.contains("participantPublished 1001"));

        // A participantLeft without an id changes nothing: peer 1 stays connected.
        new WebRtcChatActivity.RoomEventListener(activity).onNotification(new RoomNotification("participantLeft", new HashMap<String, Object>()));
        assertEquals("connected", peers.get(1).streamState);
        // Closing the phone's socket is what marks 1002 as left, with level -1, the empty area.
        phone.closeBlocking();
        waitFor(() -> peers.get(1).streamState.equals("left"));
        assertEquals(-1, peers.get(1).mediaLevel);
    }

    @Test
    public void keyboardOpensAndClosesPastAThirdOfTheScreen() {
        WebRtcChatActivity activity = openRoom();
        View pager = activity.findViewById(R.id.viewPager);
        WebRtcChatActivity.KeyboardLayoutListener layout = new WebRtcChatActivity.KeyboardLayoutListener(activity);
        activity.screenHeight = 1800;
        // With a screen of 1800, a shrink from 1800 to 1200 is 600, exactly a third and not past
        // it, so it is ignored. Going from 0 to 1000 also leaves keyboardHeight at 0.
        layout.onLayoutChange(pager, 0, 0, 0, 1200, 0, 0, 0, 1800);
        layout.onLayoutChange(pager, 0, 0, 0, 1000, 0, 0, 0, 0);
        assertEquals(0, activity.keyboardHeight);
        // 1800 to 1000 is a shrink of 800, past the 600 third, so the keyboard counts as open with
        // height 800.
        layout.onLayoutChange(pager, 0, 0, 0, 1000, 0, 0, 0, 1800);
        assertEquals(800, activity.keyboardHeight);
        new WebRtcChatActivity.InputTouchListener(activity).onTouch(activity.inputField, null);
        assertEquals(View.GONE, pager.getVisibility());
        // Growing by 600 is not past a third, so the pager stays hidden. Growing by 800 below
        // closes the keyboard, shows the pager and keeps keyboardHeight at 800.
        layout.onLayoutChange(pager, 0, 0, 0, 1600, 0, 0, 0, 1000);
        assertEquals(View.GONE, pager.getVisibility());
        layout.onLayoutChange(pager, 0, 0, 0, 1800, 0, 0, 0, 1000);
        assertEquals(800, activity.keyboardHeight);
        assertEquals(View.VISIBLE, pager.getVisibility());
    }

    @Test
    public void ownerStopsMovesResendsDeletesAndInvitesMembers() throws Exception {
        SignalingClient phone = new SignalingClient("ws://127.0.0.1:10039/room", listener);
        assertTrue(phone.connectBlocking());
        phone.joinRoom("1002", "3001");
        // The phone joins without publishing, so its join response has no sdpAnswer. Waiting for
        // it makes sure 1002 is in the room before it opens.
        waitFor(() -> seen.contains("answer null"));
        service = NetJobsTest.runService();
        SessionStarter.start("zhangwei", "zw123"); // pushes need a login
        WebRtcChatActivity activity = openRoom();
        List<PeerSession> peers = activity.peers;
        waitFor(() -> peers.size() == 3);
        PeerSession lina = peers.get(1);
        // Member 1 is speaking, so the tap asks to stop its speech. Once stopped, it moves last in
        // the order and only the ascending move is offered.
        assertEquals("是否确定取消发言", tap(1, false));
        press();
        waitFor(() -> !lina.videoEnabled);
        // The cell text is the member's name, a newline, and the joined state.
        assertEquals("李娜\n已加入", ((TextView) activity.memberAdapter.getView(1, null, null)).getText().toString());
        assertEquals("是否确定升序", tap(1, false)); // last in order
        press();
        waitFor(() -> lina.speakerOrder.equals("1"));
        assertEquals("是否确定降序", tap(1, false));
        press();
        waitFor(() -> lina.speakerOrder.equals("2"));

        BufferedReader wangfang = NetJobsTest.phone("wangfang", "wf123");
        wangfang.readLine(); // login reply and push
        wangfang.readLine();
        // Member 2 has not joined, so tapping it offers a new invitation. The server pushes P ROOM
        // 1003 to the second phone.
        assertEquals("再次发送邀请", tap(2, false));
        press();
        assertEquals("P ROOM 1003", NetJobsTest.head(wangfang));
        assertEquals("是否确定删除", tap(1, true));
        press();
        // After the delete, only two peers remain and the deleted peer's state reads left.
        waitFor(() -> peers.size() == 2 && lina.streamState.equals("left"));

        assertEquals("", tap(2, false)); // the add cell
        Intent pick = shadowOf(activity).getNextStartedActivity();
        // The picker is given the ids already in the room. Returning 1004 and 1005 adds two peers
        // but shows exactly one success toast.
        assertEquals(Arrays.asList("1001", "1003"), pick.getStringArrayListExtra("memberIdsAdded"));
        int toasts = ShadowToast.shownToastCount();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("memberIds", new ArrayList<>(Arrays.asList("1004", "1005"))));
        waitFor(() -> peers.size() == 4);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dialogsFollowMemberStateAndOnlyTheOwnerMayActOrDelete() {
        WebRtcChatActivity activity = openRoom();
        members("1001", "1001|a|1|1|1", "1002|b|1|0|2", "1003|c|1|0|3", "1004|d|1|0|-1");
        // 1002 holds order 2, between orders 1 and 3, so both directions are offered.
        assertEquals("请选择升序或降序", tap(1, false));
        assertEquals("", tap(0, false)); // self
        assertEquals("", tap(3, false)); // no order
        assertEquals("", tap(4, true)); // add cell
        PeerSession kept = activity.peers.get(2);
        members("1001", "1001|a|1|1|1", "1003|c|1|0|-1", "1004|d|1|0|-1");
        // After 1002 disappears, 1003 keeps the same PeerSession object: sessions are reused by id
        // rather than rebuilt.
        assertSame(kept, activity.peers.get(1));
        assertEquals("", tap(1, false)); // fewer than two hold an order
        // With 1002 as owner, the signed-in user is not the owner, so neither tap nor hold opens a
        // dialog, and the grid shows two cells.
        members("1002", "1001|a|1|1|1", "1003|c|0|0|-1");
        assertEquals(2, activity.memberAdapter.getCount());
        assertEquals("", tap(1, false));
        assertEquals("", tap(1, true));
    }

    @Test
    public void confirmedActionsGoToTheMemberTheDialogWasOpenedFor() throws Exception {
        LinkedBlockingQueue<String> sent = new LinkedBlockingQueue<String>();
        // Each line NetService would send is queued in sent instead of going to the network.
        NetService.sessionManager = new SessionManager(new TransportWorker(null, null, app) {
            @Override
            public boolean send(String line) {
                return sent.add(line);
            }
        }, null, null, app);
        openRoom();
        members("1001", "1001|a|1|1|1", "1002|b|1|1|2", "1003|c|1|0|-1");
        assertEquals("是否确定取消发言", tap(1, false));
        // Clicks the dialog's positive button. The STOP must still name 1002, the member the
        // dialog was opened for, even though 1002 has left the list.
        members("1001", "1001|a|1|1|1", "1003|c|1|0|-1"); // 1002 is gone while the dialog is open
        ((ViewGroup) top.getChildAt(1)).getChildAt(0).performClick();
        waitFor(() -> sent.contains("SPEAKER\t3001\tSTOP\t1002"));
        assertEquals("是否确定删除", tap(1, true));
        // Position 1 now holds 1004, but the delete must still go to 1003, the member the dialog
        // was opened for.
        members("1001", "1001|a|1|1|1", "1004|d|1|0|-1", "1003|c|1|0|-1");
        ((ViewGroup) top.getChildAt(1)).getChildAt(0).performClick();
        waitFor(() -> sent.contains("DELETE\t3001\t1\t1003"));
    }
}
