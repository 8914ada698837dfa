/*
 * A consumer thread: add queues meeting records from any thread, and run takes them one at a time.
 * For each record it posts a status-bar notification, and when the record's state is 0 it also
 * starts VideoMeetingMusicService with play set. The one-second poll lets a cleared running flag
 * stop the loop within about a second. The context comes from AppState, so registerActivity must
 * have run before the first record is shown.
 */
package bank.core.net;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import bank.app.AppState;
import bank.service.VideoMeetingMusicService;

import cn.velnonia.webrtc.RoomRecord;
import cn.velnonia.workgroupgaochun.R;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 通知线程：会议推送显示在状态栏，进行中的会议同时响铃
 */
public class NotifyWorker extends Thread {
    private final LinkedBlockingQueue<RoomRecord> records = new LinkedBlockingQueue<RoomRecord>();
    private boolean running = true;

    public void setRunning(boolean running) {
        this.running = running;
    }

    public void add(RoomRecord record) {
        records.offer(record);
    }

    @Override
    public void run() {
        while (running) {
            try {
                // An error while showing one record is printed, and the loop goes on with the
                // next.
                RoomRecord record = records.poll(1, TimeUnit.SECONDS);
                if (record != null) {
                    show(record);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void show(RoomRecord record) {
        Context context = AppState.getInstance().context;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // From API 26 a notification needs a channel; creating the same channel id again keeps the
        // existing one, so doing it for each record is harmless.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel("meeting", "视频会议", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, "meeting");
        } else {
            builder = new Notification.Builder(context);
        }
        // Uses the same test on state as the record list, where 0 is shown as in progress; any
        // other value is treated as ended.
        boolean ongoing = "0".equals(record.state);
        builder.setSmallIcon(R.drawable.gp_default_image).setAutoCancel(true).setContentTitle("视频会议")
                .setContentText(record.targetName + (ongoing ? "邀请您参加视频会议" : "的视频会议已结束"));
        // The id is derived from roomId, so a later push for the same room replaces that room's
        // earlier notification instead of adding another.
        manager.notify(record.roomId.hashCode(), builder.build());
        if (ongoing) {
            Intent intent = new Intent(context, VideoMeetingMusicService.class);
            intent.putExtra("play", true);
            context.startService(intent);
        }
    }
}
