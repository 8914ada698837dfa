/*
 * Hides the soft keyboard for the window that holds the given view. The view must be attached,
 * because its window token is what the input method manager matches.
 */
package bank.tools;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class KeyboardTools {
    public static void hideKeyboard(View view, Activity activity) {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
