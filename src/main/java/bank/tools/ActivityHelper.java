/*
 * Holds the Context it is given at construction.
 */
package bank.tools;

import android.content.Context;

public final class ActivityHelper {
    private final Context context;

    public ActivityHelper(Context context) {
        this.context = context;
    }
}
