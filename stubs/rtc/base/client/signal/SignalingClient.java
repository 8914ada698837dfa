/*
 * Stands in for the room signalling client library: JSON-RPC 2.0 over a WebSocket to the room
 * server. joinRoom is request id 0, later requests count on from 1. What arrives is handed to the
 * listener on the main thread: a message with a method as a RoomNotification, an answer as a
 * RoomResponse (errors are only logged).
 */
package rtc.base.client.signal;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rtc.room.client.peer.ParticipantInfo;
import rtc.room.client.signaling.RoomListener;
import rtc.room.client.signaling.RoomNotification;
import rtc.room.client.signaling.RoomResponse;

public class SignalingClient extends WebSocketClient {
    private final RoomListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int nextId = 1;

    public SignalingClient(String uri, RoomListener listener) {
        super(URI.create(uri));
        this.listener = listener;
    }

    public boolean isConnected() {
        return isOpen();
    }

    public void joinRoom(String user, String room) {
        send(0, "joinRoom", new String[]{"user", user, "room", room});
    }

    public void sendPublishSdp(String sdpOffer) {
        request("publishVideo", "sdpOffer", sdpOffer);
    }

    public void sendSubscribeSdp(String sender, String sdpOffer) {
        request("receiveVideoFrom", "sender", sender, "sdpOffer", sdpOffer);
    }

    public void sendCandidate(String endpointName, String candidate, String sdpMid, String sdpMLineIndex) {
        request("onIceCandidate", "endpointName", endpointName, "candidate", candidate, "sdpMid", sdpMid,
                "sdpMLineIndex", sdpMLineIndex);
    }

    public void leaveRoom() {
        if (isOpen()) {
            request("leaveRoom");
        }
        close();
    }

    private synchronized void request(String method, String... params) {
        send(nextId++, method, params);
    }

    private void send(int id, String method, String[] params) {
        try {
            JSONObject values = new JSONObject();
            for (int i = 0; i < params.length; i += 2) {
                values.put(params[i], params[i + 1]);
            }
            send(new JSONObject().put("jsonrpc", "2.0").put("id", id).put("method", method)
                    .put("params", values).toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
    }

    @Override
    public void onMessage(String text) {
        try {
            JSONObject message = new JSONObject(text);
            if (message.has("method")) {
                RoomNotification notification = new RoomNotification(message.getString("method"),
                        toMap(message.optJSONObject("params")));
                mainHandler.post(() -> listener.onNotification(notification));
            } else if (message.has("result")) {
                JSONObject result = message.getJSONObject("result");
                List<ParticipantInfo> participants = new ArrayList<ParticipantInfo>();
                JSONArray list = result.optJSONArray("value");
                for (int i = 0; list != null && i < list.length(); i++) {
                    participants.add(new ParticipantInfo(list.getJSONObject(i).getString("id"),
                            list.getJSONObject(i).getString("status")));
                }
                RoomResponse response = new RoomResponse(message.getString("id"), toMap(result), participants);
                mainHandler.post(() -> listener.onResponse(response));
            } else {
                Log.w("room", "error answer: " + text);
            }
        } catch (JSONException e) {
            Log.w("room", "bad JSON: " + text);
        }
    }

    private static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();
        for (Iterator<String> keys = object == null ? null : object.keys(); keys != null && keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, object.get(key));
        }
        return map;
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
    }

    @Override
    public void onError(Exception e) {
        Log.w("room", "socket: " + e);
    }
}
