/*
 * Wraps one WebRTC stream, either the local user's own or a remote participant's, together with
 * its on-screen renderer and the callbacks that feed signaling. The constructor sets the role by
 * comparing the stream id with the id stored in the app preferences. That role then selects the
 * renderer's final flag, the flag setLayout passes again, and whether a local SDP goes out as a
 * publish or a subscribe. PeerEvents turns connection callbacks into signaling calls and handler
 * messages, updating streamState and failed; onFailed reads streamState to decide whether to
 * report. Media toggles are stored on the session and forwarded only once peerConnection has been
 * assigned.
 */
package cn.velnonia.webrtc;

import android.content.Context;
import android.os.Handler;

import bank.app.AppState;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;

import rtc.base.client.peer.Participant;
import rtc.base.client.peer.PeerClient;
import rtc.base.client.signal.SignalingClient;

public final class PeerSession {
    /**
     * Null until assigned from outside this class; setVideoEnabled and setAudioEnabled check it
     * before forwarding a toggle.
     */
    PeerClient peerConnection;
    Context context;
    String streamId;
    boolean hasDataChannel;
    String streamLabel;
    boolean videoEnabled;
    boolean audioEnabled;
    String speakerOrder;
    boolean failed;
    boolean joined;
    SignalingClient signalingSender;
    Handler eventHandler;
    private String selfId;
    Participant.Role role;
    PeerClient.DataChannelHandler dataChannel;
    PeerClient.Events observer;
    PeerClient.SdpHandler sdpObserver;
    boolean started = false;
    /**
     * Starts as "unpublished"; PeerEvents sets "connected" or "failed", and onFailed also checks
     * for "left".
     */
    String streamState = "unpublished";
    VideoRenderer.Callbacks renderer;
    /**
     * Last layout level other than full screen, or -1 before setLayout is first called, so a
     * caller can restore the quadrant after leaving level 4.
     */
    int mediaLevel = -1;

    public PeerSession(Context context, String streamId, boolean hasDataChannel, String streamLabel, boolean videoEnabled, boolean audioEnabled, String speakerOrder, boolean joined, SignalingClient signalingSender, Handler handler) {
        this.context = context;
        this.streamId = streamId;
        this.hasDataChannel = hasDataChannel;
        this.streamLabel = streamLabel;
        this.videoEnabled = videoEnabled;
        this.audioEnabled = audioEnabled;
        this.speakerOrder = speakerOrder;
        this.failed = false;
        this.joined = joined;
        this.signalingSender = signalingSender;
        this.eventHandler = handler;
        // The stored user id is compared with the stream id to decide whether this session carries
        // the local stream.
        this.selfId = AppState.prefs.getString("id","");

        if (streamId.equals(this.selfId)) {
            this.role = Participant.Role.SELF;
            // The renderer starts with zero position and size, so it stays invisible until
            // setLayout places it. The last flag is true only for the local stream.
            this.renderer = VideoRendererGui.create(0, 0, 0, 0,
                    RendererCommon.ScalingType.SCALE_ASPECT_BALANCED, true);
        } else {
            this.role = Participant.Role.OTHER;
            this.renderer = VideoRendererGui.create(0, 0, 0, 0,
                    RendererCommon.ScalingType.SCALE_ASPECT_BALANCED, false);
        }
    }

    // Places the renderer in a screen quadrant (0-3) or full screen (4); level 4 is not remembered.
    public final void setLayout(int level) {
        int x = 0;
        int y = 0;
        int width = 0;
        int height = 0;
        if (level != 4) {
            mediaLevel = level;
        }

        // Coordinates and sizes are percentages of the render surface. For example, level 3 gives
        // x=50, y=50, width=50, height=50, the bottom-right quarter. A level outside -1..4 matches
        // no case and leaves all four values at 0, which hides the view, yet mediaLevel still
        // records that level.
        switch (level) {
            case -1:
                x = 0;
                y = 0;
                width = 0;
                height = 0;
                break;
            case 0:
                x = 0;
                y = 0;
                width = 50;
                height = 50;
                break;
            case 1:
                x = 50;
                y = 0;
                width = 50;
                height = 50;
                break;
            case 2:
                x = 0;
                y = 50;
                width = 50;
                height = 50;
                break;
            case 3:
                x = 50;
                y = 50;
                width = 50;
                height = 50;
                break;
            case 4:
                x = 0;
                y = 0;
                width = 100;
                height = 100;
                break;
        }
        // A role that is neither SELF nor OTHER leaves the renderer where it was.
        if (role.equals(Participant.Role.SELF)) {
            VideoRendererGui.update(renderer, x, y, width, height, RendererCommon.ScalingType.SCALE_ASPECT_BALANCED, true);
        } else if (role.equals(Participant.Role.OTHER))
            VideoRendererGui.update(renderer, x, y, width, height, RendererCommon.ScalingType.SCALE_ASPECT_BALANCED, false);
    }


    /**
     * Builds a new list on each call; every entry is a STUN URI with no credentials, and none is a
     * TURN relay.
     */
    public static List<PeerConnection.IceServer> getIceServers() {
        List<PeerConnection.IceServer> iceServers =
                new ArrayList<PeerConnection.IceServer>();
        iceServers.add(new PeerConnection.IceServer("stun:203.0.113.10:3478"));

        iceServers.add(new PeerConnection.IceServer("stun:stun.voipbuster.com"));
        iceServers.add(new PeerConnection.IceServer("stun:stun.wirlab.net"));
        iceServers.add(new PeerConnection.IceServer("stun:stun.ideasip.com"));
        iceServers.add(new PeerConnection.IceServer("stun:stun.iptel.org"));
        iceServers.add(new PeerConnection.IceServer("stun:stun.schlund.de"));
        iceServers.add(new PeerConnection.IceServer("stun:numb.viagenie.ca"));
        iceServers.add(new PeerConnection.IceServer("stun:stun.voxgratia.org"));
        iceServers.add(new PeerConnection.IceServer("stun:stun.ekiga.net"));
        iceServers.add(new PeerConnection.IceServer("stun:stun.voipstunt.com"));
        iceServers.add(new PeerConnection.IceServer("stun:stun.voipstunt.com"));

        return iceServers;
    }

    /**
     * The flag is stored even before a connection exists, so it holds the requested state until
     * peerConnection is assigned.
     */
    public final void setVideoEnabled(boolean enabled) {
        this.videoEnabled = enabled;
        if (peerConnection != null)
            peerConnection.setVideoEnabled(enabled);
    }

    /**
     * Same pattern as setVideoEnabled, applied to the audio track.
     */
    public final void setAudioEnabled(boolean enabled) {
        this.audioEnabled = enabled;
        if (peerConnection != null)
            peerConnection.setAudioEnabled(enabled);
    }

    /**
     * Connection observer bound to one session; each callback reads or writes that session's
     * fields.
     */
    static final class PeerEvents implements PeerClient.Events {
        final PeerSession peerSession;

        PeerEvents(PeerSession peerSession) {
            this.peerSession = peerSession;
        }

        @Override
        public final void onIceCandidate(IceCandidate candidate) {
            Logger.log("onIceCandidate:" + candidate.toString());
            Logger.log("onIceCandidate:detail1:" + candidate.sdp + "," + candidate.sdpMid + "," + candidate.sdpMLineIndex);
            // The candidate is tagged with this session's streamId, and its integer m-line index
            // is converted to a string for the signaling call.
            this.peerSession.signalingSender.sendCandidate(this.peerSession.streamId, candidate.sdp, candidate.sdpMid,
                    String.valueOf(candidate.sdpMLineIndex));
        }

        @Override
        public final void onLocalDescription(SessionDescription localDescription) {
            Logger.log("onLocalDescription1:" + localDescription.description);
            Logger.log(this.peerSession.role.toString());
            // For the local user the SDP is sent as publish SDP. For a remote stream it is sent as
            // a subscribe for streamId with "_webcam" appended, so stream "42" subscribes as
            // "42_webcam".
            if (this.peerSession.role.equals(Participant.Role.SELF)) {
                this.peerSession.signalingSender.sendPublishSdp(localDescription.description);
            } else if (this.peerSession.role.equals(Participant.Role.OTHER)) {
                Logger.log(this.peerSession.role.toString());
                this.peerSession.signalingSender.sendSubscribeSdp(this.peerSession.streamId + "_webcam", localDescription.description);
            }
        }

        @Override
        public final void onConnected() {
            // Clearing failed here resets the flag when a connection succeeds after an earlier
            // failure, before message 10 is posted.
            this.peerSession.streamState = "connected";
            this.peerSession.failed = false;
            this.peerSession.eventHandler.sendMessage(this.peerSession.eventHandler.obtainMessage(10));
        }

        @Override
        public final void onFailed() {
            // A failure is ignored while the stream is "unpublished" or after it is "left". Otherwise
            // it sets failed and posts message 9.
            if (!this.peerSession.streamState.equals("left") && !this.peerSession.streamState.equals("unpublished")) {
                this.peerSession.streamState = "failed";
                this.peerSession.failed = true;
                this.peerSession.eventHandler.sendMessage(this.peerSession.eventHandler.obtainMessage(9));
            }
        }

        @Override
        public final void onDisconnected() {
        }
    }

    /**
     * Renderer callback that only logs each frame's toString and draws nothing.
     */
    static final class FrameLogger implements VideoRenderer.Callbacks {
        final PeerSession peerSession;

        FrameLogger(PeerSession peerSession) {
            this.peerSession = peerSession;
        }

        @Override
        public final void renderFrame(VideoRenderer.I420Frame frame) {
            Logger.log(frame.toString());
        }
    }
}
