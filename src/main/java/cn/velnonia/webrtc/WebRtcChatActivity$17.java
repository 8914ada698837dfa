package cn.velnonia.webrtc;

final class WebRtcChatActivity$17 implements Runnable {
    final WebRtcChatActivity activity;

    WebRtcChatActivity$17(WebRtcChatActivity activity) {
        this.activity = activity;
    }

    /**
     * Sleeps in a loop, so it must not run on the main thread. Message 1 is sent only if the
     * socket connects; if destroyed first, it just exits.
     */
    @Override
    public final void run() {
        // poll once a second until the socket is up or the activity is gone
        for (;;)
        {
            if ((activity.webSocket.isConnected()) || (activity.destroyed)) {
                if (activity.webSocket.isConnected()) {
                    Logger.log("isWebSocketConnected");
                    activity.handler.sendMessage(activity.handler.obtainMessage(1));
                } else {
                    Logger.log("isWebSocketConnected false");
                }
                break;
            }
            Logger.log("isWebSocketConnected false");
            try
            {
                Thread.sleep(1000L);
            }
            catch (InterruptedException localInterruptedException)
            {
                // An interrupt does not stop polling; only the connected or destroyed flag ends
                // the loop.
                localInterruptedException.printStackTrace();
            }
        }
    }
}
