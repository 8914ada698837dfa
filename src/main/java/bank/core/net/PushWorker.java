/*
 * Consumes push lines that TransportWorker passes through add, on its own thread with a one-second
 * poll. A ROOM push becomes a RoomRecord that is inserted or updated in RoomRecordStore and
 * counted as unread under VideoMeeting for its self id. That record is also queued on NotifyWorker
 * when one exists and announced with message 1316. A CHANGED push forwards its third field with
 * message 1317; other kinds are ignored.
 */
package bank.core.net;

import bank.app.AppState;
import bank.service.NetService;
import bank.tools.DbHelper;

import cn.velnonia.webrtc.RoomRecord;
import cn.velnonia.webrtc.RoomRecordStore;
import cn.velnonia.workgroup.BaseActivity;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 推送线程：P ROOM 存入会议记录并提醒，P CHANGED 通知会议界面成员有变
 */
public class PushWorker extends Thread {
    private final LinkedBlockingQueue<String> pushes = new LinkedBlockingQueue<String>();
    private boolean running = true;

    public void setRunning(boolean running) {
        this.running = running;
    }

    public void add(String line) {
        pushes.offer(line);
    }

    @Override
    public void run() {
        while (running) {
            try {
                String line = pushes.poll(1, TimeUnit.SECONDS);
                if (line != null) {
                    // The -1 limit keeps trailing empty fields, so a push ending in empty values
                    // still has every index; f[0] is the P marker.
                    handle(line.split("\t", -1));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void handle(String[] f) {
        if ("ROOM".equals(f[1])) {
            // P ROOM selfId groupId groupName roomUri roomId discussionId targetHead targetName state time num number isSelfCreated
            RoomRecord record = new RoomRecord(f[2], f[3], f[4], f[5], f[6], f[7], f[8], f[9], f[10], f[11], f[12],
                    "0", f[13], f[14]);
            RoomRecordStore store = RoomRecordStore.getInstance();
            // The lookup key is self id plus room id, so the same room pushed again updates its
            // stored row instead of adding one.
            if (store.findRoom(record.selfId, record.roomId) == null) {
                store.insertIfAbsent(record);
            } else {
                store.updateRoom(record);
            }
            // Creates a new DbHelper, which closes its database again after the write.
            DbHelper.getInstance(AppState.getInstance().context).addUnread(record.selfId, "VideoMeeting");
            // notifyWorker is static on NetService and may not exist; without it, the record is
            // still stored and counted, but no notification or ring follows.
            if (NetService.notifyWorker != null) {
                NetService.notifyWorker.add(record);
            }
            BaseActivity.postEmptyMessage(1316);
        } else if ("CHANGED".equals(f[1])) {
            BaseActivity.postMessage(1317, f[2]);
        }
    }
}
