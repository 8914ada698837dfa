/*
 * Tests PeerSession's signalling, layout and failure handling, either against a local RoomServer
 * or against a SignalingClient that only records calls. setUp stores id u1 in the default
 * preferences, hands VideoRendererGui a GLSurfaceView, and installs a main-looper handler that
 * records the what code of each message PeerSession posts. These codes are the tests' view of what
 * a session reported. One test runs a real offer and answer through the room server. The others
 * call setLayout and the PeerEvents callbacks directly, with no network.
 */
package cn.velnonia.webrtc;

import static cn.velnonia.workgroup.NetJobsTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import bank.app.AppState;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;
import org.webrtc.VideoRendererGui;

import rtc.base.client.peer.PeerClient;
import rtc.base.client.signal.SignalingClient;
import rtc.room.client.peer.PeerConnectionClient.RemoteCandidateTask;
import rtc.room.client.peer.PeerConnectionClient.RemoteDescriptionTask;
import rtc.room.client.signaling.RoomListener;
import rtc.room.client.signaling.RoomNotification;
import rtc.room.client.signaling.RoomResponse;
import server.RoomServer;

@RunWith(RobolectricTestRunner.class)
public class PeerSessionTest {
    Context app;
    /**
     * Filled on the main looper, so a test must idle that looper or poll before reading it.
     */
    List<Integer> messages = new ArrayList<Integer>();
    Handler handler;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The stored id u1 matches the user id given to sessions built as u1 below.
        AppState.prefs = PreferenceManager.getDefaultSharedPreferences(app);
        AppState.prefs.edit().putString("id", "u1").commit();
        // Runs before any PeerSession is constructed in the tests.
        VideoRendererGui.setView(new GLSurfaceView(app), null);
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.what);
            }
        };
    }

    @Test
    public void ownStreamIsPublishedAnsweredAndConnected() throws Exception {
        // Port 0 lets the system pick a free port; getPort reports it for the signalling URL.
        RoomServer server = new RoomServer(new InetSocketAddress("127.0.0.1", 0));
        server.start();
        // A one-element array lets the listener reach the session, which is only created after the
        // client. The listener fires only after joinRoom and createOffer, by which time self[0] is
        // set.
        PeerSession[] self = new PeerSession[1];
        SignalingClient signaling = new SignalingClient("ws://127.0.0.1:" + server.getPort() + "/room", new RoomListener() {
            public void onNotification(RoomNotification n) {
                // Every notification is treated as a remote ICE candidate and queued on the
                // client's own executor.
                PeerClient client = self[0].peerConnection;
                client.executor.execute(new RemoteCandidateTask(client, new IceCandidate((String) n.getParam("sdpMid"),
                        (Integer) n.getParam("sdpMLineIndex"), (String) n.getParam("candidate"))));
            }

            public void onResponse(RoomResponse r) {
                PeerClient client = self[0].peerConnection;
                // Only responses that carry sdpAnswer are applied, as the remote answer; other
                // responses are dropped.
                if (r.values.containsKey("sdpAnswer")) {
                    client.executor.execute(new RemoteDescriptionTask(client,
                            new SessionDescription(SessionDescription.Type.ANSWER, (String) r.values.get("sdpAnswer"))));
                }
            }
        });
        try {
            assertTrue(signaling.connectBlocking());
            self[0] = new PeerSession(app, "u1", false, "u1", true, true, "-1", true, signaling, handler);
            // The PeerClient is built and assigned by hand. PeerEvents routes its callbacks back
            // to this session.
            self[0].peerConnection = new PeerClient(PeerSession.getIceServers(), true, true, new PeerSession.PeerEvents(self[0]));
            signaling.joinRoom("u1", "r1");
            self[0].peerConnection.createOffer();
            // Waits until the handler has seen what code 10, then checks the session state and
            // that the server recorded u1 in room r1.
            waitFor(() -> messages.contains(10));
            assertEquals("connected", self[0].streamState);
            assertTrue(server.isJoined("r1", "u1"));
        } finally {
            // Runs in finally so the socket is closed and the port freed even when an assertion
            // fails.
            signaling.closeBlocking();
            server.stop();
        }
    }

    @Test
    public void setLayoutGivesQuadrantsAndFullScreenWithoutKeepingIt() throws Exception {
        PeerSession peer = new PeerSession(app, "u2", false, "u2", true, true, "-1", true, null, handler);
        // layoutInPercentage is private to the renderer's class; it holds the area as a Rect in
        // percent of the view.
        Field area = peer.renderer.getClass().getDeclaredField("layoutInPercentage");
        area.setAccessible(true);
        int[][] areas = {{0, 0, 0, 0}, {0, 0, 50, 50}, {50, 0, 100, 50}, {0, 50, 50, 100}, {50, 50, 100, 100}, {0, 0, 100, 100}};
        // level + 1 indexes areas. -1 gives an empty rect, 0 to 3 the four quarters, and 4 the
        // whole view. For example, level 2 gives left 0, top 50, right 50, bottom 100, the
        // bottom-left quarter.
        for (int level = -1; level <= 4; level++) {
            peer.setLayout(level);
            int[] a = areas[level + 1];
            assertEquals(new Rect(a[0], a[1], a[2], a[3]), area.get(peer.renderer));
        }
        // After level 4, mediaLevel still holds 3: the full-screen area reaches the renderer but
        // is not recorded as the level.
        assertEquals(3, peer.mediaLevel);
    }

    @Test
    public void failureIsIgnoredWhenUnpublishedOrLeft() {
        PeerSession peer = new PeerSession(app, "u2", false, "u2", true, true, "-1", true, null, handler);
        PeerSession.PeerEvents events = new PeerSession.PeerEvents(peer);
        // connected comes last, so failed stays false through the two ignored states and only the
        // last call sets it.
        for (String state : new String[]{"unpublished", "left", "connected"}) {
            peer.streamState = state;
            events.onFailed();
            assertEquals(state.equals("connected"), peer.failed);
        }
        // Idling delivers the posted messages. A single code 9 shows that only the connected
        // failure was reported.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(9), messages);
    }

    @Test
    public void selfPublishesOtherSubscribesToWebcamAndIndexGoesAsText() {
        List<String> sent = new ArrayList<String>();
        // The three overrides record calls instead of sending them; this client is never
        // connected.
        SignalingClient recorder = new SignalingClient("ws://127.0.0.1:1/room", null) {
            public void sendPublishSdp(String sdp) {
                sent.add("publish " + sdp);
            }

            public void sendSubscribeSdp(String sender, String sdp) {
                sent.add("subscribe " + sender + " " + sdp);
            }

            public void sendCandidate(String endpoint, String candidate, String mid, String index) {
                sent.add(endpoint + " " + candidate + " " + mid + " " + index);
            }
        };
        PeerSession self = new PeerSession(app, "u1", false, "u1", true, true, "-1", true, recorder, handler);
        PeerSession other = new PeerSession(app, "u2", false, "u2", true, true, "-1", true, recorder, handler);
        SessionDescription offer = new SessionDescription(SessionDescription.Type.OFFER, "v=0");
        // The same offer goes through both sessions. The u1 session publishes it, and the u2
        // session subscribes to u2_webcam with it. The candidate's line index 1 reaches
        // sendCandidate as the text "1", after endpoint u2, candidate c and mid video.
        new PeerSession.PeerEvents(self).onLocalDescription(offer);
        new PeerSession.PeerEvents(other).onLocalDescription(offer);
        new PeerSession.PeerEvents(other).onIceCandidate(new IceCandidate("video", 1, "c"));
        assertEquals(Arrays.asList("publish v=0", "subscribe u2_webcam v=0", "u2 c video 1"), sent);
    }
}
