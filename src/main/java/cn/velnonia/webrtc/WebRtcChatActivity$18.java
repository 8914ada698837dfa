package cn.velnonia.webrtc;

final class WebRtcChatActivity$18 implements Runnable {
    final WebRtcChatActivity activity;

    WebRtcChatActivity$18(WebRtcChatActivity activity) {
        this.activity = activity;
    }

    /**
     * Does nothing; running or posting it has no effect.
     */
    @Override
    public final void run() {
    }
}
