/*
 * Stands in for the room library's peer connection client: every client works on one shared
 * single-thread executor, so offers leave and answers and candidates are applied in the order
 * they were handed over.
 */
package rtc.room.client.peer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public abstract class PeerConnectionClient {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "peer-client");
        thread.setDaemon(true);
        return thread;
    });

    public final ExecutorService executor = EXECUTOR;

    // called on executor
    public abstract void setRemoteDescription(SessionDescription description);

    // called on executor
    public abstract void addRemoteIceCandidate(IceCandidate candidate);

    // sets a client's remote description (an answer) on its executor
    public static final class RemoteDescriptionTask implements Runnable {
        final PeerConnectionClient client;
        final SessionDescription description;

        public RemoteDescriptionTask(PeerConnectionClient client, SessionDescription description) {
            this.client = client;
            this.description = description;
        }

        @Override
        public final void run() {
            client.setRemoteDescription(description);
        }
    }

    // adds a remote ICE candidate to a client on its executor
    public static final class RemoteCandidateTask implements Runnable {
        final PeerConnectionClient client;
        final IceCandidate candidate;

        public RemoteCandidateTask(PeerConnectionClient client, IceCandidate candidate) {
            this.client = client;
            this.candidate = candidate;
        }

        @Override
        public final void run() {
            client.addRemoteIceCandidate(candidate);
        }
    }
}
