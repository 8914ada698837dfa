/*
 * Lets the user tick group members to add. onCreate reads the ids already added and the group id,
 * then starts a background group query. The reply arrives as message 1331 in onMessage, which
 * fills memberIds and the list adapter side by side, so a row position is also an index into
 * memberIds. The confirm button maps the checked positions back to ids through that shared index
 * and returns them to the caller.
 */
package cn.velnonia.webrtc;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import bank.service.NetService;

import cn.velnonia.workgroup.BaseActivity;
import cn.velnonia.workgroupgaochun.R;

import java.util.ArrayList;

/**
 * 选择要邀请进会议的组员：列出本组中尚未在会议里的成员，确定后返回所选成员的 id（extra "memberIds"）
 */
public class SelectWebRtcMemberActivity extends BaseActivity implements View.OnClickListener {

    private ListView listView;
    private ArrayAdapter<String> adapter;
    private ArrayList<String> memberIdsAdded;
    /**
     * Runs parallel to the adapter: entry i is the id of the name shown at row i.
     */
    private ArrayList<String> memberIds = new ArrayList<String>();
    private String groupId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gp_activity_select_webrtc_member);

        memberIdsAdded = getIntent().getStringArrayListExtra("memberIdsAdded");
        groupId = getIntent().getStringExtra("groupId");
        ((TextView) findViewById(R.id.titleName)).setText("选择成员");
        findViewById(R.id.backIcon).setOnClickListener(this);
        findViewById(R.id.btn_confirm).setOnClickListener(this);
        listView = (ListView) findViewById(R.id.lv_members);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice);
        listView.setAdapter(adapter);

        // The group is queried once per creation, and the list stays empty until the 1331 reply
        // arrives.
        new LoadGroupTask().execute(new String[]{groupId});
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm:
                ArrayList<String> chosen = new ArrayList<String>();
                SparseBooleanArray checked = listView.getCheckedItemPositions();
                // The loop walks memberIds rather than the checked array, so each checked row is
                // turned back into its id by position. Rows with no check read false and are
                // skipped.
                for (int i = 0; i < memberIds.size(); i++) {
                    if (checked.get(i)) {
                        chosen.add(memberIds.get(i));
                    }
                }
                // With nothing ticked, no result is set, so the caller gets the default cancelled
                // result and its RESULT_OK branch does not run.
                if (chosen.size() > 0) {
                    setResult(RESULT_OK, new Intent().putStringArrayListExtra("memberIds", chosen));
                }
                finish();
                break;
            case R.id.backIcon:
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
            case 1331:
                // 组员 id|name，已在会议中的不列出
                if (msg.getData().getString("groupId").equals(groupId)) {
                    // Both lists are cleared together so their positions stay aligned; each
                    // matching reply replaces the list rather than adding to it.
                    memberIds.clear();
                    adapter.clear();
                    for (String member : msg.getData().getStringArrayList("data")) {
                        String[] array = member.split("\\|");
                        if (!memberIdsAdded.contains(array[0])) {
                            memberIds.add(array[0]);
                            adapter.add(array[1]);
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * 在后台向服务器查询组员，结果以 1331 消息到达
     */
    final class LoadGroupTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            // AsyncTask hands params over as Object[]. The task is executed with a String[], so
            // this cast recovers it. Any exception in the query leaves the result false.
            String args[] = (String[]) params;
            Boolean result = false;
            try {
                result = NetService.sessionManager.queryGroup(args[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }
    }
}
