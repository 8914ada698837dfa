package cn.velnonia.webrtc;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

import rtc.base.client.peer.Participant;
import rtc.base.client.peer.PeerClient;

/**
 * Handles peer client callbacks for one PeerSession. Candidates and SDP go out through that
 * session's signalingSender, keyed by its streamId.
 */
final class PeerSession$1 implements PeerClient.Events {
    final PeerSession peerSession;

    PeerSession$1(PeerSession peerSession) {
        this.peerSession = peerSession;
    }

    @Override
    public final void onIceCandidate(IceCandidate candidate) {
        Logger.log("onIceCandidate:" + candidate.toString());
        Logger.log("onIceCandidate:detail1:" + candidate.sdp + "," + candidate.sdpMid + "," + candidate.sdpMLineIndex);
        String peerId = this.peerSession.streamId;
        String sdp = candidate.sdp;
        String sdpMid = candidate.sdpMid;
        // sdpMLineIndex is sent as a decimal string, so 0 becomes "0".
        String lineIndex = String.valueOf(candidate.sdpMLineIndex);
        this.peerSession.signalingSender.sendCandidate(peerId, sdp, sdpMid, lineIndex);
    }

    @Override
    public final void onLocalDescription(SessionDescription localDescription) {
        Logger.log("onLocalDescription1:" + localDescription.description);
        Logger.log(this.peerSession.role.toString());
        // SELF sends its local SDP as a publish. OTHER subscribes to streamId plus "_webcam", so
        // "42" becomes "42_webcam".
        if (this.peerSession.role.equals(Participant.Role.SELF)) {
            this.peerSession.signalingSender.sendPublishSdp(localDescription.description);
        } else if (this.peerSession.role.equals(Participant.Role.OTHER)) {
            Logger.log(this.peerSession.role.toString());
            this.peerSession.signalingSender.sendSubscribeSdp(this.peerSession.streamId + "_webcam", localDescription.description);
        }
    }

    @Override
    public final void onConnected() {
        this.peerSession.streamState = "connected";
        this.peerSession.failed = false;
        // Connecting clears failed and posts message 10 to eventHandler.
        this.peerSession.eventHandler.sendMessage(this.peerSession.eventHandler.obtainMessage(10));
    }

    @Override
    public final void onFailed() {
        // A failure is ignored while the stream is "unpublished" or after it is "left". Only then
        // does it set failed and post message 9.
        if (!this.peerSession.streamState.equals("left") && !this.peerSession.streamState.equals("unpublished")) {
            this.peerSession.streamState = "gp_failed";
            this.peerSession.failed = true;
            this.peerSession.eventHandler.sendMessage(this.peerSession.eventHandler.obtainMessage(9));
        }
    }

    @Override
    public final void onDisconnected() {
        if (this.peerSession.streamState.equals("unpublished") || this.peerSession.streamState.equals("left")) {
        }
    }
}
