/*
 * Stands in for the room signalling library's notification: a JSON-RPC request without an id from
 * the room server, its method and params.
 */
package rtc.room.client.signaling;

import java.util.Map;

public class RoomNotification {
    public String method;
    private final Map<String, Object> params;

    public RoomNotification(String method, Map<String, Object> params) {
        this.method = method;
        this.params = params;
    }

    // null when the server did not send that param
    public Object getParam(String name) {
        return params.get(name);
    }

    @Override
    public String toString() {
        return method + " " + params;
    }
}
