/*
 * Stands in for the room signalling library's listener: what the room client hands over from the
 * room server, on the main thread.
 */
package rtc.room.client.signaling;

public interface RoomListener {
    void onNotification(RoomNotification notification);

    void onResponse(RoomResponse response);
}
