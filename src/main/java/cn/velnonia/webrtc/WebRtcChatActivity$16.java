package cn.velnonia.webrtc;

import android.view.View;
import android.widget.AdapterView;

import bank.custom.ui.ConfirmDialog;

final class WebRtcChatActivity$16 implements AdapterView.OnItemLongClickListener {
    final WebRtcChatActivity activity;

    WebRtcChatActivity$16(WebRtcChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onItemLongClick(AdapterView<?> paramAnonymousAdapterView, View paramAnonymousView, final int paramAnonymousInt, long paramAnonymousLong)
    {
        // Only items of view type 1 offer deletion. The long press returns true for every item, so
        // no click follows it.
        if (activity.messageAdapter.getItemViewType(paramAnonymousInt) == 1)
        {
            // The member ID is taken at the long press, so a change to the list meanwhile can't
            // redirect the delete.
            final String memberId = activity.messageAdapter.getMemberId(paramAnonymousInt);
            final ConfirmDialog confirmDialog = new ConfirmDialog(activity, "是否确定删除", true, false);
            confirmDialog.show();
            confirmDialog.listener = new ConfirmDialog.Listener()
            {
                @Override
                public final void onPositive()
                {
                    activity.new DeleteMemberTask().execute(new String[] { "1", memberId });
                    confirmDialog.dismiss();
                }

                @Override
                public final void onNegative()
                {
                    confirmDialog.dismiss();
                }
            };
        }
        return true;
    }
}
