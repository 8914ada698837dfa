package cn.jpush.android.api;

import android.content.Context;

/**
 * Stand-in for the JPush push service's client library, which this build cannot have: the one
 * call the app makes does nothing.
 */
public final class JPushInterface {
    public static void onPause(Context context) {
    }
}
