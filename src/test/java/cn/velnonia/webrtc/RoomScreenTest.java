package cn.velnonia.webrtc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import bank.app.AppState;
import bank.service.NetService;
import cn.velnonia.workgroup.BaseActivity;
import cn.velnonia.workgroupgaochun.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import rtc.base.client.peer.Participant;
import rtc.base.client.signal.SignalingClient;
import rtc.room.client.signaling.RoomListener;
import rtc.room.client.signaling.RoomNotification;
import rtc.room.client.signaling.RoomResponse;
import server.StubServer;

/** J4's signalling, signed in as 1001 (owner of room 3001 in stub-data.txt), and the keyboard rule. */
@RunWith(RobolectricTestRunner.class)
public class RoomScreenTest {
    Application app = RuntimeEnvironment.getApplication();
    StubServer server;
    ServiceController<NetService> service;
    ActivityController<WebRtcChatActivity> room;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start("stubs/server/stub-data.txt", 10038, 10039);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("serverHost", "127.0.0.1")
                .putString("userName", "zhangwei").putString("password", "zw123").putString("id", "1001").commit();
        AppState.getInstance().context = null;
        AppState.serviceStartPending = false;
        BaseActivity.activityStack.clear();
        NetService.sessionManager = null;
    }

    @After
    public void tearDown() {
        room.destroy();
        if (service != null) service.destroy();
        server.stop();
    }

    WebRtcChatActivity openRoom() {
        Intent intent = new Intent(app, WebRtcChatActivity.class).putExtra("roomUri", "ws://127.0.0.1:10039/room")
                .putExtra("roomId", "3001").putExtra("discussionId", "d1").putExtra("groupId", "2001");
        room = Robolectric.buildActivity(WebRtcChatActivity.class, intent).setup();
        return room.get();
    }

    @Test
    public void publishesOwnStreamSubscribesPublishedMemberAndDropsItWhenItLeaves() throws Exception {
        List<String> seen = new ArrayList<String>();
        SignalingClient phone = new SignalingClient("ws://127.0.0.1:10039/room", new RoomListener() {
            public void onNotification(RoomNotification n) {
                seen.add(n.method + " " + n.getParam("id"));
            }

            public void onResponse(RoomResponse r) {
                seen.add("answer " + r.values.get("sdpAnswer"));
            }
        });
        assertTrue(phone.connectBlocking());
        phone.joinRoom("1002", "3001");
        phone.sendPublishSdp("v=0\r\nm=video 9 UDP/TLS/RTP/SAVPF 100\r\na=mid:video\r\na=sendonly\r\n");
        PeerSessionTest.waitFor(() -> seen.contains("answer v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                + "m=video 9 UDP/TLS/RTP/SAVPF 100\r\na=mid:video\r\na=recvonly\r\n"));

        AppState.getInstance().registerActivity(Robolectric.buildActivity(Activity.class).get());
        service = Robolectric.buildService(NetService.class).create().startCommand(0, 0);
        PeerSessionTest.waitFor(() -> NetService.sessionManager != null && NetService.isConnected());
        WebRtcChatActivity activity = openRoom();
        assertFalse(shadowOf(app).getNextStartedService().getBooleanExtra("play", true));
        List<PeerSession> peers = activity.peers;
        PeerSessionTest.waitFor(() -> peers.size() == 3 && peers.get(1).mediaLevel == 1);
        assertEquals("connected", peers.get(0).streamState);
        assertEquals("connected", peers.get(1).streamState);
        assertTrue(peers.get(1).muted);
        assertEquals(Participant.Role.SELF, peers.get(0).role);
        assertEquals(0, peers.get(0).mediaLevel);
        assertEquals(1, peers.get(1).mediaLevel);
        assertTrue(activity.pendingPeers.isEmpty());
        assertTrue(seen.contains("participantJoined 1001") && seen.contains("participantPublished 1001"));

        new WebRtcChatActivity$5(activity).onNotification(new RoomNotification("participantLeft", new HashMap<String, Object>()));
        assertEquals("connected", peers.get(1).streamState);
        phone.closeBlocking();
        PeerSessionTest.waitFor(() -> peers.get(1).streamState.equals("left"));
        assertEquals(-1, peers.get(1).mediaLevel);
    }

    @Test
    public void keyboardOpensAndClosesPastAThirdOfTheScreen() {
        WebRtcChatActivity activity = openRoom();
        View pager = activity.findViewById(R.id.viewPager);
        WebRtcChatActivity$4 layout = new WebRtcChatActivity$4(activity);
        activity.screenHeight = 1800;
        layout.onLayoutChange(pager, 0, 0, 0, 1200, 0, 0, 0, 1800);
        layout.onLayoutChange(pager, 0, 0, 0, 1000, 0, 0, 0, 0);
        assertEquals(0, activity.keyboardHeight);
        layout.onLayoutChange(pager, 0, 0, 0, 1000, 0, 0, 0, 1800);
        assertEquals(800, activity.keyboardHeight);
        new WebRtcChatActivity$2(activity).onTouch(activity.inputField, null);
        assertEquals(View.GONE, pager.getVisibility());
        layout.onLayoutChange(pager, 0, 0, 0, 1600, 0, 0, 0, 1000);
        assertEquals(View.GONE, pager.getVisibility());
        layout.onLayoutChange(pager, 0, 0, 0, 1800, 0, 0, 0, 1000);
        assertEquals(800, activity.keyboardHeight);
        assertEquals(View.VISIBLE, pager.getVisibility());
    }
}
