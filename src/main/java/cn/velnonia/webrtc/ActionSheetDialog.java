/*
 * Builds a dialog anchored to the bottom of the window, holding a column of tappable text rows
 * above a fixed cancel row. The constructor only stores the context. builder() must run first,
 * because it creates the dialog and the item container that cancelable, canceledOnTouchOutside,
 * addSheetItem and show all use. Each setter returns this so the calls chain and end in show().
 */
package cn.velnonia.webrtc;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 底部弹出的选项列表，最后一项为 取消
 */
public class ActionSheetDialog {
    private Context context;
    private Dialog dialog;
    private LinearLayout itemsLayout;

    public ActionSheetDialog(Context context) {
        this.context = context;
    }

    /**
     * Creates the dialog and a root column that holds the item container and then the cancel row,
     * so items added later always sit above cancel. Calling it again replaces the dialog and drops
     * the earlier items.
     */
    public ActionSheetDialog builder() {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        itemsLayout = new LinearLayout(context);
        itemsLayout.setOrientation(LinearLayout.VERTICAL);
        root.addView(itemsLayout);
        TextView cancel = itemView("取消", android.graphics.Color.BLACK);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        root.addView(cancel);
        dialog.setContentView(root);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        return this;
    }

    public ActionSheetDialog cancelable() {
        dialog.setCancelable(true);
        return this;
    }

    public ActionSheetDialog canceledOnTouchOutside() {
        dialog.setCanceledOnTouchOutside(true);
        return this;
    }

    /**
     * 选项按加入顺序排列，点击后关闭对话框，listener 收到该项的序号（从 0 起）
     */
    public ActionSheetDialog addSheetItem(String text, Color color, final OnItemClickListener listener) {
        // The index is the container's child count before this item is added, so the first item
        // gets 0 and the second gets 1. The cancel row lives outside this container and never
        // takes an index.
        final int index = itemsLayout.getChildCount();
        TextView item = itemView(text, color.value);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sheet is dismissed before the listener runs, so the listener sees the sheet
                // already closing.
                dialog.dismiss();
                listener.onClick(index);
            }
        });
        itemsLayout.addView(item);
        return this;
    }

    public void show() {
        dialog.show();
    }

    private TextView itemView(String text, int color) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(18);
        view.setGravity(Gravity.CENTER);
        view.setPadding(0, 32, 0, 32);
        return view;
    }

    public enum Color {
        Red(0xFFFD4A2E);

        final int value;

        Color(int value) {
            this.value = value;
        }
    }

    public interface OnItemClickListener {
        void onClick(int which);
    }
}
