/*
 * Holds one record as fourteen public string fields. The constructor sets them all together in
 * declared order, and they stay freely writable afterwards. No field is checked or converted.
 */
package cn.velnonia.webrtc;

/**
 * One meeting record of the signed-in user, a row of webrtc_db1. Every value is kept as text.
 */
public final class RoomRecord {
    public String selfId;
    public String groupId;
    public String groupName;
    public String roomUri;
    public String roomId;
    public String discussionId;
    public String targetHead;
    public String targetName;
    public String state;
    public String time;
    public String num;
    public String hasRead;
    public String number;
    public String isSelfCreated;

    /**
     * Arguments are assigned by position, so callers must pass them in exactly this order.
     * Swapping two of them still compiles, because every parameter has the same type.
     */
    public RoomRecord(String selfId, String groupId, String groupName, String roomUri, String roomId, String discussionId,
                      String targetHead, String targetName, String state, String time, String num, String hasRead,
                      String number, String isSelfCreated) {
        this.selfId = selfId;
        this.groupId = groupId;
        this.groupName = groupName;
        this.roomUri = roomUri;
        this.roomId = roomId;
        this.discussionId = discussionId;
        this.targetHead = targetHead;
        this.targetName = targetName;
        this.state = state;
        this.time = time;
        this.num = num;
        this.hasRead = hasRead;
        this.number = number;
        this.isSelfCreated = isSelfCreated;
    }
}
