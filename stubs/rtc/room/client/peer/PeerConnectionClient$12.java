/*
 * Stands in for the room library's task that adds a remote ICE candidate to a client on its
 * executor.
 */
package rtc.room.client.peer;

import org.webrtc.IceCandidate;

public final class PeerConnectionClient$12 implements Runnable {
    final PeerConnectionClient client;
    final IceCandidate candidate;

    public PeerConnectionClient$12(PeerConnectionClient client, IceCandidate candidate) {
        this.client = client;
        this.candidate = candidate;
    }

    @Override
    public final void run() {
        client.addRemoteIceCandidate(candidate);
    }
}
