/*
 * Holder of a user id, which may be null when no id is stored.
 */
package bank.data.model;

public class User {
    private String userId;

    public User(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
