package cn.velnonia.webrtc;

import android.view.View;

final class WebRtcChatActivity$4 implements View.OnLayoutChangeListener {
    final WebRtcChatActivity activity;

    WebRtcChatActivity$4(WebRtcChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onLayoutChange(View paramAnonymousView, int paramAnonymousInt1, int paramAnonymousInt2, int paramAnonymousInt3, int paramAnonymousInt4, int paramAnonymousInt5, int paramAnonymousInt6, int paramAnonymousInt7, int paramAnonymousInt8)
    {
        // a bottom shift of more than a third of the screen means the soft keyboard opened or closed
        int i = activity.screenHeight / 3;
        // Arguments 4 and 8 are new and old bottom; zero means not yet laid out. Example:
        // screenHeight 1800 gives threshold 600; bottom 1800→1000 records keyboardHeight 800.
        if ((paramAnonymousInt8 != 0) && (paramAnonymousInt4 != 0) && (paramAnonymousInt8 - paramAnonymousInt4 > i))
        {
            activity.keyboardHeight = paramAnonymousInt8 - paramAnonymousInt4;
            return;
        }
        // A bottom that grows past the threshold counts as the keyboard closing; keyboardHeight
        // keeps its last value.
        if ((paramAnonymousInt8 != 0) && (paramAnonymousInt4 != 0) && (paramAnonymousInt4 - paramAnonymousInt8 > i)) {
            WebRtcChatActivity.access$7300(activity);
        }
    }
}
