/*
 * Returns a ConfirmDialog with confirm and cancel buttons, not in order-choosing mode; the caller
 * sets the listener and shows it.
 */
package bank.tools;

import android.content.Context;

import bank.custom.ui.ConfirmDialog;

public final class DialogFactory {
    public static ConfirmDialog createConfirmDialog(Context context, String message) {
        return new ConfirmDialog(context, message, true, false);
    }
}
