/*
 * Serializable holder of a group id, so it can travel as an Intent or Bundle extra.
 */
package bank.data.model;

import java.io.Serializable;

public class Group implements Serializable {
    private String groupId;

    public Group(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupId() {
        return groupId;
    }
}
