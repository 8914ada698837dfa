package cn.velnonia.webrtc;

import org.webrtc.VideoRenderer;

final class PeerSession$2 implements VideoRenderer.Callbacks {
    final PeerSession peerSession;

    PeerSession$2(PeerSession peerSession) {
        this.peerSession = peerSession;
    }

    @Override
    public final void renderFrame(VideoRenderer.I420Frame frame) {
        // Each frame is logged and nothing else is done with it.
        Logger.log(frame.toString());
    }
}
