/*
 * Wraps ProgressDialog; the two-argument constructor also stops the user from cancelling it.
 */
package bank.custom.ui;

import android.app.ProgressDialog;
import android.content.Context;

public class LoadingDialog extends ProgressDialog {
    public LoadingDialog(Context context) {
        super(context);
    }

    public LoadingDialog(Context context, byte style) {
        super(context);
        setCancelable(false);
    }
}
