package cn.velnonia.webrtc;

import android.view.MotionEvent;
import android.view.View;

final class WebRtcChatActivity$2 implements View.OnTouchListener {
    final WebRtcChatActivity activity;

    WebRtcChatActivity$2(WebRtcChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View paramAnonymousView, MotionEvent paramAnonymousMotionEvent) {
        int height = activity.keyboardHeight;
        WebRtcChatActivity.access$7000(activity);
        // Returns false so the touch still reaches the view's own handling.
        return false;
    }
}
