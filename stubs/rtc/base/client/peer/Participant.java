/*
 * Stands in for the room library's participant: whether a stream is the device's own (SELF) or
 * another member's (OTHER).
 */
package rtc.base.client.peer;

public final class Participant {
    public enum Role {
        SELF, OTHER
    }
}
