/*
 * Drains the reply queue filled by TransportWorker, on its own thread, and turns each R line into
 * one Message for BaseActivity.dispatchMessage. Field 1 names the command and field 2 is ok or
 * fail. The command decides the message code and which of the remaining fields go into the Bundle.
 * A successful LOGIN and a failed MEMBERS or GROUP reply produce no message.
 */
package bank.core.net;

import android.os.Bundle;
import android.os.Message;

import cn.velnonia.workgroup.BaseActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * 应答线程：把服务器的 R 应答转成界面消息
 */
public class ReceiveWorker extends Thread {
    private TransportWorker transportWorker;
    private boolean running = true;

    public ReceiveWorker(TransportWorker transportWorker) {
        this.transportWorker = transportWorker;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    @Override
    public void run() {
        while (running) {
            try {
                // Polls the replies queue of the shared TransportWorker directly; the one-second
                // timeout lets a cleared running flag end the loop.
                String line = transportWorker.replies.poll(1, TimeUnit.SECONDS);
                if (line != null) {
                    handle(line.split("\t", -1));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * R 命令 ok|fail 字段…
     */
    private void handle(String[] f) {
        // Any value other than exactly ok counts as failure.
        boolean ok = "ok".equals(f[2]);
        Message msg = Message.obtain();
        Bundle data = new Bundle();
        switch (f[1]) {
            case "LOGIN":
                if (ok) {
                    return;
                }
                msg.what = 900;
                // Example: a fail reply with a fourth field sends that text as obj; a reply with
                // only three fields sends the fixed failure text.
                msg.obj = f.length > 3 ? f[3] : "登录失败";
                break;
            case "FILES":
                if (!ok) {
                    msg.what = 1320;
                    break;
                }
                // 条目后面是页码和总数
                msg.what = 1325;
                data.putString("groupId", f[3]);
                // True only when more than the page and total follow the group id. Example: R,
                // FILES, ok, g1, 3, 10 has 6 fields and gives false, and one more entry makes it
                // true.
                data.putBoolean("hasData", f.length > 6);
                data.putStringArrayList("data", rest(f, 4));
                break;
            case "MEMBERS":
                if (!ok) {
                    return;
                }
                msg.what = 1330;
                data.putString("roomId", f[3]);
                data.putString("ownerId", f[4]);
                data.putStringArrayList("data", rest(f, 5));
                break;
            case "GROUP":
                if (!ok) {
                    return;
                }
                msg.what = 1331;
                data.putString("groupId", f[3]);
                data.putStringArrayList("data", rest(f, 4));
                break;
            default:
                // SPEAKER、RESEND、DELETE、INVITE
                msg.what = ok ? 425 : 426;
                break;
        }
        msg.setData(data);
        BaseActivity.dispatchMessage(msg);
    }

    private static ArrayList<String> rest(String[] f, int from) {
        // from is capped at the array length, so a short reply gives an empty list rather than an
        // exception; the ArrayList copy detaches the result from the split array.
        return new ArrayList<String>(Arrays.asList(f).subList(Math.min(from, f.length), f.length));
    }
}
