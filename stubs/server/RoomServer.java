/*
 * Stands in for the media (room) server: JSON-RPC 2.0 over WebSocket, ws://127.0.0.1:<port>/room.
 * joinRoom {user, room} answers {value: [{id, status "published"|"joined"}]} for those already in
 * the room; publishVideo {sdpOffer} and receiveVideoFrom {sender "<id>_webcam", sdpOffer} answer
 * {sdpAnswer} built from the offer; onIceCandidate {endpointName, candidate, sdpMid, sdpMLineIndex}
 * answers {} and sends its own host candidate for that endpoint as an iceCandidate notification;
 * leaveRoom or a dropped socket is leaving. The others in the room get participantJoined {id},
 * participantPublished {id, streams}, and on leaving participantUnpublished {name} (when it had
 * published) and participantLeft {name}.
 * A failed request is answered with a JSON-RPC error.
 */
package server;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomServer extends WebSocketServer {
    // one per socket that joined, kept as the socket's attachment
    static final class Member {
        final String room;
        final String user;
        boolean published;

        Member(String room, String user) {
            this.room = room;
            this.user = user;
        }
    }

    private final CountDownLatch started = new CountDownLatch(1);
    // roomId -> userId -> socket, in join order
    private final Map<String, Map<String, WebSocket>> rooms = new HashMap<String, Map<String, WebSocket>>();
    private int sessions;

    public RoomServer(InetSocketAddress address) {
        super(address);
        setReuseAddr(true);
    }

    public boolean isJoined(String roomId, String userId) {
        synchronized (rooms) {
            return rooms.containsKey(roomId) && rooms.get(roomId).containsKey(userId);
        }
    }

    // returns once the port is bound (or binding failed)
    @Override
    public void start() {
        super.start();
        try {
            started.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void stop() {
        try {
            super.stop();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        synchronized (rooms) {
            leave(conn);
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.err.println("room server: " + ex);
        if (conn == null) {
            started.countDown();
        }
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        // not on this: WebSocketServer.stop holds that while the sockets close
        synchronized (rooms) {
            handle(conn, text);
        }
    }

    private void handle(WebSocket conn, String text) {
        Object id = JSONObject.NULL;
        try {
            JSONObject request = new JSONObject(text);
            id = request.get("id");
            JSONObject params = request.optJSONObject("params");
            Member me = conn.getAttachment();
            JSONObject result = new JSONObject();
            JSONObject candidate = null;
            switch (request.getString("method")) {
                case "joinRoom":
                    me = new Member(params.getString("room"), params.getString("user"));
                    if (!rooms.containsKey(me.room)) {
                        rooms.put(me.room, new LinkedHashMap<String, WebSocket>());
                    }
                    JSONArray value = new JSONArray();
                    for (WebSocket other : rooms.get(me.room).values()) {
                        Member member = other.getAttachment();
                        value.put(json("id", member.user, "status", member.published ? "published" : "joined"));
                    }
                    notifyOthers(me, "participantJoined", json("id", me.user));
                    rooms.get(me.room).put(me.user, conn);
                    conn.setAttachment(me);
                    result.put("value", value);
                    break;
                case "publishVideo":
                    result.put("sdpAnswer", answer(params.getString("sdpOffer")));
                    me.published = true;
                    notifyOthers(me, "participantPublished",
                            json("id", me.user, "streams", new JSONArray().put(json("id", "webcam"))));
                    break;
                case "receiveVideoFrom":
                    String sender = params.getString("sender");
                    WebSocket from = sender.endsWith("_webcam")
                            ? rooms.get(me.room).get(sender.substring(0, sender.length() - 7)) : null;
                    if (from == null || !((Member) from.getAttachment()).published) {
                        throw new IllegalStateException("no stream " + sender);
                    }
                    result.put("sdpAnswer", answer(params.getString("sdpOffer")));
                    break;
                case "onIceCandidate":
                    // the server's end of that endpoint: its own host address, on the line the client named
                    candidate = json("endpointName", params.getString("endpointName"),
                            "candidate", "candidate:1 1 udp 2130706431 127.0.0.1 " + getPort() + " typ host",
                            "sdpMid", params.getString("sdpMid"),
                            "sdpMLineIndex", Integer.parseInt(params.getString("sdpMLineIndex")));
                    break;
                case "leaveRoom":
                    leave(conn);
                    break;
                default:
                    throw new IllegalArgumentException("unknown method");
            }
            conn.send(json("jsonrpc", "2.0", "id", id, "result", result).toString());
            if (candidate != null) {
                send(conn, "iceCandidate", candidate);
            }
        } catch (Exception e) {
            conn.send(json("jsonrpc", "2.0", "id", id, "error", json("code", -32603, "message", String.valueOf(e))).toString());
        }
    }

    // the answer keeps the offer's media lines and codecs and turns each direction round
    private String answer(String offer) {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + (++sessions) + " 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (String line : offer.split("\r\n")) {
            if (line.startsWith("m=") || line.startsWith("a=mid:") || line.startsWith("a=rtpmap:")
                    || line.equals("a=sendrecv") || line.equals("a=inactive")) {
                sdp.append(line).append("\r\n");
            } else if (line.equals("a=sendonly")) {
                sdp.append("a=recvonly\r\n");
            } else if (line.equals("a=recvonly")) {
                sdp.append("a=sendonly\r\n");
            }
        }
        return sdp.toString();
    }

    private void leave(WebSocket conn) {
        Member me = conn.getAttachment();
        if (me == null) {
            return;
        }
        conn.setAttachment(null);
        if (rooms.get(me.room).get(me.user) == conn) {
            rooms.get(me.room).remove(me.user);
        }
        if (me.published) {
            notifyOthers(me, "participantUnpublished", json("name", me.user));
        }
        notifyOthers(me, "participantLeft", json("name", me.user));
        if (rooms.get(me.room).isEmpty()) {
            rooms.remove(me.room);
        }
    }

    private void notifyOthers(Member me, String method, JSONObject params) {
        for (WebSocket other : rooms.get(me.room).values()) {
            if (other.getAttachment() != me && other.isOpen()) {
                send(other, method, params);
            }
        }
    }

    private static void send(WebSocket conn, String method, JSONObject params) {
        conn.send(json("jsonrpc", "2.0", "method", method, "params", params).toString());
    }

    private static JSONObject json(Object... pairs) {
        try {
            JSONObject object = new JSONObject();
            for (int i = 0; i < pairs.length; i += 2) {
                object.put((String) pairs[i], pairs[i + 1]);
            }
            return object;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
