/*
 * Stands in for the WebRTC media engine (a device; its native library cannot load here). The offer
 * is SDP text with an audio and a video line whose direction follows the flags; after it, one host
 * candidate on 127.0.0.1 is reported. An answer whose media lines equal the offer's connects the
 * client once a remote candidate has arrived too; any other answer fails it. Only libjingle's value
 * classes are used, never PeerConnectionFactory.
 */
package rtc.base.client.peer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import rtc.room.client.peer.PeerConnectionClient;

public class PeerClient extends PeerConnectionClient {
    public interface Events {
        void onIceCandidate(IceCandidate candidate);

        void onLocalDescription(SessionDescription description);

        void onConnected();

        void onFailed();

        void onDisconnected();
    }

    public interface SdpHandler extends SdpObserver {
    }

    public interface DataChannelHandler extends DataChannel.Observer {
    }

    private static final AtomicInteger COUNT = new AtomicInteger();

    private final int number = COUNT.incrementAndGet();
    private final List<PeerConnection.IceServer> iceServers;
    private final Events events;
    private volatile boolean videoEnabled;
    private volatile boolean audioEnabled;
    private SessionDescription localDescription;
    private boolean answered;
    private boolean remoteCandidate;
    private boolean connected;
    private boolean closed;

    public PeerClient(List<PeerConnection.IceServer> iceServers, boolean videoEnabled, boolean audioEnabled, Events events) {
        this.iceServers = iceServers;
        this.videoEnabled = videoEnabled;
        this.audioEnabled = audioEnabled;
        this.events = events;
    }

    public void setVideoEnabled(boolean enabled) {
        videoEnabled = enabled;
    }

    public void setAudioEnabled(boolean enabled) {
        audioEnabled = enabled;
    }

    public void createOffer() {
        executor.execute(() -> {
            if (closed) {
                return;
            }
            String sdp = "v=0\r\no=- " + number + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                    + media("audio", "111 opus/48000/2", audioEnabled)
                    + media("video", "100 VP8/90000", videoEnabled);
            localDescription = new SessionDescription(SessionDescription.Type.OFFER, sdp);
            events.onLocalDescription(localDescription);
            // gathering: the one host address of a loopback-only device; the STUN servers give nothing more
            events.onIceCandidate(new IceCandidate("audio", 0,
                    "candidate:1 1 udp 2130706431 127.0.0.1 " + (50000 + number) + " typ host"));
        });
    }

    private static String media(String kind, String format, boolean enabled) {
        return "m=" + kind + " 9 UDP/TLS/RTP/SAVPF " + format.split(" ")[0] + "\r\n"
                + "a=mid:" + kind + "\r\n" + (enabled ? "a=sendrecv" : "a=inactive") + "\r\n"
                + "a=rtpmap:" + format + "\r\n";
    }

    private static List<String> mediaLines(String sdp) {
        List<String> lines = new ArrayList<String>();
        for (String line : sdp.split("\r\n")) {
            if (line.startsWith("m=")) {
                lines.add(line);
            }
        }
        return lines;
    }

    @Override
    public void setRemoteDescription(SessionDescription description) {
        if (closed) {
            return;
        }
        if (localDescription == null || description.type != SessionDescription.Type.ANSWER
                || !mediaLines(description.description).equals(mediaLines(localDescription.description))) {
            events.onFailed();
            return;
        }
        answered = true;
        checkConnected();
    }

    @Override
    public void addRemoteIceCandidate(IceCandidate candidate) {
        if (closed) {
            return;
        }
        remoteCandidate = true;
        checkConnected();
    }

    private void checkConnected() {
        if (answered && remoteCandidate && !connected) {
            connected = true;
            events.onConnected();
        }
    }

    public void close() {
        executor.execute(() -> {
            closed = true;
            if (connected) {
                connected = false;
                events.onDisconnected();
            }
        });
    }
}
