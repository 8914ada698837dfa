/*
 * Stands in for the room (media) server. Placeholder until the WebSocket room server replaces
 * this file: it only keeps who is in which room, for StubServer's MEMBERS reply.
 */
package server;

import java.net.InetSocketAddress;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class RoomServer {
    final Set<String> joined = ConcurrentHashMap.newKeySet();

    public RoomServer(InetSocketAddress address) {
    }

    public void start() {
    }

    public void stop() throws InterruptedException {
    }

    public boolean isJoined(String roomId, String userId) {
        return joined.contains(roomId + "/" + userId);
    }
}
