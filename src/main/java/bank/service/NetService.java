/*
 * Keeps one persistent TCP connection to the server alive in a long-running started service and
 * brings up the worker threads that use it. On the first start command it takes a partial wake
 * lock, registers a connectivity receiver, and starts a Timer that calls connect every
 * retryIntervalMs while the shared connected flag is false. A separate startup thread waits for
 * that flag, then creates or resumes the transport, receive, push, notify and status workers and
 * the session manager, all held in static fields so other classes can reach them. When
 * markDisconnected clears the flag, the next timer tick reconnects and hands the new channel to
 * the existing transport worker. onDestroy stops the workers, closes the channel and releases the
 * lock.
 */
package bank.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;

import bank.app.AppState;
import bank.core.net.SessionManager;
import bank.core.net.NotifyWorker;
import bank.core.net.StatusWorker;
import bank.core.net.LoginTask;
import bank.core.net.PushWorker;
import bank.core.net.ReceiveWorker;
import bank.core.net.TransportWorker;

import cn.velnonia.workgroup.BaseActivity;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Timer;
import java.util.TimerTask;

public class NetService extends Service {
    /**
     * Static so other classes can reach the workers; the startup thread in onStartCommand creates
     * each one only when its field is null and otherwise just sets it running again.
     */
    public static TransportWorker transportWorker = null;
    public static ReceiveWorker receiveWorker = null;
    public static PushWorker pushWorker = null;
    public static NotifyWorker notifyWorker = null;
    public static StatusWorker statusWorker = null;

    protected Timer scheduler;
    protected TimerTask pollTask;
    /**
     * Period between timer ticks; a tick only attempts a connection while connected is false, so a
     * lost connection is retried about every 3000 ms.
     */
    protected final long retryIntervalMs = 3000;

    /**
     * Replaced on every successful connect; on a reconnect the same selector and channel objects
     * are handed to the transport worker.
     */
    protected Selector selector = null;
    protected SocketChannel socketChannel = null;
    /**
     * Volatile because it is written on the Timer thread and read by the startup thread, the timer
     * task and callers of isConnected on other threads.
     */
    public static volatile boolean connected = false;

    /**
     * 通过该静态方法将服务状态变量置为未连接
     */
    public static void markDisconnected() {
        // Does not close anything; the next timer tick sees false and calls connect, which opens a
        // fresh selector and channel.
        connected = false;
    }

    public static boolean isConnected() {
        return connected;
    }

    /**
     * 网络连接
     */
    public final void connect() {
        try {
            selector = Selector.open();
            // Host comes from stored preferences, with a built-in default when the key is absent.
            InetSocketAddress address = new InetSocketAddress(AppState.prefs.getString("serverHost", "203.0.113.10"), 10038);
            socketChannel = SocketChannel.open();
            // Blocking connect bounded at 30 * 1000 = 30000 ms; a timeout or refusal throws and
            // lands in the catch below.
            socketChannel.socket().connect(address, 30 * 1000);
            socketChannel.socket().setSoTimeout(30 * 1000);
            socketChannel.socket().setKeepAlive(true);
            // Must come before register, which throws IllegalBlockingModeException on a channel
            // still in blocking mode.
            socketChannel.configureBlocking(false);
            socketChannel.register(selector, SelectionKey.OP_READ);
            if (socketChannel.isConnected()) {
                connected = true;
                // On the very first connection the startup thread has not yet created
                // transportWorker, so only the flag is set here and that thread builds the worker
                // around this channel; on later reconnects the existing worker is switched to the
                // new channel and selector.
                if (transportWorker != null) {
                    transportWorker.setSocketChannel(socketChannel);
                    transportWorker.setSelector(selector);
                    transportWorker.reset();
                    // 等待传输线程进入运行状态，处于等待时将其唤醒
                    while (transportWorker.getState() != Thread.State.RUNNABLE) {
                        if (transportWorker.getState() == Thread.State.WAITING) {
                            transportWorker.wakeUp();
                        }
                    }

                    LoginTask task = new LoginTask();
                    task.execute();

                }
            } else {
                connected = false;
            }
        } catch (Exception e) {
            // Any failure, including the connect timeout, leaves connected false and closes
            // whatever was opened, so the next timer tick starts again from a new selector and
            // channel.
            e.printStackTrace();
            connected = false;
            try {
                if (socketChannel != null) socketChannel.close();
                if (selector != null) selector.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Held from the first start command until onDestroy releases and clears it.
     */
    private PowerManager.WakeLock wl;

    /**
     * 服务关联对象
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients cannot bind; the service works only as a started service.
        return null;
    }

    /**
     * 服务创建
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onCreate() {
    }

    private NetworkChangeReceiver networkReceiver;

    /**
     * 服务销毁时对网络监听广播进行清理
     */
    @Override
    public void onDestroy() {
        firstStart = true;
        // Cancelling the timer first stops further connect attempts while the channel is being
        // closed below.
        scheduler.cancel();
        // Workers are stopped through their running flag and their static references cleared, so a
        // later start creates new workers instead of resuming these.
        transportWorker.setRunning(false);
        pushWorker.setRunning(false);
        receiveWorker.setRunning(false);
        notifyWorker.setRunning(false);
        statusWorker.setRunning(false);
        transportWorker = null;
        receiveWorker = null;
        pushWorker = null;
        notifyWorker = null;
        statusWorker = null;
        sessionManager = null;
        try {
            if (socketChannel != null) {
                // The socket, the channel and then the selector are closed and nulled; an
                // IOException from any of them is only printed.
                socketChannel.socket().close();
                socketChannel.close();
                socketChannel = null;
            }
            if (selector != null) {
                selector.close();
                selector = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (networkReceiver != null) unregisterReceiver(networkReceiver);
        // Foreground state is left through the reflected method when one is held, passing TRUE;
        // otherwise stopForeground(false) drops foreground status but keeps any notification
        // shown.
        if (mStartForeground != null) {
            mStartForegroundArgs[0] = Boolean.TRUE;
            try {
                mStartForeground.invoke(this, mStartForegroundArgs);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        } else {
            stopForeground(false);
        }
        if (wl != null) {
            wl.release();
            wl = null;
        }
        sessionManager = null;
        AppState.serviceStartPending = true;
        super.onDestroy();
    }


    /**
     * Guard so the one-time setup in onStartCommand runs only on the first start command; later
     * commands skip straight to the return.
     */
    private boolean firstStart = true;
    private Object[] mStartForegroundArgs = new Object[1];
    private Method mStartForeground;

    /**
     * 服务启动时 启动其他后台工作线程 异步任务线程 连接线程
     */
    @SuppressWarnings("deprecation")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (firstStart) {
            firstStart = false;
            PowerManager pm = (PowerManager) getApplicationContext()
                    .getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running with the screen off, so the timer and
            // worker threads keep going.
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NetSerivce");
            wl.acquire();
            networkReceiver = new NetworkChangeReceiver();
            IntentFilter filter = new IntentFilter();
            // Connectivity broadcasts only drive UI messages in NetworkChangeReceiver;
            // reconnection itself is left to the timer.
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            registerReceiver(networkReceiver, filter);
            // Starts from false so the first timer tick, scheduled with zero delay, attempts a
            // connection at once.
            connected = false;
            scheduler = new Timer();
            pollTask = new TimerTask() {
                @Override
                public void run() {
                    if (!connected) {
                        connect();
                    }
                }
            };
            // Timer runs its tasks one at a time on a single background thread, so connect calls
            // from this task never overlap.
            scheduler.schedule(pollTask, 0, retryIntervalMs);
            // 在后台线程等待连接，再启动各工作线程，不阻塞主线程
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Polls the flag every 100 ms with no upper bound, so the workers are not
                    // built until a first connection succeeds.
                    while (true) {
                        if (connected) {
                            break;
                        }
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // The transport worker comes first because the receive worker and the session
                    // manager are built on it; push, notify and status workers are attached to it
                    // only when newly created.
                    if (transportWorker == null) {
                        transportWorker = new TransportWorker(selector, socketChannel, getApplicationContext());
                        transportWorker.reset();
                        transportWorker.start();
                    } else {
                        transportWorker.setRunning(true);
                    }
                    if (receiveWorker == null) {
                        receiveWorker = new ReceiveWorker(transportWorker);
                        receiveWorker.start();
                    } else {
                        receiveWorker.setRunning(true);
                    }
                    if (pushWorker == null) {
                        pushWorker = new PushWorker();
                        pushWorker.start();
                        transportWorker.setPushWorker(pushWorker);
                    } else {
                        pushWorker.setRunning(true);
                    }
                    if (notifyWorker == null) {
                        notifyWorker = new NotifyWorker();
                        notifyWorker.start();
                        transportWorker.notifyWorker = notifyWorker;
                    } else {
                        notifyWorker.setRunning(true);
                    }
                    if (statusWorker == null) {
                        statusWorker = new StatusWorker();
                        statusWorker.start();
                        transportWorker.statusWorker = statusWorker;
                    } else {
                        statusWorker.setRunning(true);
                    }
                    // Created once and bound to the transport, receive and push workers that exist
                    // at this point.
                    if (sessionManager == null) {
                        sessionManager = new SessionManager(transportWorker, receiveWorker,
                                pushWorker, getApplicationContext());
                    }
                }
            }).start();
        }
        return super.onStartCommand(intent, flags, startId);
    }


    public static SessionManager sessionManager = null;

    /**
     * Turns connectivity changes into messages for the activity layer: 424 when Wi-Fi or mobile
     * data is connected, 423 when neither is.
     */
    private final class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWifi = mConnectivityManager
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            boolean isWiFiConnected = (mWifi != null && mWifi.getState() == NetworkInfo.State.CONNECTED);
            NetworkInfo mMobile = mConnectivityManager
                    .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            boolean isMobileConnected = (mMobile != null && mMobile.getState() == NetworkInfo.State.CONNECTED);
            if (isWiFiConnected) {
                Message msg = Message.obtain();
                msg.what = 424;
                BaseActivity.dispatchMessage(msg);
            }
            // Checked separately from Wi-Fi, so when both networks report CONNECTED the 424
            // message is dispatched twice.
            if (isMobileConnected) {
                Message msg = Message.obtain();
                msg.what = 424;
                BaseActivity.dispatchMessage(msg);
            }

            if (!isWiFiConnected && !isMobileConnected) {
                Message msg = Message.obtain();
                msg.what = 423;
                BaseActivity.dispatchMessage(msg);
            }
        }
    }

}
