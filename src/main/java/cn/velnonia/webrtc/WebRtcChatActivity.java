/*
 * Runs a meeting screen with two pages, a video surface and a member grid, and keeps one
 * PeerSession per member. onCreate reads the room from the intent, stops the ring service, wires
 * the pages and builds the signalling client. It then starts a connection poller thread and a
 * member query. The first member reply (1330) connects the socket, and the poller then posts
 * message 1, which joins the room and publishes the user's own stream. Offers go out one at a
 * time: subscribe queues a peer and makeNextOffer sends the head's offer. Each sdpAnswer in
 * onResponse then completes and removes that head.
 */
package cn.velnonia.webrtc;

import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import bank.app.AppState;
import bank.custom.ui.ConfirmDialog;
import bank.service.NetService;
import bank.service.VideoMeetingMusicService;
import bank.tools.KeyboardTools;

import cn.velnonia.workgroup.BaseActivity;
import cn.velnonia.workgroupgaochun.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;
import org.webrtc.VideoRendererGui;

import rtc.base.client.peer.PeerClient;
import rtc.base.client.signal.SignalingClient;
import rtc.room.client.peer.ParticipantInfo;
import rtc.room.client.peer.PeerConnectionClient;
import rtc.room.client.signaling.RoomListener;
import rtc.room.client.signaling.RoomNotification;
import rtc.room.client.signaling.RoomResponse;

/**
 * 视频会议室：视频页与成员页，经房间服务器发布自己的视频并订阅其他成员的视频
 */
public class WebRtcChatActivity extends BaseActivity {
    /**
     * The keyboard height in pixels from the last time KeyboardLayoutListener saw the keyboard
     * open.
     */
    int keyboardHeight;
    int screenHeight;
    /**
     * Index 0 is the video surface and index 1 is the member grid. PagesAdapter uses these same
     * View objects as its page keys.
     */
    ArrayList<View> pages = new ArrayList<View>();
    // one per member, in the order of the member grid
    ArrayList<PeerSession> peers = new ArrayList<PeerSession>();
    // peers waiting for an answer, the head's offer is the one outstanding
    LinkedList<PeerSession> pendingPeers = new LinkedList<PeerSession>();
    /**
     * True from the moment an offer is created until its answer is handled in onResponse. While it
     * is set, makeNextOffer sends nothing.
     */
    boolean sdpPending = false;
    MemberAdapter memberAdapter;
    /**
     * Holds the ids of every member in the latest 1330 reply. They are passed to the picker so
     * those members are not offered again.
     */
    ArrayList<String> memberIdsAdded = new ArrayList<String>();
    String groupId;
    String roomId;
    String roomUri;
    String discussionId;
    /**
     * The creator id from the latest 1330 reply. It is compared with selfId to decide which
     * actions are for the owner only.
     */
    String ownerId = "";
    String selfId;
    String selectedMemberId;
    EditText inputField;
    SignalingClient webSocket;
    /**
     * Set first in onDestroy. The poller thread and handler case 1 read it so that no join happens
     * after the screen closes.
     */
    boolean destroyed = false;
    /**
     * A Handler built without a looper binds to the thread that creates it, here the main thread.
     * Message 1, posted by the poller thread, is therefore handled on the UI thread.
     */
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
                        // joinRoom is request 0. Its response in onResponse subscribes every
                        // member who is already publishing.
                        webSocket.joinRoom(selfId, roomId);
                        // Only the user's own peer is subscribed here. Other members are
                        // subscribed from the join response or from participantPublished.
                        for (PeerSession peer : peers) {
                            if (peer.streamId.equals(selfId)) {
                                subscribe(WebRtcChatActivity.this, peer);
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
                            // There are at most four slots, numbered 0 to 3 in peers order, and
                            // connected peers past the fourth get no slot here. Example: connected
                            // peers at list positions 1, 2 and 5 get slots 0, 1 and 2.
                            if (peer.streamState.equals("connected") && level < 4) {
                                peer.setLayout(level++);
                            }
                        }
                        // onResponse clears sdpPending without starting another offer, so the next
                        // queued offer is tried here and in subscribe.
                        makeNextOffer();
                        break;
                }
            }
        };

        // Keyboard open and close are detected by watching the bottom edge of the root layout.
        findViewById(R.id.rootLayout).addOnLayoutChangeListener(new KeyboardLayoutListener(this));
        inputField = (EditText) findViewById(R.id.inputField);
        inputField.setOnTouchListener(new InputTouchListener(this));
        GLSurfaceView videoView = (GLSurfaceView) getLayoutInflater().inflate(R.layout.gp_webrtc_video_page, null);
        GridView memberGrid = (GridView) getLayoutInflater().inflate(R.layout.gp_webrtc_member_page, null);
        memberAdapter = new MemberAdapter();
        memberGrid.setAdapter(memberAdapter);
        memberGrid.setOnItemClickListener(new MemberClickListener(this));
        memberGrid.setOnItemLongClickListener(new MemberLongClickListener(this));
        pages.add(videoView);
        pages.add(memberGrid);
        // Touching either page hides the keyboard and shows the pages again.
        for (View page : pages) {
            page.setOnTouchListener(new PageTouchListener(this));
        }
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(new PagesAdapter(this));
        VideoRendererGui.setView(videoView, new RendererReadyCallback(this));

        // the socket connects once the members are known, so the join answer finds their peers
        webSocket = new SignalingClient(roomUri, new RoomEventListener(this));
        // The poller starts before any connect call. It keeps checking once a second until the
        // connect started by the first 1330 reply succeeds, or until the activity is destroyed.
        new Thread(new ConnectionPoller(this)).start();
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
                // first is true when peers was empty before this reply. connect is called at the
                // end of every reply that finds peers empty.
                boolean first = peers.isEmpty();
                // ownerId is replaced on every reply, so owner-only options follow the latest
                // creator value.
                ownerId = msg.getData().getString("ownerId");
                // 按服务器的顺序重排成员：已有的更新状态，新成员新建，其余已被删除
                ArrayList<PeerSession> members = new ArrayList<PeerSession>();
                memberIdsAdded.clear();
                for (String member : msg.getData().getStringArrayList("data")) {
                    // Example: "7|x|1|0|2" gives joined true, video off and speakerOrder "2". An
                    // entry with fewer than five fields throws out of onMessage.
                    String[] fields = member.split("\\|");
                    PeerSession peer = findPeer(fields[0]);
                    if (peer == null) {
                        peer = new PeerSession(this, fields[0], false, fields[1], fields[3].equals("1"), true,
                                fields[4], fields[2].equals("1"), webSocket, handler);
                    } else {
                        // Each matched peer is removed from peers, so only members missing from
                        // this reply stay there. The loop below then unsubscribes them.
                        peers.remove(peer);
                        peer.joined = fields[2].equals("1");
                        peer.setVideoEnabled(fields[3].equals("1"));
                        peer.speakerOrder = fields[4];
                    }
                    members.add(peer);
                    memberIdsAdded.add(fields[0]);
                }
                for (PeerSession peer : peers) {
                    unsubscribe(peer);
                }
                // peers is refilled in place rather than reassigned, because MemberAdapter.items
                // refers to this same list.
                peers.clear();
                peers.addAll(members);
                memberAdapter.showAdd = ownerId.equals(selfId);
                memberAdapter.notifyDataSetChanged();
                if (first) {
                    webSocket.connect();
                }
                break;
        }
    }

    /**
     * A linear search by streamId that returns the first match, or null.
     */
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
            // The picker sets RESULT_OK only when at least one member was ticked, so a list coming
            // from it is never empty.
            ArrayList<String> memberIds = data.getStringArrayListExtra("memberIds");
            // Each invite runs as its own task. InviteMemberTask leaves batchMode as set here,
            // while the other request tasks turn it off.
            batchMode = true;
            totalCount = memberIds.size();
            sentCount = 0;
            for (String memberId : memberIds) {
                new InviteMemberTask().execute(new String[]{memberId});
            }
        }
    }

    /**
     * Sends at most one offer at a time: nothing happens while an answer is awaited or when no
     * peer is queued. The head stays in pendingPeers until its answer arrives, so onResponse can
     * find it with getFirst.
     */
    private void makeNextOffer() {
        if (!sdpPending && !pendingPeers.isEmpty()) {
            sdpPending = true;
            pendingPeers.getFirst().peerConnection.createOffer();
        }
    }

    // 输入框被点击：隐藏视频页，给键盘让出位置
    static void hidePages(WebRtcChatActivity activity) {
        activity.viewPager.setVisibility(View.GONE);
    }

    // 键盘收起：重新显示视频页
    static void showPages(WebRtcChatActivity activity) {
        activity.viewPager.setVisibility(View.VISIBLE);
        activity.inputField.clearFocus();
    }

    // 订阅(自己则为发布)：建立连接并排队等待发出 offer
    static void subscribe(WebRtcChatActivity activity, PeerSession peer) {
        peer.streamState = "published";
        peer.peerConnection = new PeerClient(PeerSession.getIceServers(), peer.videoEnabled, peer.audioEnabled,
                new PeerSession.PeerEvents(peer));
        // The peer is queued behind any peer already waiting, so answers are matched to
        // subscriptions in call order.
        activity.pendingPeers.add(peer);
        activity.makeNextOffer();
    }

    // 取消发布或离开：关闭连接并移出画面
    static void unsubscribe(PeerSession peer) {
        peer.streamState = "left";
        // peerConnection is null for peers that were never subscribed, hence the check.
        if (peer.peerConnection != null) {
            peer.peerConnection.close();
        }
        peer.setLayout(-1);
    }

    @Override
    protected void onDestroy() {
        // destroyed is raised before leaving the room, so the poller and handler case 1 stop.
        // Every peer's connection is then closed, not only the queued ones.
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
        /**
         * items is the activity's peers list itself, not a copy, so changes to peers show up after
         * notifyDataSetChanged.
         */
        ArrayList<PeerSession> items = peers;
        boolean showAdd = false;

        @Override
        public int getCount() {
            // Example: three members with showAdd set give a count of 4, and position 3 is the add
            // cell.
            return items.size() + (showAdd ? 1 : 0);
        }

        @Override
        public Object getItem(int position) {
            // The add cell has no backing item, so it returns null.
            return position < items.size() ? items.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * position must be below items.size(); the add cell has no member id.
         */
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
            // Matches getItemViewType, which returns only 0, 1 or 2.
            return 3;
        }

        // 有发言顺序的成员少于两个时无法调整顺序
        boolean isOrderFixed() {
            int count = 0;
            for (PeerSession peer : items) {
                // Example: orders "-1", "1" and "2" give a count of 2, so the order is not fixed.
                if (!peer.speakerOrder.equals("-1")) {
                    count++;
                }
            }
            return count < 2;
        }

        /**
         * True when no member has a larger order number than the one at position, and ties count
         * as last. Each order is parsed as an int, so a non-numeric order throws
         * NumberFormatException. Example: with orders -1, 1 and 3, the member with 3 is last.
         */
        boolean isLastInOrder(int position) {
            for (PeerSession peer : items) {
                if (Integer.parseInt(peer.speakerOrder) > Integer.parseInt(items.get(position).speakerOrder)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A view is inflated only when none is recycled, and its text is rewritten on every
            // call.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.gp_webrtc_member_item, parent, false);
            }
            TextView nameView = (TextView) convertView;
            if (position >= items.size()) {
                nameView.setText("添加");
            } else {
                PeerSession peer = items.get(position);
                // "Not joined" is checked before the video state, so a member who has not joined
                // shows 未加入 whatever the video flag is. Example: a joined member with video off
                // shows the name and then 已加入.
                nameView.setText(peer.streamLabel + "\n" + (!peer.joined ? "未加入" : peer.videoEnabled ? "发言中" : "已加入"));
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
                // params is the Object[] that AsyncTask passes. Every task here is executed with a
                // String[], which makes this cast valid.
                result = send((String[]) params);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Runs on the background thread. Each subclass maps the args array to one session-manager
         * call.
         */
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
            // args[0] is the delete type, and the long-press handler sends "1".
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

    static final class InputTouchListener implements View.OnTouchListener {
        final WebRtcChatActivity activity;

        InputTouchListener(WebRtcChatActivity activity) {
            this.activity = activity;
        }

        @Override
        public final boolean onTouch(View view, MotionEvent event) {
            hidePages(activity);
            // Returns false so the touch still reaches the view's own handling.
            return false;
        }
    }

    /**
     * Pager over activity.pages, where each page's key object is its View; isViewFromObject therefore
     * compares by identity.
     */
    static final class PagesAdapter extends PagerAdapter
    {
        final WebRtcChatActivity activity;

        PagesAdapter(WebRtcChatActivity activity)
        {
            this.activity = activity;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object)
        {
            // Removes the page View itself, which is the key that instantiateItem returned.
            container.removeView(activity.pages.get(position));
        }

        @Override
        public final int getCount()
        {
            return activity.pages.size();
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position)
        {
            // Pages are created once in onCreate and reused; the pager only attaches and detaches
            // them.
            container.addView(activity.pages.get(position));
            return activity.pages.get(position);
        }

        @Override
        public final boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }
    }

    static final class KeyboardLayoutListener implements View.OnLayoutChangeListener {
        final WebRtcChatActivity activity;

        KeyboardLayoutListener(WebRtcChatActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
        {
            // a bottom shift of more than a third of the screen means the soft keyboard opened or closed
            int threshold = activity.screenHeight / 3;
            // Arguments 4 and 8 are new and old bottom; zero means not yet laid out. Example:
            // screenHeight 1800 gives threshold 600; bottom 1800→1000 records keyboardHeight 800.
            if ((oldBottom != 0) && (bottom != 0) && (oldBottom - bottom > threshold))
            {
                activity.keyboardHeight = oldBottom - bottom;
                return;
            }
            // A bottom that grows past the threshold counts as the keyboard closing; keyboardHeight
            // keeps its last value.
            if ((oldBottom != 0) && (bottom != 0) && (bottom - oldBottom > threshold)) {
                showPages(activity);
            }
        }
    }

    /**
     * Room signalling listener. Peers are matched by streamId, under param "id" for published, "name"
     * for unpublished and left, and "endpointName" for ICE.
     */
    static final class RoomEventListener implements RoomListener {
        final WebRtcChatActivity activity;

        RoomEventListener(WebRtcChatActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void onNotification(RoomNotification notification) {
            // Unknown methods are ignored. Any exception, such as a missing param, ends handling with
            // no log.
            try
            {
                // participantJoined only logs. A member's video is subscribed only once
                // participantPublished or the join response reports it.
                if (notification.method.equals("participantJoined"))
                {
                    Logger.log(notification.toString());
                    return;
                }
                if (notification.method.equals("participantPublished"))
                {
                    Logger.log(notification.getParam("id").toString());
                    try
                    {
                        Iterator<PeerSession> iterator = activity.peers.iterator();
                        PeerSession peer;
                        do
                        {
                            if (!iterator.hasNext()) {
                                return;
                            }
                            peer = iterator.next();
                        } while (!peer.streamId.equals(notification.getParam("id").toString()));
                        // Only the first peer with a matching streamId is handled; with no match,
                        // nothing happens.
                        subscribe(activity, peer);
                        return;
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        return;
                    }
                }
                if (notification.method.equals("participantUnpublished"))
                {
                    Logger.log(notification.toString());
                    try
                    {
                        Iterator<PeerSession> iterator = activity.peers.iterator();
                        PeerSession peer;
                        do
                        {
                            if (!iterator.hasNext()) {
                                return;
                            }
                            peer = iterator.next();
                        } while (!peer.streamId.equals(notification.getParam("name").toString()));
                        // Unpublished and left are handled by the same call for the matching peer.
                        unsubscribe(peer);
                        return;
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        return;
                    }
                }
                if (notification.method.equals("iceCandidate"))
                {
                    Logger.log("1METHOD_ICE_CANDIDATE:" + notification.toString());
                    Logger.log("11METHOD_ICE_CANDIDATE:sdpMid:" + notification.getParam("sdpMid"));
                    // sdpMLineIndex is parsed here, before the peer lookup, so a non-numeric value
                    // aborts the whole notification through the outer catch.
                    Logger.log("12METHOD_ICE_CANDIDATE:sdpMLineIndex:" + Integer.parseInt(String.valueOf(notification.getParam("sdpMLineIndex"))));
                    Logger.log("13METHOD_ICE_CANDIDATE:candidate:" + notification.getParam("candidate"));
                    Iterator<PeerSession> iterator = activity.peers.iterator();
                    PeerSession peer;
                    do
                    {
                        if (!iterator.hasNext()) {
                            return;
                        }
                        peer = iterator.next();
                    } while (!notification.getParam("endpointName").equals(peer.streamId));
                    // The candidate is built from the sdpMid, sdpMLineIndex and candidate params,
                    // with sdpMLineIndex parsed a second time here.
                    IceCandidate candidate = new IceCandidate((String) notification.getParam("sdpMid"), Integer.parseInt(String.valueOf(notification.getParam("sdpMLineIndex"))), (String) notification.getParam("candidate"));
                    Logger.log("2METHOD_ICE_CANDIDATE:" + candidate.toString());
                    // The matched peer needs a connection from subscribe. If it is still null, the
                    // next line throws and the outer catch drops the candidate without logging.
                    PeerConnectionClient client = peer.peerConnection;
                    // The candidate is handed to the peer connection's own executor rather than
                    // applied on this callback's thread.
                    client.executor.execute(new PeerConnectionClient.RemoteCandidateTask(client, candidate));
                    Logger.log("3METHOD_ICE_CANDIDATE:" + candidate.toString());
                    return;
                }
                if (notification.method.equals("participantLeft"))
                {
                    Logger.log(notification.toString());
                    try
                    {
                        Iterator<PeerSession> iterator = activity.peers.iterator();
                        PeerSession peer;
                        do
                        {
                            if (!iterator.hasNext()) {
                                return;
                            }
                            peer = iterator.next();
                        } while (!peer.streamId.equals(notification.getParam("name").toString()));
                        unsubscribe(peer);
                        return;
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        return;
                    }
                }
                if (notification.method.equals("sendMessage"))
                {
                    Logger.log(notification.toString());
                    return;
                }
                if (notification.method.equals("mediaError"))
                {
                    Logger.log(notification.toString());
                    return;
                }
            }
            catch (Exception e)
            {
                return;
            }
        }

        @Override
        public final void onResponse(RoomResponse response) {
            try {
                // Each answer belongs to the oldest pending peer, so offers must be answered in the
                // order they were queued. With pendingPeers empty, getFirst throws and sdpPending
                // stays unchanged.
                String answer = (String) response.values.get("sdpAnswer");
                // A response without sdpAnswer goes straight to the participant check below.
                if (answer != null) {
                    SessionDescription sessionDescription = new SessionDescription(SessionDescription.Type.ANSWER, answer);
                    PeerConnectionClient client = activity.pendingPeers.getFirst().peerConnection;
                    client.executor.execute(new PeerConnectionClient.RemoteDescriptionTask(client, sessionDescription));
                    // The flag clears and the head is removed only after the answer has been queued.
                    activity.sdpPending = false;
                    activity.pendingPeers.removeFirst();
                }
            } catch (Exception e) {
            }

            try {
                int itemCount = response.participants.size();
                // A response with id "0" lists the room. Each published participant with a matching
                // peer goes to the same call as participantPublished; a null list is caught below.
                if (response.id.equals("0") && itemCount > 0)
                    for (ParticipantInfo participant : response.participants) {
                        // The break stops at the first matching peer, so each published
                        // participant is subscribed at most once per response.
                        if (participant.status.equals("published")) {
                            Iterator<PeerSession> iterator = activity.peers.iterator();
                            while (iterator.hasNext()) {
                                PeerSession peer = iterator.next();
                                if (peer.streamId.equals(participant.id)) {
                                    subscribe(activity, peer);
                                    break;
                                }
                            }
                        }
                    }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    static final class PageTouchListener implements View.OnTouchListener {
        final WebRtcChatActivity activity;

        PageTouchListener(WebRtcChatActivity activity) {
            this.activity = activity;
        }

        @Override
        public final boolean onTouch(View view, MotionEvent event) {
            // Hides the soft keyboard, then runs the step the layout listener uses on keyboard close;
            // returns false so the touch continues.
            KeyboardTools.hideKeyboard(activity.inputField, activity);
            showPages(activity);
            return false;
        }
    }

    /**
     * Click handler for the member grid. Any position other than the "add" cell indexes peers
     * directly, so peers must stay in the same order as the adapter's items.
     */
    static final class MemberClickListener implements AdapterView.OnItemClickListener {
        final WebRtcChatActivity activity;

        MemberClickListener(WebRtcChatActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            // the cell after the last member is the "add member" button
            // The "add" cell exists only when showAdd is set; without it, a position equal to the item
            // count is never treated as "add".
            if ((position == activity.memberAdapter.items.size()) && (activity.memberAdapter.showAdd)) {
                // Started with request code 0, so the picker's result comes back through the
                // activity's onActivityResult.
                Intent i = new Intent(activity, SelectWebRtcMemberActivity.class);
                i.putExtra("memberIdsAdded", activity.memberIdsAdded);
                i.putExtra("groupId", activity.groupId);
                i.putExtra("roomId", activity.roomId);
                activity.startActivityForResult(i, 0);
            } else if (activity.ownerId.equals(activity.selfId)) {
                // the stream is taken when the dialog opens, so a change to peers meanwhile can't redirect it
                final String streamId = activity.peers.get(position).streamId;
                // Joined peers get speaker commands: stop if video is on, reorder if it is off. Peers
                // not joined get a resend-invite sheet instead.
                if (activity.peers.get(position).joined) {
                    // Reordering further needs this member to have an order other than "-1", and
                    // isOrderFixed to be false, meaning at least two members have an order.
                    // Otherwise a tap on a joined member with no video does nothing.
                    if (activity.peers.get(position).videoEnabled) {
                        // The owner's own cell never gets the stop dialog.
                        if (!activity.peers.get(position).streamId.equals(activity.selfId)) {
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
                    } else if ((!"-1".equals(activity.peers.get(position).speakerOrder)) && (!activity.memberAdapter.isOrderFixed())) {
                        // The first in order ("1") can only move DOWN, and the last in order only UP.
                        // Anyone else is offered both.
                        if ("1".equals(activity.peers.get(position).speakerOrder)) {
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
                        } else if (activity.memberAdapter.isLastInOrder(position)) {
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
                    activity.selectedMemberId = activity.memberAdapter.getMemberId(position);
                    // builder() must come first, because cancelable, canceledOnTouchOutside and
                    // addSheetItem use the dialog and item container it creates. The single item
                    // gets index 0, which the listener ignores.
                    new ActionSheetDialog(activity).builder().cancelable().canceledOnTouchOutside().addSheetItem("再次发送邀请", ActionSheetDialog.Color.Red, new ActionSheetDialog.OnItemClickListener() {
                        @Override
                        public final void onClick(int which) {
                            activity.new ResendInviteTask().execute(new String[0]);
                        }

                    }).show();
                }
            }
        }
    }

    static final class MemberLongClickListener implements AdapterView.OnItemLongClickListener {
        final WebRtcChatActivity activity;

        MemberLongClickListener(WebRtcChatActivity activity) {
            this.activity = activity;
        }

        @Override
        public final boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id)
        {
            // Only items of view type 1 offer deletion. The long press returns true for every item, so
            // no click follows it.
            if (activity.memberAdapter.getItemViewType(position) == 1)
            {
                // The member ID is taken at the long press, so a change to the list meanwhile can't
                // redirect the delete.
                final String memberId = activity.memberAdapter.getMemberId(position);
                final ConfirmDialog confirmDialog = new ConfirmDialog(activity, "是否确定删除", true, false);
                confirmDialog.show();
                confirmDialog.listener = new ConfirmDialog.Listener()
                {
                    @Override
                    public final void onPositive()
                    {
                        // "1" is the only delete type sent from this screen.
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

    static final class ConnectionPoller implements Runnable {
        final WebRtcChatActivity activity;

        ConnectionPoller(WebRtcChatActivity activity) {
            this.activity = activity;
        }

        /**
         * Sleeps in a loop, so it must not run on the main thread. Message 1 is sent only if the
         * socket connects; if destroyed first, it just exits.
         */
        @Override
        public final void run() {
            // poll once a second until the socket is up or the activity is gone
            for (;;)
            {
                // isConnected is checked again inside the branch, so if the socket connects just
                // as the activity is destroyed, message 1 is still sent. Handler case 1 then
                // checks destroyed and skips the join.
                if ((activity.webSocket.isConnected()) || (activity.destroyed)) {
                    if (activity.webSocket.isConnected()) {
                        Logger.log("isWebSocketConnected");
                        // The message is delivered on the main thread, where case 1 joins the room
                        // and publishes the user's own stream.
                        activity.handler.sendMessage(activity.handler.obtainMessage(1));
                    } else {
                        Logger.log("isWebSocketConnected false");
                    }
                    break;
                }
                Logger.log("isWebSocketConnected false");
                try
                {
                    Thread.sleep(1000L);
                }
                catch (InterruptedException e)
                {
                    // An interrupt does not stop polling; only the connected or destroyed flag ends
                    // the loop.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Passed to VideoRendererGui.setView in onCreate alongside the video surface.
     */
    static final class RendererReadyCallback implements Runnable {
        final WebRtcChatActivity activity;

        RendererReadyCallback(WebRtcChatActivity activity) {
            this.activity = activity;
        }

        /**
         * Does nothing; running or posting it has no effect.
         */
        @Override
        public final void run() {
        }
    }
}
