/*
 * Lists a group's recorded live videos and opens one in VideoPlayerActivity on tap.
 * LoadFileListTask asks NetService's session manager for one page in the background; rows arrive
 * later as message 1325 through BaseActivity's handler, and a failed request posts 1320. onMessage
 * parses each row into a VideoFileItem, adds it to files, sorts files newest first and refreshes
 * FileListAdapter, which renders a thumbnail, title, duration and relative day label per item.
 * page advances only when a reply carries data, so loading more asks for the next page only after
 * the previous one arrived.
 */
package cn.velnonia.workgroup;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import bank.custom.ui.LoadingDialog;
import bank.data.model.Group;
import bank.scroll.layout.XListView;
import bank.service.NetService;
import bank.tools.ImageOptions;

import cn.velnonia.videoliveplayer.VideoPlayerActivity;
import cn.velnonia.workgroupgaochun.R;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * 视频直播文件列表
 */
public class VideoLiveFileActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, XListView.XListViewListener {

    private ImageView backIcon;
    private TextView titleView;

    private XListView listView;
    private FileListAdapter adapter;
    private LoadingDialog loadingDialog;
    /**
     * The next page to request, starting at 1.
     */
    private int page = 1;

    /**
     * Holds the rows of every page loaded so far, in sorted order.
     */
    private List<VideoFileItem> files;
    private Group group;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gp_activity_video_live_file);

        group = (Group) getIntent().getSerializableExtra("group");
        loadingDialog = new LoadingDialog(this);
        backIcon = (ImageView) findViewById(R.id.backIcon);
        backIcon.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.titleName);
        titleView.setText("直播录像");
        listView = (XListView) findViewById(R.id.lv_videoLive);
        adapter = new FileListAdapter();
        listView.setAdapter(adapter);
        listView.setXListViewListener(this);
        listView.setPullLoadEnable(true);
        listView.setOnItemClickListener(this);

        loadingDialog.setMessage("正在拉取直播录像，请稍后...");
        loadingDialog.show();
        // Arguments are action "Q", group id, page number and a null last field. The task's
        // Boolean result only posts 1320 when false; rows arrive later through onMessage as what 1325.
        new LoadFileListTask().execute(new String[]{"Q", group.getGroupId(), String.valueOf(page), null});
        files = new ArrayList<VideoFileItem>();
        listView.stopRefresh();
    }

    @Override
    public void onRefresh() {
        // Pull to refresh does not reload anything; it only hides the indicator.
        listView.stopRefresh();
    }

    @Override
    public void onLoadMore() {

        // Asks for page, which onMessage raised after the last reply that carried data.
        new LoadFileListTask().execute(new String[]{"Q", group.getGroupId(), String.valueOf(page), null});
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
    public void onMessage(Message msg) {
        switch (msg.what) {
            case 1325:
                // Replies for another group are ignored, so only this group's rows fill the list.
                if (msg.getData().getString("groupId").equals(group.getGroupId())) {
                    loadingDialog.dismiss();
                    if (msg.getData().getBoolean("hasData")) {
                        ArrayList<String> datas = msg.getData().getStringArrayList("data");
                        // Raised once per reply with data, whatever the count of rows in it.
                        page++;
                        // The last two entries of data are not parsed as rows; with 5 entries only
                        // indexes 0 to 2 become items.
                        for (int i = 0; datas != null && i < datas.size() - 2; i++) {
                            // path|title|start timestamp|end timestamp[|thumbnail url]
                            String[] array = datas.get(i).split("\\|");
                            // Rows with any other field count are skipped.
                            if (array.length == 4)
                                files.add(new VideoFileItem(array[0], array[1], array[2], array[3], null));
                            else if (array.length == 5)
                                files.add(new VideoFileItem(array[0], array[1], array[2], array[3], array[4]));
                        }

                        try {
                            Collections.sort(files, new Comparator<VideoFileItem>() {
                                @Override
                                public int compare(VideoFileItem lhs, VideoFileItem rhs) {
                                    // Larger start values sort first, so 1715300000 comes before
                                    // 1715200000; a value that fails to parse throws, which is
                                    // caught below, and the adapter is still refreshed.
                                    int date1 = Integer.parseInt(lhs.startTime);
                                    int date2 = Integer.parseInt(rhs.startTime);
                                    if (date2 < date1)
                                        return -1;
                                    else if (date1 == date2)
                                        return 0;
                                    else
                                        return 1;
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        adapter.notifyDataSetChanged();
                    }
                    // Reached for every reply for this group, with or without data, so both
                    // indicators stop.
                    listView.stopRefresh();
                    listView.stopLoadMore();
                    // An empty list after the reply is hidden and the no video text is shown
                    // instead.
                    if (files.size() == 0) {
                        listView.setVisibility(View.GONE);
                        findViewById(R.id.tv_novideofile).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.tv_novideofile).setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    }

                }
                break;
            case 1320:
                // 1320 carries no group id, so any failed request stops the dialog and indicators.
                loadingDialog.dismiss();
                listView.stopRefresh();
                listView.stopLoadMore();
                break;

            default:
                break;
        }

    }

    private static final class ViewHolder {
        ImageView icon;
        TextView nameView;
        TextView dayView;
        TextView timeView;
    }

    final class FileListAdapter extends BaseAdapter {
        /**
         * dayText and thisYear are taken once, when the adapter is built. "Today" and "this year"
         * keep those values for the adapter's lifetime.
         */
        SimpleDateFormat dayFormat = new SimpleDateFormat("yy-MM-dd");
        String dayText = dayFormat.format(new Date());
        Calendar calendar = Calendar.getInstance();
        private String[] weeks = new String[]{"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六",};
        private String thisYear = new SimpleDateFormat("yy").format(new Date());

        @Override
        public int getCount() {
            return files != null ? files.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // The item is the video path, which onItemClick turns into the player address.
            return files != null ? files.get(position).path : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // Rows are recycled: a new view is inflated only when none is offered, and its
            // ViewHolder is kept as the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(VideoLiveFileActivity.this).inflate(
                        R.layout.gp_item_videolivefile, null);
                holder.icon = (ImageView) convertView.findViewById(R.id.iv_head);
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
                holder.timeView = (TextView) convertView.findViewById(R.id.tv_time);
                holder.dayView = (TextView) convertView.findViewById(R.id.tv_day);
                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();

            ImageLoader.getInstance().displayImage(files.get(position).thumbUrl, holder.icon, ImageOptions.defaultOptions);
            // Timestamps are seconds; the pattern gives text such as 24-05-10 14:30:00, whose
            // fixed positions are cut below.
            String startTime = formatTimestamp(files.get(position).startTime, "yy-MM-dd HH:mm:ss");
            holder.nameView.setText(files.get(position).title);
            String endTime = formatTimestamp(files.get(position).endTime, "yy-MM-dd HH:mm:ss");
            // the duration in whole minutes, whatever the time zone
            int realMinutes = (int) ((Long.parseLong(files.get(position).endTime) - Long.parseLong(files.get(position).startTime)) / 60);
            if (realMinutes > 0)
                holder.timeView.setText("时长:" + String.valueOf(realMinutes) + "分");
            else
                holder.timeView.setText("时长:小于1分钟");

            // yy-MM-dd is compared, so a day of last year counts back across the new year. Start
            // 24-05-10 with today 24-05-13 gives 3.
            int num = daysBetween(startTime.substring(0, 8), dayText);
            // num 0 or less, a start today or later, shows only the hour and minute.
            if (num > 0) {
                if (num == 1)
                    holder.dayView.setText("昨天");
                else if (num == 2)
                    holder.dayView.setText("前天");
                else if (num > 2 && num < 7) {
                    // For 3 to 6 days back the weekday is counted back from today: DAY_OF_WEEK
                    // runs from 1 for Sunday to 7 for Saturday, so today's index is DAY_OF_WEEK
                    // minus 1, and w holds that index minus num plus 7.
                    calendar.setTime(new Date(System.currentTimeMillis()));
                    int w = calendar.get(Calendar.DAY_OF_WEEK);
                    w += 6 - num;
                    // Today Monday (2) and num 3 give w 5, Friday; today Saturday (7) and num 3
                    // give 10, and 10 % 7 is 3, Wednesday.
                    if (w >= 0 && w <= 6)
                        holder.dayView.setText(weeks[w]);
                    else if (w < 0)
                        holder.dayView.setText(weeks[w + 7]);
                    else if (w > 6)
                        holder.dayView.setText(weeks[w % 7]);
                } else {
                    // thisYear and the start time both use two-digit years.
                    if (thisYear.equals(startTime.substring(0, 2))) {
                        // substring(3) drops the leading yy-, so 24-05-10 14:30:00 shows as 05-10
                        // 14:30:00.
                        holder.dayView.setText(startTime.substring(3));// 同一年，省略年份
                    } else {
                        holder.dayView.setText(startTime);
                    }
                }
            } else {
                // Characters 9 to 13 of yy-MM-dd HH:mm:ss are HH:mm, such as 14:30.
                holder.dayView.setText(startTime.substring(9, 14));
            }

            return convertView;
        }

    }

    /**
     * Runs the video file query off the UI thread. Any exception yields false, and false posts 1320.
     */
    final class LoadFileListTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            // params is the String array given to execute: action, group id, page and the last
            // field.
            String args[] = (String[]) params;
            return requestFileList(args[0], args[1], args[2], args[3]);
        }

        private Boolean requestFileList(String... args) {
            Boolean result = false;
            try {
                // Any exception, including one from a null session manager, leaves result false.
                result = NetService.sessionManager.queryVideoFiles(args[0], args[1], args[2], args[3]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!result) {
                // as a failed reply does: the loading dialog and indicators go
                postEmptyMessage(1320);
            }
            return result;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Lowered by one before the adapter lookup, so a tap at list position 1 opens files index
        // 0.
        position--;
        if (adapter.getItem(position) != null) {

            Intent intent = new Intent(this, VideoPlayerActivity.class);
            // Every "vod" in the path becomes "play", so /vod/a.mp4 becomes /play/a.mp4.
            intent.putExtra("videoPath", adapter.getItem(position).toString().replaceAll("vod", "play"));
            startActivity(intent);
        }

    }

    public static String formatTimestamp(String time, String pattern) {
        // time is in seconds and is multiplied by 1000 for Date, then formatted in the device's
        // default time zone; non-numeric text throws NumberFormatException.
        return new SimpleDateFormat(pattern).format(new Date(Long.parseLong(time) * 1000));
    }

    /**
     * 获取时间差的天数
     *
     * @param date1 第一个日期(yy-MM-dd)
     * @param date2 第二个日期(yy-MM-dd)
     * @return 相差天数，解析失败时为 0
     */
    public static int daysBetween(String date1, String date2) {
        int days = 0;
        SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd");
        try {
            Date fromDate = sdf.parse(date1);
            Date toDate = sdf.parse(date2);
            // The millisecond difference is divided by one day and truncated toward zero: 24-05-10
            // to 24-05-13 gives 3, and a date2 before date1 gives a negative count.
            days = (int) ((toDate.getTime() - fromDate.getTime()) / (24 * 60 * 60 * 1000));
        } catch (ParseException e) {
            e.printStackTrace();
            days = 0;
        }
        return days;
    }

    final class VideoFileItem {
        /**
         * startTime and endTime hold second timestamps as text, and thumbUrl is null for
         * four-field rows.
         */
        String path;
        String title;
        String startTime;
        String endTime;
        String thumbUrl;

        public VideoFileItem(String path, String title, String startTime, String endTime, String thumbUrl) {
            this.path = path;
            this.title = title;
            this.startTime = startTime;
            this.endTime = endTime;
            this.thumbUrl = thumbUrl;
        }
    }
}
