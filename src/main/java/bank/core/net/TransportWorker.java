/*
 * Owns the read loop of the connection and the write path for requests. run waits on this object
 * while there is no channel. With a channel it selects with a one-second timeout, reads up to 8192
 * bytes and splits them at newline bytes into UTF-8 lines, which are routed by their first field.
 * On a read error or end of stream it drops and closes the channel and selector, calls
 * NetService.markDisconnected, and waits again. setSocketChannel does not notify, so a new channel
 * is only picked up after wakeUp.
 */
package bank.core.net;

import android.content.Context;

import bank.service.NetService;

import cn.velnonia.webrtc.Logger;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 传输线程：没有连接时等待；连接后逐行读取服务器消息，R 应答入应答队列，P 推送交推送线程，S 心跳交状态线程
 */
public class TransportWorker extends Thread {
    private Selector selector;
    private SocketChannel socketChannel;
    private Context context;
    private boolean running = true;
    private PushWorker pushWorker;
    public NotifyWorker notifyWorker;
    public StatusWorker statusWorker;
    /**
     * Package-visible so ReceiveWorker can poll it; send also locks its monitor, so lines from
     * concurrent senders are written whole, one after another.
     */
    final LinkedBlockingQueue<String> replies = new LinkedBlockingQueue<String>();
    /**
     * Collects the bytes of a line whose newline has not arrived yet, carrying them across reads.
     */
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private final ByteBuffer buffer = ByteBuffer.allocate(8192);

    public TransportWorker(Selector selector, SocketChannel socketChannel, Context context) {
        this.selector = selector;
        this.socketChannel = socketChannel;
        this.context = context;
    }

    public synchronized void setSocketChannel(SocketChannel socketChannel) {
        this.socketChannel = socketChannel;
    }

    public synchronized void setSelector(Selector selector) {
        this.selector = selector;
    }

    public void setPushWorker(PushWorker pushWorker) {
        this.pushWorker = pushWorker;
    }

    /**
     * 丢弃上一个连接未读完的半行
     */
    public synchronized void reset() {
        pending.reset();
    }

    public synchronized void wakeUp() {
        notifyAll();
    }

    public synchronized void setRunning(boolean running) {
        this.running = running;
        notifyAll();
    }

    /**
     * 发送一行，成功写出返回 true
     */
    public boolean send(String line) {
        // Reads the field once, so a reconnect during the call cannot switch channels mid-write;
        // with no channel nothing is sent and false is returned.
        SocketChannel channel = socketChannel;
        if (channel == null) {
            return false;
        }
        try {
            ByteBuffer out = ByteBuffer.wrap((line + "\n").getBytes("UTF-8"));
            synchronized (replies) {
                // A write may take only part of the buffer, so it repeats until every byte is out.
                while (out.hasRemaining()) {
                    channel.write(out);
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void run() {
        while (running) {
            Selector sel;
            SocketChannel channel;
            synchronized (this) {
                // The loop re-checks the condition, so a wakeUp that still finds no channel just
                // waits again, while setRunning(false) ends the wait.
                while (running && socketChannel == null) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                // Both references are copied under the lock, so this pass works on one consistent
                // pair even if a reconnect replaces them.
                sel = selector;
                channel = socketChannel;
            }
            if (!running) {
                break;
            }
            try {
                // The timeout makes the loop re-check running at least once a second; no ready key
                // means no read this pass.
                if (sel.select(1000) == 0) {
                    continue;
                }
                // The selector never removes selected keys itself, so they are cleared here before
                // the next select.
                sel.selectedKeys().clear();
                buffer.clear();
                // read returns -1 when the server closes the stream; turning that into an
                // exception sends it down the same disconnect path as an I/O error.
                if (channel.read(buffer) < 0) {
                    throw new EOFException();
                }
                byte[] bytes = buffer.array();
                // Bytes are joined before decoding, so a UTF-8 character split across two reads is
                // decoded whole. Example: reading R, tab, LOGIN, tab, ok, newline, P, tab routes
                // one line and leaves two bytes in pending.
                for (int i = 0; i < buffer.position(); i++) {
                    if (bytes[i] == '\n') {
                        route(new String(pending.toByteArray(), "UTF-8"));
                        pending.reset();
                    } else {
                        pending.write(bytes[i]);
                    }
                }
            } catch (Exception e) {
                // An exception that comes from shutting down ends the loop without reporting a
                // disconnect.
                if (!running) {
                    break;
                }
                Logger.log("连接断开 " + e);
                synchronized (this) {
                    // Cleared under the lock, so the next pass waits for a new channel instead of
                    // reading the closed one.
                    socketChannel = null;
                }
                try {
                    channel.close();
                    sel.close();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                NetService.markDisconnected();
            }
        }
    }

    private void route(String line) {
        // Only the leading marker chooses the target. A P or S line is dropped while its worker is
        // unset, and any other marker is ignored.
        if (line.startsWith("R\t")) {
            replies.offer(line);
        } else if (line.startsWith("P\t") && pushWorker != null) {
            pushWorker.add(line);
        } else if (line.startsWith("S\t") && statusWorker != null) {
            statusWorker.onStatus(line);
        }
    }
}
