/*
 * Stands in for the room signalling library's response: the answer to one JSON-RPC request, its id
 * as text, the values of its result and, for joinRoom, the participants already in the room.
 */
package rtc.room.client.signaling;

import java.util.List;
import java.util.Map;

import rtc.room.client.peer.ParticipantInfo;

public class RoomResponse {
    public String id;
    public Map<String, Object> values;
    public List<ParticipantInfo> participants;

    public RoomResponse(String id, Map<String, Object> values, List<ParticipantInfo> participants) {
        this.id = id;
        this.values = values;
        this.participants = participants;
    }
}
