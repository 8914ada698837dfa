package cn.velnonia.webrtc;

import android.view.MotionEvent;
import android.view.View;

import bank.tools.KeyboardTools;

final class WebRtcChatActivity$6 implements View.OnTouchListener {
    final WebRtcChatActivity activity;

    WebRtcChatActivity$6(WebRtcChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View paramAnonymousView, MotionEvent paramAnonymousMotionEvent) {
        // Hides the soft keyboard, then runs the step the layout listener uses on keyboard close;
        // returns false so the touch continues.
        KeyboardTools.hideKeyboard(activity.inputField, activity);
        WebRtcChatActivity.access$7300(activity);
        return false;
    }
}
