package cn.velnonia.webrtc;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import bank.custom.ui.ConfirmDialog;

/**
 * Click handler for the member grid. Any position other than the "add" cell indexes peers
 * directly, so peers must stay in the same order as the adapter's items.
 */
final class WebRtcChatActivity$15 implements AdapterView.OnItemClickListener {
    final WebRtcChatActivity activity;

    WebRtcChatActivity$15(WebRtcChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> paramAnonymousAdapterView, View paramAnonymousView, final int paramAnonymousInt,
                                  long paramAnonymousLong) {
        String.valueOf(1 + activity.messageAdapter.items.size());
        // the cell after the last member is the "add member" button
        boolean flag;
        // The "add" cell exists only when showAdd is set; without it, a position equal to the item
        // count is never treated as "add".
        if ((paramAnonymousInt == activity.messageAdapter.items.size()) && (activity.messageAdapter.showAdd)) {
            flag = true;
        } else {
            flag = false;
        }
        if (flag) {
            // Started with request code 0, so the picker's result comes back through the
            // activity's onActivityResult.
            Intent i = new Intent(activity, SelectWebRtcMemberActivity.class);
            i.putExtra("memberIdsAdded", activity.memberIdsAdded);
            i.putExtra("groupId", activity.groupId);
            i.putExtra("roomId", activity.roomId);
            activity.startActivityForResult(i, 0);
        } else if (activity.ownerId.equals(activity.selfId)) {
            // the stream is taken when the dialog opens, so a change to peers meanwhile can't redirect it
            final String streamId = ((PeerSession)activity.peers.get(paramAnonymousInt)).streamId;
            new StringBuilder().append(((PeerSession)activity.peers.get(paramAnonymousInt)).streamId).append(" ").append(String.valueOf(((PeerSession)activity.peers.get(paramAnonymousInt)).videoEnabled));
            // Muted peers get speaker commands: stop if video is on, reorder if it is off. Unmuted
            // peers get a resend-invite sheet instead.
            if (((PeerSession)activity.peers.get(paramAnonymousInt)).muted) {
                if (((PeerSession)activity.peers.get(paramAnonymousInt)).videoEnabled) {
                    // The owner's own cell never gets the stop dialog.
                    if (!((PeerSession)activity.peers.get(paramAnonymousInt)).streamId.equals(activity.selfId)) {
                        final ConfirmDialog confirmDialog = new ConfirmDialog(activity, "是否确定取消发言", true, false);
                        confirmDialog.show();
                        confirmDialog.listener = new ConfirmDialog.Listener() {
                            @Override
                            public final void onPositive() {
                                confirmDialog.dismiss();
                                activity.new SpeakerControlTask().execute(new String[]{"STOP", streamId});
                            }

                            @Override
                            public final void onNegative() {
                                confirmDialog.dismiss();
                            }
                        };
                    }
                } else if ((!"-1".equals(((PeerSession)activity.peers.get(paramAnonymousInt)).peerKey)) && (!activity.messageAdapter.isOrderFixed())) {
                    // A peer with key "1" can only move DOWN, and the last in order only UP.
                    // Anyone else is offered both.
                    if ("1".equals(((PeerSession)activity.peers.get(paramAnonymousInt)).peerKey)) {
                        final ConfirmDialog confirmDialog = new ConfirmDialog(activity, "是否确定降序", true, false);
                        confirmDialog.show();
                        confirmDialog.listener = new ConfirmDialog.Listener() {
                            @Override
                            public final void onPositive() {
                                confirmDialog.dismiss();
                                activity.new SpeakerControlTask().execute(new String[]{"DOWN", streamId});
                            }

                            @Override
                            public final void onNegative() {
                                confirmDialog.dismiss();
                            }
                        };
                    } else if (activity.messageAdapter.isLastInOrder(paramAnonymousInt)) {
                        final ConfirmDialog confirmDialog = new ConfirmDialog(activity, "是否确定升序", true, false);
                        confirmDialog.show();
                        confirmDialog.listener = new ConfirmDialog.Listener() {
                            @Override
                            public final void onPositive() {
                                confirmDialog.dismiss();
                                activity.new SpeakerControlTask().execute(new String[]{"UP", streamId});
                            }

                            @Override
                            public final void onNegative() {
                                confirmDialog.dismiss();
                            }
                        };
                    } else {
                        // Both buttons send a command here: positive sends UP and negative sends
                        // DOWN, so there is no button that does nothing.
                        final ConfirmDialog confirmDialog = new ConfirmDialog(activity, "请选择升序或降序", true, true);
                        confirmDialog.show();
                        confirmDialog.listener = new ConfirmDialog.Listener() {
                            @Override
                            public final void onPositive() {
                                confirmDialog.dismiss();
                                activity.new SpeakerControlTask().execute(new String[]{"UP", streamId});
                            }

                            @Override
                            public final void onNegative() {
                                confirmDialog.dismiss();
                                activity.new SpeakerControlTask().execute(new String[]{"DOWN", streamId});
                            }
                        };
                    }
                }
            }
            else {
                // selectedMemberId is set before the sheet opens; ResendInviteTask itself is
                // started with no arguments.
                activity.selectedMemberId = activity.messageAdapter.getMemberId(paramAnonymousInt);
                new ActionSheetDialog(activity).builder().cancelable().canceledOnTouchOutside().addSheetItem("再次发送邀请", ActionSheetDialog.Color.Red, new ActionSheetDialog.OnItemClickListener() {
                    @Override
                    public final void onClick(int paramAnonymous2Int) {
                        activity.new ResendInviteTask().execute(new String[0]);
                    }

                }).show();
            }
        }
    }
}
