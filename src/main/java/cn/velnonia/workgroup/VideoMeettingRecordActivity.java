/*
 * Shows the current user's call records from RoomRecordStore and opens the call screen when a
 * record is tapped. The list is reloaded on every resume and on messages 1304, 1316 and 1317
 * forwarded by BaseActivity. Leaving the screen marks the records read in the store and clears the
 * stored unread count under "VideoMeeting".
 */
package cn.velnonia.workgroup;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import bank.app.AppState;
import bank.custom.adapter.MeetingRecordAdapter;
import bank.tools.DbHelper;

import cn.velnonia.webrtc.RoomRecord;
import cn.velnonia.webrtc.RoomRecordStore;
import cn.velnonia.webrtc.WebRtcChatActivity;
import cn.velnonia.workgroupgaochun.R;

/**
 * 视频会议记录
 */

public class VideoMeettingRecordActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private ListView listView;
    private MeetingRecordAdapter adapter;

    private RoomRecordStore recordManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_meetting_record);

        ((TextView) findViewById(R.id.titleName)).setText("通话记录");
        findViewById(R.id.backIcon).setOnClickListener(this);

        listView = (ListView) findViewById(R.id.systemList);
        listView.setOnItemClickListener(this);

        adapter = new MeetingRecordAdapter(this);
        listView.setAdapter(adapter);
    }

    private void refreshList() {
        recordManager = RoomRecordStore.getInstance();
        // Replaces the adapter's records with those listed for the signed-in user's id, then
        // redraws the list.
        adapter.records = recordManager.listBySelf(AppState.user.getUserId());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
            // All three codes reload the whole list the same way.
            case 1304:
                refreshList();
                break;
            case 1316:
                refreshList();
                break;
            case 1317:
                refreshList();
                break;
            default:
                break;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading here picks up records that changed while another screen was in front.
        refreshList();
    }

    @Override
    public void finish() {
        // Both read markers are cleared before super.finish removes the activity from
        // activityStack; with no user id neither is touched.
        if (AppState.user.getUserId() != null) {
            RoomRecordStore.getInstance().markRead(AppState.user.getUserId());
            DbHelper.getInstance(this)
                    .clearUnread(AppState.user.getUserId(), "VideoMeeting");

        }
        super.finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backIcon:
                finish();
                break;
            default:
                break;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (adapter.getItem(position) != null) {
            RoomRecord roomRecord = (RoomRecord) adapter.getItem(position);
            // Only records with state "0" open the call screen. Taps on any other record do
            // nothing.
            if (roomRecord.state.equals("0")) {
                Intent intent = new Intent(this, WebRtcChatActivity.class);
                intent.putExtra("roomUri", roomRecord.roomUri);
                intent.putExtra("roomId", roomRecord.roomId);
                intent.putExtra("discussionId", roomRecord.discussionId);
                intent.putExtra("groupId", roomRecord.groupId);
                startActivity(intent);
            }

        }

    }
}
