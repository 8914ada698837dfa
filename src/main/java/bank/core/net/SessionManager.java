/*
 * Builds one request line per call: the command name followed by its arguments, joined by tabs,
 * then handed to TransportWorker.send. Each public method only fixes the command name and the
 * argument order. The Boolean returned says whether the line reached the socket; the server's
 * answer arrives later as an R line, which ReceiveWorker handles.
 */
package bank.core.net;

import android.content.Context;

/**
 * 向服务器发送请求行，各字段以 TAB 分隔；应答由 ReceiveWorker 转成界面消息
 */
public class SessionManager {
    private TransportWorker transportWorker;
    private ReceiveWorker receiveWorker;
    private PushWorker pushWorker;
    private Context context;

    public SessionManager(TransportWorker transportWorker, ReceiveWorker receiveWorker, PushWorker pushWorker, Context context) {
        this.transportWorker = transportWorker;
        this.receiveWorker = receiveWorker;
        this.pushWorker = pushWorker;
        this.context = context;
    }

    public Boolean login(String userName, String password) {
        return send("LOGIN", userName, password);
    }

    public Boolean queryVideoFiles(String action, String groupId, String page, String last) {
        return send("FILES", action, groupId, page, last);
    }

    public Boolean queryMembers(String roomId) {
        return send("MEMBERS", roomId);
    }

    public Boolean controlSpeaker(String roomId, String action, String streamId) {
        return send("SPEAKER", roomId, action, streamId);
    }

    public Boolean resendInvite(String roomId, String memberId) {
        return send("RESEND", roomId, memberId);
    }

    public Boolean deleteMember(String roomId, String type, String memberId) {
        return send("DELETE", roomId, type, memberId);
    }

    public Boolean inviteMember(String roomId, String memberId) {
        return send("INVITE", roomId, memberId);
    }

    public Boolean queryGroup(String groupId) {
        return send("GROUP", groupId);
    }

    /**
     * The line is just STATUS; the server's S line goes from TransportWorker to StatusWorker.
     */
    public Boolean heartbeat() {
        return send("STATUS");
    }

    /**
     * fields[0] must exist. Each argument is preceded by a tab, and null becomes an empty string,
     * so the field count stays fixed. Example: queryMembers with r7 sends MEMBERS, tab, r7; with
     * null it sends MEMBERS and a lone tab.
     */
    private Boolean send(String... fields) {
        StringBuilder line = new StringBuilder(fields[0]);
        for (int i = 1; i < fields.length; i++) {
            line.append('\t').append(fields[i] == null ? "" : fields[i]);
        }
        return transportWorker.send(line.toString());
    }
}
