/*
 * Stands in for the room library's task that sets a client's remote description (an answer) on
 * its executor.
 */
package rtc.room.client.peer;

import org.webrtc.SessionDescription;

public final class PeerConnectionClient$2 implements Runnable {
    final PeerConnectionClient client;
    final SessionDescription description;

    public PeerConnectionClient$2(PeerConnectionClient client, SessionDescription description) {
        this.client = client;
        this.description = description;
    }

    @Override
    public final void run() {
        client.setRemoteDescription(description);
    }
}
