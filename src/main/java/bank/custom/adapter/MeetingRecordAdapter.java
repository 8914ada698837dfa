/*
 * Feeds a list from the public records field, inflating one row layout per item and filling name,
 * time and a state label. Callers change records directly and must then call notifyDataSetChanged
 * for the list to redraw.
 */
package bank.custom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.velnonia.webrtc.RoomRecord;
import cn.velnonia.workgroupgaochun.R;

import java.util.ArrayList;

/**
 * 视频会议记录列表：会议名、时间、状态
 */
public class MeetingRecordAdapter extends BaseAdapter {
    private final Context context;
    public ArrayList<RoomRecord> records = new ArrayList<RoomRecord>();

    public MeetingRecordAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // A records field set to null counts as zero rows.
        return records != null ? records.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change when records are reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are refilled; text and color are set for every row, so nothing from the
        // previous record stays visible.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.gp_item_meeting_record, parent, false);
        }
        RoomRecord record = records.get(position);
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(record.targetName);
        ((TextView) convertView.findViewById(R.id.tv_time)).setText(record.time);
        TextView stateView = (TextView) convertView.findViewById(R.id.tv_state);
        stateView.setText("0".equals(record.state) ? "进行中" : "已结束");
        // State 0 is shown in green; every other state is shown in grey.
        stateView.setTextColor("0".equals(record.state) ? 0xFF1E7A1E : 0xFF888888);
        return convertView;
    }
}
