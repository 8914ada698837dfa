package cn.velnonia.webrtc;

import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import bank.app.AppState;
import bank.service.NetService;
import bank.service.VideoMeetingMusicService;

import cn.velnonia.workgroup.BaseActivity;
import cn.velnonia.workgroupgaochun.R;

import java.util.ArrayList;
import java.util.LinkedList;

import org.webrtc.VideoRendererGui;

import rtc.base.client.peer.PeerClient;
import rtc.base.client.signal.SignalingClient;

/**
 * 视频会议室：视频页与成员页，经房间服务器发布自己的视频并订阅其他成员的视频
 */
public class WebRtcChatActivity extends BaseActivity {
    int keyboardHeight;
    int screenHeight;
    ArrayList<View> pages = new ArrayList<View>();
    // one per member, in the order of the member grid
    ArrayList<PeerSession> peers = new ArrayList<PeerSession>();
    // peers waiting for an answer, the head's offer is the one outstanding
    LinkedList<PeerSession> pendingPeers = new LinkedList<PeerSession>();
    boolean sdpPending = false;
    MemberAdapter messageAdapter;
    ArrayList<String> memberIdsAdded = new ArrayList<String>();
    String groupId;
    String roomId;
    String roomUri;
    String discussionId;
    String ownerId = "";
    String selfId;
    String selectedMemberId;
    EditText inputField;
    SignalingClient webSocket;
    boolean destroyed = false;
    Handler handler;
    private ViewPager viewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gp_activity_webrtc_chat);
        roomUri = getIntent().getStringExtra("roomUri");
        roomId = getIntent().getStringExtra("roomId");
        discussionId = getIntent().getStringExtra("discussionId");
        groupId = getIntent().getStringExtra("groupId");
        selfId = AppState.prefs.getString("id", "");
        screenHeight = getResources().getDisplayMetrics().heightPixels;

        // 进入会议室后停止铃声
        Intent ring = new Intent(this, VideoMeetingMusicService.class);
        ring.putExtra("play", false);
        startService(ring);

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        // 连接成功：加入房间(请求0)并发布自己的视频；界面已关闭则不再加入
                        if (destroyed) {
                            break;
                        }
                        webSocket.joinRoom(selfId, roomId);
                        for (PeerSession peer : peers) {
                            if (peer.streamId.equals(selfId)) {
                                access$4900(WebRtcChatActivity.this, peer);
                            }
                        }
                        break;
                    case 9:
                        showToast("视频连接失败");
                        break;
                    case 10:
                        // 已连接的视频依次放入四个区域
                        int level = 0;
                        for (PeerSession peer : peers) {
                            if (peer.streamState.equals("connected") && level < 4) {
                                peer.setLayout(level++);
                            }
                        }
                        makeNextOffer();
                        break;
                }
            }
        };

        findViewById(R.id.rootLayout).addOnLayoutChangeListener(new WebRtcChatActivity$4(this));
        inputField = (EditText) findViewById(R.id.inputField);
        inputField.setOnTouchListener(new WebRtcChatActivity$2(this));
        GLSurfaceView videoView = (GLSurfaceView) getLayoutInflater().inflate(R.layout.gp_webrtc_video_page, null);
        GridView memberGrid = (GridView) getLayoutInflater().inflate(R.layout.gp_webrtc_member_page, null);
        messageAdapter = new MemberAdapter();
        memberGrid.setAdapter(messageAdapter);
        memberGrid.setOnItemClickListener(new WebRtcChatActivity$15(this));
        memberGrid.setOnItemLongClickListener(new WebRtcChatActivity$16(this));
        pages.add(videoView);
        pages.add(memberGrid);
        for (View page : pages) {
            page.setOnTouchListener(new WebRtcChatActivity$6(this));
        }
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(new WebRtcChatActivity$3(this));
        VideoRendererGui.setView(videoView, new WebRtcChatActivity$18(this));

        // the socket connects once the members are known, so the join answer finds their peers
        webSocket = new SignalingClient(roomUri, new WebRtcChatActivity$5(this));
        new Thread(new WebRtcChatActivity$17(this)).start();
        new LoadMembersTask().execute(new String[]{roomId});
    }

    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
            case 1317:
                // 成员有变：重新查询
                if (roomId.equals(msg.obj)) {
                    new LoadMembersTask().execute(new String[]{roomId});
                }
                break;
            case 1330:
                // id|name|joined|video|order, order "-1" when none
                if (!roomId.equals(msg.getData().getString("roomId"))) {
                    return;
                }
                boolean first = peers.isEmpty();
                ownerId = msg.getData().getString("ownerId");
                // 按服务器的顺序重排成员：已有的更新状态，新成员新建，其余已被删除
                ArrayList<PeerSession> members = new ArrayList<PeerSession>();
                memberIdsAdded.clear();
                for (String member : msg.getData().getStringArrayList("data")) {
                    String[] fields = member.split("\\|");
                    PeerSession peer = findPeer(fields[0]);
                    if (peer == null) {
                        peer = new PeerSession(this, fields[0], false, fields[1], fields[3].equals("1"), true,
                                fields[4], fields[2].equals("1"), webSocket, handler);
                    } else {
                        peers.remove(peer);
                        peer.muted = fields[2].equals("1");
                        peer.setVideoEnabled(fields[3].equals("1"));
                        peer.peerKey = fields[4];
                    }
                    members.add(peer);
                    memberIdsAdded.add(fields[0]);
                }
                for (PeerSession peer : peers) {
                    access$5000(peer);
                }
                peers.clear();
                peers.addAll(members);
                messageAdapter.showAdd = ownerId.equals(selfId);
                messageAdapter.notifyDataSetChanged();
                if (first) {
                    webSocket.connect();
                }
                break;
        }
    }

    private PeerSession findPeer(String id) {
        for (PeerSession peer : peers) {
            if (peer.streamId.equals(id)) {
                return peer;
            }
        }
        return null;
    }

    /**
     * 选择成员返回：逐个邀请，全部应答后只提示一次发送成功
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            ArrayList<String> memberIds = data.getStringArrayListExtra("memberIds");
            batchMode = true;
            totalCount = memberIds.size();
            sentCount = 0;
            for (String memberId : memberIds) {
                new InviteMemberTask().execute(new String[]{memberId});
            }
        }
    }

    private void makeNextOffer() {
        if (!sdpPending && !pendingPeers.isEmpty()) {
            sdpPending = true;
            pendingPeers.getFirst().peerConnection.createOffer();
        }
    }

    // 输入框被点击：隐藏视频页，给键盘让出位置
    static void access$7000(WebRtcChatActivity activity) {
        activity.viewPager.setVisibility(View.GONE);
    }

    // 键盘收起：重新显示视频页
    static void access$7300(WebRtcChatActivity activity) {
        activity.viewPager.setVisibility(View.VISIBLE);
        activity.inputField.clearFocus();
    }

    // 订阅(自己则为发布)：建立连接并排队等待发出 offer
    static void access$4900(WebRtcChatActivity activity, PeerSession peer) {
        peer.streamState = "published";
        peer.peerConnection = new PeerClient(PeerSession.getIceServers(), peer.videoEnabled, peer.audioEnabled,
                new PeerSession$1(peer));
        activity.pendingPeers.add(peer);
        activity.makeNextOffer();
    }

    // 取消发布或离开：关闭连接并移出画面
    static void access$5000(PeerSession peer) {
        peer.streamState = "left";
        if (peer.peerConnection != null) {
            peer.peerConnection.close();
        }
        peer.setLayout(-1);
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        webSocket.leaveRoom();
        for (PeerSession peer : peers) {
            if (peer.peerConnection != null) {
                peer.peerConnection.close();
            }
        }
        super.onDestroy();
    }

    /**
     * 成员格子：成员在前，会议创建者可见末尾的添加格
     */
    final class MemberAdapter extends BaseAdapter {
        ArrayList<PeerSession> items = peers;
        boolean showAdd = false;

        @Override
        public int getCount() {
            return items.size() + (showAdd ? 1 : 0);
        }

        @Override
        public Object getItem(int position) {
            return position < items.size() ? items.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        String getMemberId(int position) {
            return items.get(position).streamId;
        }

        // 0 自己或无权删除的成员，1 创建者可删除的成员，2 添加格
        @Override
        public int getItemViewType(int position) {
            if (position >= items.size()) {
                return 2;
            }
            return showAdd && !getMemberId(position).equals(selfId) ? 1 : 0;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        // 有发言顺序的成员少于两个时无法调整顺序
        boolean isOrderFixed() {
            int count = 0;
            for (PeerSession peer : items) {
                if (!peer.peerKey.equals("-1")) {
                    count++;
                }
            }
            return count < 2;
        }

        boolean isLastInOrder(int position) {
            for (PeerSession peer : items) {
                if (Integer.parseInt(peer.peerKey) > Integer.parseInt(items.get(position).peerKey)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.gp_webrtc_member_item, parent, false);
            }
            TextView nameView = (TextView) convertView;
            if (position >= items.size()) {
                nameView.setText("添加");
            } else {
                PeerSession peer = items.get(position);
                nameView.setText(peer.streamLabel + "\n" + (!peer.muted ? "未加入" : peer.videoEnabled ? "发言中" : "已加入"));
            }
            return convertView;
        }
    }

    /**
     * 经 NetService.sessionManager 发出一个会议请求，应答以消息返回；出错时结果为 false
     */
    abstract class RoomRequestTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            Boolean result = false;
            try {
                result = send((String[]) params);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        abstract Boolean send(String[] args);
    }

    /**
     * 向服务器查询会议成员，结果以 1330 返回
     */
    final class LoadMembersTask extends RoomRequestTask {

        @Override
        Boolean send(String[] args) {
            return NetService.sessionManager.queryMembers(args[0]);
        }
    }

    /**
     * 发言控制 {action, streamId}，action 为 STOP(取消发言)、UP(升序)、DOWN(降序)，应答为 425/426
     */
    final class SpeakerControlTask extends RoomRequestTask {

        @Override
        Boolean send(String[] args) {
            // 单个请求：退出批量模式，应答各自提示
            batchMode = false;
            return NetService.sessionManager.controlSpeaker(roomId, args[0], args[1]);
        }
    }

    /**
     * 再次邀请 selectedMemberId，应答为 425/426
     */
    final class ResendInviteTask extends RoomRequestTask {

        @Override
        Boolean send(String[] args) {
            batchMode = false;
            return NetService.sessionManager.resendInvite(roomId, selectedMemberId);
        }
    }

    /**
     * 删除成员 {type, memberId}，应答为 425/426
     */
    final class DeleteMemberTask extends RoomRequestTask {

        @Override
        Boolean send(String[] args) {
            batchMode = false;
            return NetService.sessionManager.deleteMember(roomId, args[0], args[1]);
        }
    }

    /**
     * 邀请成员 {memberId}，批量模式由 onActivityResult 设置
     */
    final class InviteMemberTask extends RoomRequestTask {

        @Override
        Boolean send(String[] args) {
            return NetService.sessionManager.inviteMember(roomId, args[0]);
        }
    }
}
