/*
 * Every 5 seconds sends a heartbeat, but only while NetService reports a connection and a session
 * manager exists. TransportWorker routes the server's S line to onStatus, which stores the
 * difference between server time and the local clock in BaseActivity.timeOffset.
 */
package bank.core.net;

import bank.service.NetService;

import cn.velnonia.workgroup.BaseActivity;

/**
 * 心跳线程：每 5 秒发送 STATUS，服务器以 S 时间应答，用来校正 BaseActivity.timeOffset
 */
public class StatusWorker extends Thread {
    private boolean running = true;

    public void setRunning(boolean running) {
        this.running = running;
    }

    public void onStatus(String line) {
        // Field 1 is read as epoch milliseconds. Example: a server value of 1000500 against a
        // local 1000000 gives an offset of 500.
        BaseActivity.timeOffset = Long.parseLong(line.split("\t")[1]) - System.currentTimeMillis();
    }

    @Override
    public void run() {
        while (running) {
            if (NetService.isConnected() && NetService.sessionManager != null) {
                NetService.sessionManager.heartbeat();
            }
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                // An interrupt ends the thread at once, without waiting for running to be cleared.
                return;
            }
        }
    }
}
