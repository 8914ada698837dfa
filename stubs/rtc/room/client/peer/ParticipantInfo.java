/*
 * Stands in for the room signalling library's participant entry of a joinRoom answer: the user id
 * and "published" or "joined".
 */
package rtc.room.client.peer;

public class ParticipantInfo {
    public String id;
    public String status;

    public ParticipantInfo(String id, String status) {
        this.id = id;
        this.status = status;
    }
}
