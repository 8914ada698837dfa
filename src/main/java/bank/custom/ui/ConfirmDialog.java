/*
 * Builds a titleless dialog in code: a padded vertical layout with the message above a row of one
 * or two buttons. chooseOrder relabels the buttons for picking ascending or descending order and
 * always adds the second button, while showNegative alone adds a cancel button. Clicks only call
 * the public listener, which is read at click time and so can be set after construction; the
 * dialog does not dismiss itself.
 */
package bank.custom.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 确认对话框：确定/取消，或在升降序选择时为 升序/降序
 */
public class ConfirmDialog extends Dialog {
    public Listener listener;

    public ConfirmDialog(Context context, String message, boolean showNegative, boolean chooseOrder) {
        super(context);
        // requestWindowFeature has to come before setContentView, which this constructor calls
        // last.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(32, 32, 32, 32);
        TextView messageView = new TextView(context);
        messageView.setText(message);
        root.addView(messageView);
        LinearLayout buttons = new LinearLayout(context);
        Button positive = new Button(context);
        positive.setText(chooseOrder ? "升序" : "确定");
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, a click does nothing.
                if (listener != null) listener.onPositive();
            }
        });
        buttons.addView(positive);
        // Example: both flags false gives only the confirm button; chooseOrder true gives two
        // buttons whatever showNegative is.
        if (showNegative || chooseOrder) {
            Button negative = new Button(context);
            negative.setText(chooseOrder ? "降序" : "取消");
            negative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) listener.onNegative();
                }
            });
            buttons.addView(negative);
        }
        root.addView(buttons);
        setContentView(root);
    }

    public interface Listener {
        void onPositive();

        void onNegative();
    }
}
