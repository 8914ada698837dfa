/*
 * A plain Dialog whose window has no title bar, requested in the constructor before any content is
 * set.
 */
package bank.custom.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

public class ToastDialog extends Dialog {
    public ToastDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
}
